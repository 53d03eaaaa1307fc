package app.network.callback;

import java.io.InputStream;
import java.util.HashMap;

import okhttp3.RequestBody;

/**
 * Callback of {@link app.network.task.HttpRequestTask}: onStart, onSuccess and onError run on the
 * main thread, onResponse on the worker thread with the whole body as text.
 */
public interface HttpCallback {

    void onStart();

    HashMap<String, String> getHeaders();

    RequestBody getRequestBody();

    void onResponse(String response);

    void onStream(InputStream stream);

    void onSuccess();

    void onError(String message, int code);
}
