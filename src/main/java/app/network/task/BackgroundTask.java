package app.network.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work off the main thread: onPreExecute runs at once on the main thread, doInBackground on one
 * serial worker, onPostExecute back on the main thread (with null when the work threw).
 */
public abstract class BackgroundTask<Params, Result> {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(Params... params) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> execute(params));
            return;
        }
        onPreExecute();
        EXECUTOR.execute(() -> {
            Result result = null;
            try {
                result = doInBackground(params);
            } catch (RuntimeException e) {
                Log.e("BackgroundTask", "background work failed", e);
            }
            Result done = result;
            MAIN.post(() -> onPostExecute(done));
        });
    }
}
