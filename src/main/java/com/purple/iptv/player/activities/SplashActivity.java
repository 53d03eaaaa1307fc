/*
 * Fetches the remote config at startup, decodes it, saves it, and moves on to a login screen. The
 * URL comes from the config.url system property, with a string resource as the fallback. On a
 * successful response the parsed config goes to openLogin, while on an error the last raw config
 * saved in SharedPreferences is parsed instead. openLogin shows an error and stays when there is
 * no config; otherwise it may start a VPN reconnect and then opens CustomLoginActivity when the
 * config has DNS entries, or PlaylistLoginActivity when it has none.
 */
package com.purple.iptv.player.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.PrefManager;
import com.purple.iptv.player.models.RemoteConfigModel;

import java.nio.charset.StandardCharsets;

import app.network.callback.HttpCallback;
import app.network.config.ConfigDownloader;
import app.network.task.HttpRequestTask;
import app.utils.AppFlags;
import de.blinkt.openvpn.OpenVpnApi;

public class SplashActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_RAW_CONFIG = "raw_config";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        String configUrl = System.getProperty("config.url", getString(R.string.config_url));
        new ConfigDownloader().fetchConfig(this, configUrl, new HttpCallback() {
            // Carries the parsed config from onResponse to onSuccess.
            private RemoteConfigModel config;

            @Override
            public void onResponse(String response) {
                // Parsing comes first, so a raw config that applyConfig rejects is never saved as
                // the fallback copy.
                config = applyConfig(response);
                storeConfig(response, SplashActivity.this);
            }

            @Override
            public void onSuccess() {
                openLogin(config);
            }

            @Override
            public void onError(String message, int code) {
                // The raw text saved by storeConfig from an earlier successful fetch.
                String stored = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_RAW_CONFIG, null);
                RemoteConfigModel storedConfig = null;
                // A saved copy that fails to parse is dropped, and openLogin with null shows the
                // error message.
                try {
                    storedConfig = stored == null ? null : applyConfig(stored);
                } catch (RuntimeException ignored) {
                }
                openLogin(storedConfig);
            }
        }, null);
    }

    /**
     * Saves to the application context's preferences, so any context can be passed.
     */
    public static void storeConfig(String rawConfig, Context context) {
        context.getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit().putString(KEY_RAW_CONFIG, rawConfig).apply();
    }

    /** Decodes the Base64 layers of a raw config (JSON starts with '{', Base64 never does), parses and saves it. */
    private static RemoteConfigModel applyConfig(String rawConfig) {
        String json = rawConfig.trim();
        // Each pass strips one Base64 layer and trims the result until the text starts with '{'.
        // For example, JSON encoded twice takes two passes.
        while (!json.startsWith("{")) {
            if (json.isEmpty()) {
                throw new IllegalArgumentException("config is neither JSON nor Base64");
            }
            json = new String(Base64.decode(json, Base64.DEFAULT), StandardCharsets.UTF_8).trim();
        }
        RemoteConfigModel config = new Gson().fromJson(json, RemoteConfigModel.class);
        // The decoded JSON, not the raw text, goes into PrefManager.
        MyApplication.getInstance().getPrefManager().setRemoteConfigJson(json);
        return config;
    }

    private void openLogin(RemoteConfigModel config) {
        if (config == null) {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            TextView message = findViewById(R.id.txt_message);
            message.setText(R.string.str_error_no_config);
            message.setVisibility(View.VISIBLE);
            return;
        }
        reconnectVpn(config);
        // A null or empty DNS list sends the user to PlaylistLoginActivity.
        boolean hasDns = config.getDnsArray() != null && !config.getDnsArray().isEmpty();
        startActivity(new Intent(this, hasDns ? CustomLoginActivity.class : PlaylistLoginActivity.class));
        // Finishing here keeps the splash screen out of the back stack.
        finish();
    }

    /**
     * With VPN auto-connect on, connects again to the server connected before (its profile fetched
     * anew), with the credentials of the chosen mode, as the VPN page does: 2 the user's own, else
     * the config's.
     */
    private void reconnectVpn(RemoteConfigModel config) {
        PrefManager prefs = MyApplication.getInstance().getPrefManager();
        // A reconnect needs auto-connect to be on and a saved profile path to fetch from.
        if (!prefs.isAutoConnectEnabled() || prefs.getVpnFilePath() == null) {
            return;
        }
        // openLogin finishes this activity right after this call, so the request runs on the
        // application context.
        Context context = getApplicationContext();
        new HttpRequestTask(context, HttpRequestTask.REQUEST_GET, prefs.getVpnFilePath(), null, new HttpCallback() {
            private String profile;

            @Override
            public void onResponse(String response) {
                profile = response;
            }

            @Override
            public void onSuccess() {
                boolean manual = prefs.getVpnMode() == 2;
                // The server key is set before the VPN starts and cleared again if startVpn throws
                // RemoteException.
                AppFlags.currentServerKey = prefs.getServerKey();
                try {
                    OpenVpnApi.startVpn(context, profile, manual ? prefs.getVpnUsername() : config.getVpn_user_name().trim(),
                            manual ? prefs.getVpnPassword() : config.getVpn_password().trim());
                } catch (RemoteException e) {
                    AppFlags.currentServerKey = null;
                }
            }

            // A failed profile download is ignored; login has already opened either way.
            @Override
            public void onError(String message, int code) {
            }
        }).execute();
    }
}
