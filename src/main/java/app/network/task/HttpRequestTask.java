/*
 * Sends one HTTP call through a shared OkHttp client and reports the outcome to an HttpCallback.
 * execute calls onStart on its own thread, builds the request from the callback's headers and
 * body, and enqueues it. The body text goes to onResponse on OkHttp's worker thread, then
 * onSuccess or onError is posted to the main thread. Error codes are 1 when the request cannot be
 * built, 2 for a network or read failure, 5 for an HTTP error status and 4 when onResponse throws.
 */
package app.network.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pml.media.player.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.network.callback.HttpCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs one HTTP request: REQUEST_POST posts the callback's body, REQUEST_GET gets the URL as it is.
 * Exactly one of onSuccess and onError follows each execute().
 */
public class HttpRequestTask {

    public static final int REQUEST_POST = 11111;
    public static final int REQUEST_GET = 11011;
    /**
     * One client with 60-second connect, read and write timeouts serves every task, so all calls
     * share its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final int requestCode;
    private final String url;
    private final HttpCallback callback;

    public HttpRequestTask(Context context, int requestCode, String url, Object extra, HttpCallback callback) {
        this.context = context;
        this.requestCode = requestCode;
        this.url = url;
        this.callback = callback;
    }

    public void execute() {
        callback.onStart();
        Request request;
        try {
            // Any exception while building, including one from OkHttp's URL parsing, ends the task
            // with error 1 before any network call.
            request = buildRequest();
        } catch (Exception e) {
            postError(context.getString(R.string.str_error_invalid_url), 1);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(context.getString(R.string.str_error_no_internet_connection), 2);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response, and with it the body, on every path out
                // of this block.
                try (Response r = response) {
                    int status = r.code();
                    // A 401 still goes to onResponse like a success; any other non-2xx status, say
                    // 404, ends with error 5 and " (HTTP 404)" added to the message.
                    if (!r.isSuccessful() && status != 401) {
                        postError(context.getString(R.string.str_error_internal_server_error) + " (HTTP " + status + ")", 5);
                        return;
                    }
                    String body = r.body() == null ? "" : r.body().string();
                    try {
                        callback.onResponse(body);
                    } catch (Exception e) {
                        postError(context.getString(R.string.str_error_internal_server_error), 4);
                        return;
                    }
                    // onSuccess is posted only after onResponse returned normally, so what
                    // onResponse stored is written before onSuccess runs.
                    mainHandler.post(callback::onSuccess);
                } catch (IOException e) {
                    postError(context.getString(R.string.str_error_no_internet_connection), 2);
                }
            }
        });
    }

    private Request buildRequest() {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            throw new IllegalArgumentException("invalid url: " + url);
        }
        Request.Builder builder = new Request.Builder().url(url);
        HashMap<String, String> headers = callback.getHeaders();
        // The callback may return null for no headers, and entries with a null value are left out.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }
        }
        if (requestCode == REQUEST_GET) {
            return builder.get().build();
        }
        // For any code other than REQUEST_GET a non-null body is posted; with no body,
        // REQUEST_POST sends an empty POST and any other code falls back to GET.
        RequestBody body = callback.getRequestBody();
        if (body != null) {
            return builder.post(body).build();
        }
        return requestCode == REQUEST_POST ? builder.post(RequestBody.create(null, new byte[0])).build() : builder.get().build();
    }

    private void postError(String message, int code) {
        mainHandler.post(() -> callback.onError(message, code));
    }
}
