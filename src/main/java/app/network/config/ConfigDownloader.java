package app.network.config;

import android.content.Context;

import app.network.callback.HttpCallback;
import app.network.task.HttpRequestTask;

/** Downloads the remote config file; the callback gets the raw, still encoded text. */
public class ConfigDownloader {

    public void fetchConfig(Context context, String url, HttpCallback callback, Object extra) {
        new HttpRequestTask(context, HttpRequestTask.REQUEST_GET, url, extra, callback).execute();
    }
}
