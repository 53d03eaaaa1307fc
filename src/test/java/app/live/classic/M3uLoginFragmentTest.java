/*
 * Tests the M3U login path: the config's app_mode is switched to M3U so the splash opens
 * CustomLoginActivity hosting M3uLoginFragment. Each test gets its own server and data copy
 * through the @Before and @After hooks. openLogin, logIn and find drive the form and follow to the
 * next screen. The edit helper rewrites data files while the server runs, so config or account
 * changes show up between steps. The tests cover a full fetch through to playback, remembered
 * auto-login, DNS refresh, input checks, server refusals and an unreachable server.
 */
package app.live.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pml.media.player.R;
import com.purple.iptv.player.activities.CategoryListActivity;
import com.purple.iptv.player.activities.CustomLoginActivity;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.LiveTVActivity;
import com.purple.iptv.player.activities.SplashActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import app.database.AppDatabase;
import stubs.server.IptvServer;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class M3uLoginFragmentTest {

    private Path data;
    private IptvServer server;

    /** The stand-in data with the config's app_mode set to M3U. */
    @Before
    public void startServer() throws Exception {
        // The replace needs this exact text; if it is absent the mode stays unchanged and
        // openLogin's fragment assertion fails.
        data = AppStart.dataWith(c -> c.replace("\"app_mode\": \"Xstream\"", "\"app_mode\": \"M3U\""));
        server = AppStart.startServer(0, data);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void edit(String file, String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8);
        // Asserting the original text first makes a replace that matches nothing fail at once
        // instead of leaving the file unchanged.
        assertTrue(text.contains(from));
        Files.write(data.resolve(file), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** SplashActivity to the login screen, which must host the M3U login. */
    static CustomLoginActivity openLogin() throws Exception {
        Activity login = AppStart.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 10000);
        assertTrue(login instanceof CustomLoginActivity);
        // The login fragment must sit in the activity's fragment container, not just be present
        // somewhere.
        assertTrue(((CustomLoginActivity) login).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof M3uLoginFragment);
        return (CustomLoginActivity) login;
    }

    static <T extends View> T find(Activity login, int id) {
        return login.findViewById(id);
    }

    static Activity logIn(Activity login, String username, String password) throws Exception {
        ((EditText) find(login, R.id.et_user_name)).setText(username);
        ((EditText) find(login, R.id.et_password)).setText(password);
        find(login, R.id.btn_login).performClick();
        // The result is whatever activity the click opens within 10 s; tests expect null when
        // input checks stop the login.
        return AppStart.follow(login, 10000);
    }

    private String base() {
        return "http://127.0.0.1:" + server.port();
    }

    @Test
    public void loginLoadsPlaylistChannelsAndGuideThenDashboardPlaysOwnAddress() throws Exception {
        Activity fetch = logIn(openLogin(), "demo", "demo123");
        assertTrue(fetch instanceof FetchDataActivity);
        Activity dashboard = AppStart.follow(fetch, 10000);
        assertTrue(dashboard instanceof DashBoardActivity);

        AppDatabase db = AppDatabase.getInstance(dashboard);
        List<ConnectionInfoModel> connections = db.getAllConnections();
        assertEquals(1, connections.size());
        ConnectionInfoModel m3u = connections.get(0);
        assertEquals("playlist", m3u.getType());
        // The playlist and guide URLs are built from base and the username and password, and the
        // connection is marked as the last login.
        assertEquals(base() + "/live/maxx-demo-demo123.m3u", m3u.getDomain_url());
        assertEquals(base() + "/live/xml/maxx-demo-demo123.xml", m3u.getEpg_url());
        assertTrue(m3u.isLast_login());
        // The counts confirm the playlist and guide were parsed into the database: 6 categories, 3
        // Sports channels, 4 guide entries for one channel id.
        assertEquals(6, db.getLiveCategories(m3u.getUid()).size());
        assertEquals(3, db.getChannelsByCategory(m3u.getUid(), "Sports").size());
        assertEquals(4, db.getEpgList("news1.example").size());

        Activity categories = LiveClassicFragmentTest.choose(dashboard, "Live TV");
        assertTrue(categories instanceof CategoryListActivity);
        LiveTVActivity live = (LiveTVActivity) LiveClassicFragmentTest.choose(categories, "Sports");
        assertTrue(AppStart.waitUntil(() -> shadowOf(live.mainPlayerView).getVideoURIString() != null, 5000));
        // The played stream URL is built from base with the username and password in its path and
        // stream 201.
        assertEquals(base() + "/live/demo/demo123/201.ts", shadowOf(live.mainPlayerView).getVideoURIString());
    }

    @Test
    public void reopeningLogsInWithTheStoredPlaylistAndRememberedName() throws Exception {
        CustomLoginActivity first = openLogin();
        // Tapping the remember text before logging in makes the next launch fill in the username.
        find(first, R.id.txt_remember).performClick();
        AppStart.follow(logIn(first, "demo", "demo123"), 10000);

        CustomLoginActivity login = openLogin();
        assertEquals("demo", ((EditText) find(login, R.id.et_user_name)).getText().toString());
        // On reopening, the form panel is GONE and the screen moves to FetchDataActivity by
        // itself.
        assertEquals(View.GONE, find(login, R.id.ll_main_data).getVisibility());
        Activity fetch = AppStart.follow(login, 10000);
        assertTrue(fetch instanceof FetchDataActivity);
        assertTrue(AppStart.follow(fetch, 10000) instanceof DashBoardActivity);
    }

    @Test
    public void refreshButtonReloadsTheServerList() throws Exception {
        // The login opens with a server URL on port 1, where nothing listens; the config is
        // restored afterwards, so only the refresh button brings back the working URL.
        edit("config.json", "\"url\": \"${base}\"", "\"url\": \"http://127.0.0.1:1\"");
        CustomLoginActivity login = openLogin();
        edit("config.json", "\"url\": \"http://127.0.0.1:1\"", "\"url\": \"${base}\"");

        find(login, R.id.btnRefreshDns).performClick();
        assertTrue(AppStart.waitUntil(() -> "DNS Refreshed Successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
        Activity fetch = logIn(login, "demo", "demo123");
        assertTrue(AppStart.follow(fetch, 10000) instanceof DashBoardActivity);
    }

    @Test
    public void emptyFieldsAndSpacesAreRefusedBeforeAnyLogin() throws Exception {
        CustomLoginActivity login = openLogin();
        EditText user = find(login, R.id.et_user_name);
        EditText password = find(login, R.id.et_password);

        // Each bad input yields no next screen and an error on the field: an empty name, an empty
        // password, then a name with a space.
        assertNull(logIn(login, "", "demo123"));
        assertEquals(login.getString(R.string.login_enter_user_name), user.getError().toString());
        assertNull(logIn(login, "demo", ""));
        assertEquals(login.getString(R.string.login_enter_password), password.getError().toString());
        assertNull(logIn(login, "de mo", "demo123"));
        assertEquals(login.getString(R.string.login_enter_user_namevalid), user.getError().toString());
        assertTrue(AppDatabase.getInstance(login).getAllConnections().isEmpty());
    }

    @Test
    public void wrongPasswordIsRefusedByTheServer() throws Exception {
        // A wrong password still opens FetchDataActivity; the refusal shows there, and no further
        // screen follows.
        Activity fetch = logIn(openLogin(), "demo", "wrong");
        TextView message = find(fetch, R.id.txt_message);

        assertTrue(AppStart.waitUntil(() -> fetch.getString(R.string.fetch_refused).equals(message.getText().toString()), 10000));
        assertNull(AppStart.follow(fetch, 0));
    }

    @Test
    public void changedPasswordStopsAutoLoginAndShowsTheForm() throws Exception {
        AppStart.follow(logIn(openLogin(), "demo", "demo123"), 10000);
        // The password is changed on the server after a successful login, so the stored
        // credentials no longer work.
        edit("accounts.json", "\"password\": \"demo123\"", "\"password\": \"changed\"");

        CustomLoginActivity login = openLogin();
        // Auto-login is refused, so the form panel and button become visible with the refusal
        // toast.
        assertTrue(AppStart.waitUntil(() -> find(login, R.id.ll_main_data).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.VISIBLE, find(login, R.id.btn_login).getVisibility());
        assertEquals(login.getString(R.string.fetch_refused), ShadowToast.getTextOfLatestToast());

        int toasts = ShadowToast.shownToastCount();
        find(login, R.id.btnRefreshDns).performClick();
        // Refresh shows exactly two more toasts, the refresh success and then the refusal again,
        // and the form stays visible with no screen change.
        assertTrue(AppStart.waitUntil(() -> ShadowToast.shownToastCount() == toasts + 2, 10000));
        assertTrue(ShadowToast.showedToast("DNS Refreshed Successfully"));
        assertEquals(login.getString(R.string.fetch_refused), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, find(login, R.id.ll_main_data).getVisibility());
        assertNull(AppStart.follow(login, 0));
    }

    @Test
    public void serverDownFailsRefreshAndFetch() throws Exception {
        CustomLoginActivity login = openLogin();
        // The server stops after the login screen opened, so the refresh fails with a generic
        // toast and FetchDataActivity shows the no-connection message.
        server.stop();

        find(login, R.id.btnRefreshDns).performClick();
        assertTrue(AppStart.waitUntil(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()), 10000));
        Activity fetch = logIn(login, "demo", "demo123");
        TextView message = find(fetch, R.id.txt_message);
        assertTrue(AppStart.waitUntil(() -> fetch.getString(R.string.str_error_no_internet_connection).equals(message.getText().toString()), 10000));
        assertNull(AppStart.follow(fetch, 0));
    }
}
