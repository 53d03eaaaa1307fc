package app.network.callback;

import java.io.InputStream;
import java.util.HashMap;

import okhttp3.RequestBody;

/**
 * Callback of {@link app.network.task.HttpRequestTask}: onStart, onSuccess and onError run on the
 * main thread, onResponse on the worker thread with the whole body as text.
 */
public interface HttpCallback {

    /** Nothing to show by default while the request starts. */
    default void onStart() {
    }

    /** No extra headers by default. */
    default HashMap<String, String> getHeaders() {
        return null;
    }

    /** No body by default: a GET, or an empty POST for REQUEST_POST. */
    default RequestBody getRequestBody() {
        return null;
    }

    void onResponse(String response);

    default void onStream(InputStream stream) {
    }

    void onSuccess();

    void onError(String message, int code);
}
