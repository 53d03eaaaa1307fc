/*
 * Drives the app under Robolectric from the splash screen to the P2P page of the general settings,
 * against a local test server, and checks that page. The helpers dashboard, settings and page each
 * cover one leg of the route and assert the screen they reach, so a test chains them in that
 * order. The helpers shown and view then read the fragment in the settings activity's
 * fragment_container. The server is started through LoginPortalFragmentTest.startServer with a
 * config callback, and preferences are checked both through the application's PrefManager and
 * through the "app_prefs" shared preferences.
 */
package app.live.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.PrefManager;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.LiveTVActivity;
import com.purple.iptv.player.activities.SettingGeneralActivity;
import com.purple.iptv.player.activities.SettingListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class GeneralSettingsFragmentTest {

    @After
    public void stopServer() {
        // stopServer is an instance method of that class, so a throwaway instance is built to call
        // it after each test.
        new LoginPortalFragmentTest().stopServer();
    }

    /** From SplashActivity: a portal playlist of the demo account added on the login screen and entered, up to its dashboard. */
    static Activity dashboard(Consumer<JsonObject> config) throws Exception {
        // The returned base URL is the one the playlist is added with; the callback gets a
        // JsonObject, and the last test uses it to rewrite the server's accounts.json for that
        // run.
        String base = LoginPortalFragmentTest.startServer(config);
        Activity host = LoginPortalFragmentTest.start();
        LoginPortalFragmentTest.addPlaylist(host, "Home", base);
        LoginConnectionListFragmentTest.row(host, "Home").performClick();
        // Two hops of up to 10 s each: the first reaches the screen the row click starts, the
        // second the screen that one opens, which must be the dashboard.
        Activity dashboard = AppStart.follow(AppStart.follow(host, 10000), 10000);
        assertTrue(dashboard instanceof DashBoardActivity);
        return dashboard;
    }

    /** From the dashboard: Live TV, the News channels, then Settings in their menu. */
    static Activity settings(Activity dashboard) throws Exception {
        // Nested choose calls: the inner one opens the Live TV row of the dashboard, the outer one
        // the "News" row of the screen that opened; any other resulting screen fails the cast.
        LiveTVActivity live = (LiveTVActivity) LiveClassicFragmentTest.choose(LiveClassicFragmentTest.choose(dashboard, "Live TV"), "News");
        // The overflow popup hangs off the fragment's view, so the fragment must be attached and
        // inflated before popupRow; the wait is capped at 5 s.
        assertTrue(AppStart.waitUntil(() -> LiveClassicFragmentTest.fragment(live) != null
                && LiveClassicFragmentTest.fragment(live).getView() != null, 5000));
        LiveClassicFragmentTest.popupRow(live, R.id.linear_settings);
        Activity settings = AppStart.follow(live, 5000);
        assertTrue(settings instanceof SettingListActivity);
        return settings;
    }

    /** Picks the page's row on the settings list. */
    static SettingGeneralActivity page(Activity settings, int name) throws Exception {
        // Rows are matched by their displayed text, so name is a string resource id that is
        // resolved here, not a view id.
        SettingGeneralActivity host = (SettingGeneralActivity) LiveClassicFragmentTest.choose(settings, settings.getString(name));
        // Callers read the page's views right after this returns, so it waits up to 5 s for the
        // fragment's view.
        assertTrue(AppStart.waitUntil(() -> shown(host).getView() != null, 5000));
        return host;
    }

    static Fragment shown(SettingGeneralActivity host) {
        // Null until the activity has committed a fragment; page waits for it before any caller
        // uses getView.
        return host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static <T extends View> T view(SettingGeneralActivity host, int id) {
        return shown(host).getView().findViewById(id);
    }

    static PrefManager prefs() {
        return MyApplication.getInstance().getPrefManager();
    }

    @Test
    public void p2pRowShowsCountersAndTogglesP2p() throws Exception {
        // The empty callback leaves the server's demo data as it is.
        SettingGeneralActivity host = page(settings(dashboard(config -> { })), R.string.settings_p2p);
        assertTrue(shown(host) instanceof GeneralSettingsFragment);
        assertEquals(View.VISIBLE, view(host, R.id.ll_p2p).getVisibility());
        // On the P2P page the P2P row is shown while the auto-update channel row stays hidden.
        assertEquals(View.GONE, view(host, R.id.ll_auto_updatechannel).getVisibility());
        assertEquals("0 MB", ((TextView) view(host, R.id.downloadp2p)).getText().toString());
        assertFalse(view(host, R.id.ll_p2p).isSelected());

        // Each click flips three things together (row selection, stored preference and toast
        // text); the second click checks the toggle really returns to off.
        view(host, R.id.ll_p2p).performClick();
        assertEquals("P2P Stream Enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(view(host, R.id.ll_p2p).isSelected());
        assertTrue(prefs().isP2pEnabled());
        view(host, R.id.ll_p2p).performClick();
        assertEquals("P2P Stream Disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(view(host, R.id.ll_p2p).isSelected());
        assertFalse(prefs().isP2pEnabled());
    }

    @Test
    public void countersShowTheStoredByteTotalsInTheirUnit() throws Exception {
        Activity dashboard = dashboard(config -> { });
        // commit writes synchronously, so both totals are stored before the settings page reads
        // them. Worked example: 1536 B is 1536 / 1024 = 1.5 KB, while 500 B stays under 1024 and
        // is shown in bytes.
        dashboard.getSharedPreferences("app_prefs", Activity.MODE_PRIVATE).edit()
                .putLong("p2p_download_bytes", 1536).putLong("http_download_bytes", 500).commit();
        SettingGeneralActivity host = page(settings(dashboard), R.string.settings_p2p);

        assertEquals("1.5 KB", ((TextView) view(host, R.id.downloadp2p)).getText().toString());
        assertEquals("500 B", ((TextView) view(host, R.id.httpTextView)).getText().toString());
    }

    @Test
    public void accountWithOneConnectionGetsTheP2pWarning() throws Exception {
        // The demo account allows one connection (accounts.json); the login stored that.
        SettingGeneralActivity host = page(settings(dashboard(config -> { })), R.string.settings_p2p);
        // Read once; the assertion below polls its text because the warning is set after a lookup
        // that completes later.
        TextView info = view(host, R.id.txtp2pinfotext);

        assertTrue(AppStart.waitUntil(() -> info.getText().toString().startsWith("You should have minimum 2 connections"), 5000));
        assertEquals(View.GONE, view(host, R.id.ll_p2pstate).getVisibility());
        assertEquals(View.GONE, view(host, R.id.iv_p2pradio).getVisibility());
    }

    @Test
    public void accountWithTwoConnectionsKeepsTheP2pStates() throws Exception {
        Activity dashboard = dashboard(config -> {
            try {
                // Turns the account's max_connections from "1" into "2" in the server's data file;
                // the replace needs the exact spacing of the JSON, otherwise the file stays as it
                // was and the last asserts fail.
                Path accounts = LoginPortalFragmentTest.data.resolve("accounts.json");
                Files.write(accounts, new String(Files.readAllBytes(accounts), StandardCharsets.UTF_8)
                        .replace("\"max_connections\": \"1\"", "\"max_connections\": \"2\"").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A Consumer lambda cannot throw a checked exception, so the IOException is
                // wrapped to fail the test.
                throw new IllegalStateException(e);
            }
        });
        SettingGeneralActivity host = page(settings(dashboard), R.string.settings_p2p);
        // The condition never holds, so this is a fixed 500 ms pause and its result is ignored;
        // there is no change to wait for.
        AppStart.waitUntil(() -> false, 500); // time for the user-info lookup, which here changes nothing

        // The info text must still equal the default resource string, meaning no warning replaced
        // it.
        assertEquals(host.getString(R.string.settings_p2p_info), ((TextView) view(host, R.id.txtp2pinfotext)).getText().toString());
        assertEquals(View.VISIBLE, view(host, R.id.ll_p2pstate).getVisibility());
    }
}
