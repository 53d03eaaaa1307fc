/*
 * Keeps the running Application in a static field set in onCreate, so any code can reach the app
 * context and one shared PrefManager that is built lazily. getRemoteConfig reads the remote config
 * through that PrefManager. Before onCreate runs, getInstance and getAppContext return null.
 */
package com.purple.iptv.player;

import android.app.Application;
import android.content.Context;

import com.purple.iptv.player.models.RemoteConfigModel;

public class MyApplication extends Application {

    private static MyApplication instance;
    private PrefManager prefManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * synchronized so that two threads calling this first at the same time still get a single
     * PrefManager.
     */
    public synchronized PrefManager getPrefManager() {
        if (prefManager == null) {
            prefManager = new PrefManager(this);
        }
        return prefManager;
    }

    public static RemoteConfigModel getRemoteConfig() {
        return getInstance().getPrefManager().getRemoteConfig();
    }
}
