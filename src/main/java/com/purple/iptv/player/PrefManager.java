package com.purple.iptv.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.purple.iptv.player.models.RemoteConfigModel;

public class PrefManager {

    private static final String KEY_REMOTE_CONFIG = "remote_config";

    private final SharedPreferences preferences;
    private RemoteConfigModel remoteConfig;

    public PrefManager(Context context) {
        preferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public synchronized RemoteConfigModel getRemoteConfig() {
        if (remoteConfig == null) {
            String json = preferences.getString(KEY_REMOTE_CONFIG, null);
            if (json != null) {
                remoteConfig = new Gson().fromJson(json, RemoteConfigModel.class);
            }
        }
        return remoteConfig;
    }

    public synchronized void setRemoteConfigJson(String json) {
        preferences.edit().putString(KEY_REMOTE_CONFIG, json).apply();
        remoteConfig = null;
    }
}
