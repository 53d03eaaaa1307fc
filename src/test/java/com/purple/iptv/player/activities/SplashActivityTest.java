/*
 * Robolectric tests of how the splash screen gets its remote config: downloaded from a local stub
 * server, missing with nothing stored, or taken from a stored copy when the download fails. Each
 * test launches SplashActivity. It then uses AppStart to follow the activity the splash starts
 * next, or to wait for a view condition. The stub server is started in one test and stopped after
 * every test.
 */
package com.purple.iptv.player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import stubs.server.IptvServer;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private IptvServer server;

    @After
    public void stopServer() {
        // Only the first test starts a server; the others leave this field null.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Returns null when the splash has stored nothing under this key.
     */
    private static String storedRawConfig() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("raw_config", null);
    }

    @Test
    public void downloadsConfigStoresItAndOpensLogin() throws Exception {
        server = AppStart.startServer(0);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity login = AppStart.follow(splash, 10000);

        assertTrue(login instanceof CustomLoginActivity);
        assertTrue(splash.isFinishing());
        String raw = storedRawConfig();
        // The stored value is decoded from Base64 twice before it reads as JSON text.
        String json = new String(Base64.decode(new String(Base64.decode(raw, Base64.DEFAULT), StandardCharsets.UTF_8), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(json.startsWith("{"));
        // Checks that the download was parsed into the application's shared config, with one DNS
        // entry.
        assertEquals(1, MyApplication.getRemoteConfig().getDnsArray().size());
    }

    @Test
    public void unreachableServerWithNothingStoredShowsMessage() throws Exception {
        System.setProperty("config.url", "http://127.0.0.1:1/config");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView message = splash.findViewById(R.id.txt_message);
        assertTrue(AppStart.waitUntil(() -> message.getVisibility() == View.VISIBLE, 10000));

        assertEquals(splash.getString(R.string.str_error_no_config), message.getText().toString());
        // With a zero wait, a null result means the splash started no next activity.
        assertNull(AppStart.follow(splash, 0));
        assertNull(MyApplication.getRemoteConfig());
    }

    @Test
    public void unreachableServerFallsBackToStoredConfig() throws Exception {
        String json = "{\"app_dns\":[]}";
        // Stores a config with an empty DNS list before launch, so the failing download has a
        // stored copy to fall back on.
        SplashActivity.storeConfig(Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                RuntimeEnvironment.getApplication());
        System.setProperty("config.url", "http://127.0.0.1:1/config");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertTrue(AppStart.follow(splash, 10000) instanceof PlaylistLoginActivity);
    }
}
