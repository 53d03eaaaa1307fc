/*
 * Tests the portal playlist form and holds static helpers that LoginConnectionListFragmentTest
 * also uses. startServer copies the server data, edits its config and starts the server; start
 * launches the splash and follows it to the next screen; view and waitFor look inside whichever
 * fragment the host shows. startServer must run before start so the app reads the edited config.
 * The tests check the fields stored for an added playlist, syncing into a signed-in user's online
 * list, DNS refresh, and that refused playlists are not stored.
 */
package app.live.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.PlaylistLoginActivity;
import com.purple.iptv.player.activities.SplashActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import app.database.AppDatabase;
import stubs.server.IptvServer;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LoginPortalFragmentTest {

    /**
     * Static so both test classes share one running server; set by startServer, cleared by
     * stopServer.
     */
    static IptvServer server;
    /**
     * The copied data directory; tests edit files in it while the server runs to change what the
     * server returns.
     */
    static Path data;

    @After
    public void stopServer() {
        // The null check lets tests that already stopped and cleared the server pass through this
        // hook.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Starts the stand-in server on a copy of its data whose config lists no DNS server, edited further by the caller. */
    static String startServer(Consumer<JsonObject> edit) throws IOException {
        // The identity edit copies the data unchanged; app_dns is removed before the caller's edit
        // so a caller may put it back.
        data = AppStart.dataWith(c -> c);
        XstreamLoginFragmentTest.editConfig(data, config -> {
            config.remove("app_dns");
            edit.accept(config);
        });
        server = AppStart.startServer(0, data);
        // The URL is built from the port the running server reports, not from the 0 passed in.
        return "http://127.0.0.1:" + server.port();
    }

    /** From SplashActivity to the screen it opens. */
    static Activity start() throws Exception {
        // setup() creates, starts and resumes the splash; follow waits up to 10 s for the activity
        // it opens.
        return AppStart.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 10000);
    }

    static Fragment shown(Activity host) {
        // The cast requires the host to be a PlaylistLoginActivity; any other host throws
        // ClassCastException.
        return ((PlaylistLoginActivity) host).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static <T extends View> T view(Activity host, int id) {
        // The lookup searches only the current fragment's view, so it finds nothing outside the
        // shown fragment.
        return shown(host).getView().findViewById(id);
    }

    /** Waits until the host shows a fragment of the type with its view. */
    static void waitFor(Activity host, Class<? extends Fragment> type) throws InterruptedException {
        // Both conditions are needed because a fragment can be attached before its view exists.
        assertTrue(AppStart.waitUntil(() -> type.isInstance(shown(host)) && shown(host).getView() != null, 5000));
    }

    /** On the portal form: types the playlist and presses Add. */
    static void fillAndAdd(Activity host, String name, String url, String user, String password) throws Exception {
        waitFor(host, LoginPortalFragment.class);
        ((EditText) view(host, R.id.et_xstream_name)).setText(name);
        ((EditText) view(host, R.id.et_xstream_url)).setText(url);
        ((EditText) view(host, R.id.et_xstream_username)).setText(user);
        ((EditText) view(host, R.id.et_xstream_password)).setText(password);
        view(host, R.id.btn_xstream_login).performClick();
    }

    /** From the saved list: the add button, the form, then back on the list once it is stored. */
    static void addPlaylist(Activity host, String name, String url) throws Exception {
        waitFor(host, LoginConnectionListFragment.class);
        view(host, R.id.ll_add_new_user_top).performClick();
        // Every playlist added here uses the demo/demo123 account, which the server accepts in
        // these tests.
        fillAndAdd(host, name, url, "demo", "demo123");
        waitFor(host, LoginConnectionListFragment.class);
    }

    static List<ConnectionInfoModel> connections() {
        // Reads the database directly, so checks do not depend on what the list displays.
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getAllConnections();
    }

    /** Waits until the form shows its button again after a refused add. */
    static void waitForRefusal(Activity host) throws InterruptedException {
        // The refused form shows its button again and a toast; callers reset ShadowToast first so
        // an earlier toast cannot satisfy the wait.
        assertTrue(AppStart.waitUntil(() -> view(host, R.id.btn_xstream_login).getVisibility() == View.VISIBLE
                && ShadowToast.getLatestToast() != null, 10000));
    }

    static String post(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output turns the request into a POST carrying the UTF-8 form body.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try {
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // Disconnecting in finally releases the connection even when reading the reply throws.
            c.disconnect();
        }
    }

    @Test
    public void addsPortalPlaylistCheckedByTheServer() throws Exception {
        String base = startServer(config -> { });
        Activity host = start();
        assertTrue(host instanceof PlaylistLoginActivity);
        // The URL is given with a trailing slash, yet the stored domain equals base, so the slash
        // is dropped when saving.
        addPlaylist(host, "Home", base + "/");

        assertEquals("Playlist added successfully.", ShadowToast.getTextOfLatestToast());
        ConnectionInfoModel stored = connections().get(0);
        assertEquals(1, connections().size());
        assertEquals("Home", stored.getFriendly_name());
        assertEquals(base, stored.getDomain_url());
        assertEquals("portal", stored.getType());
        assertEquals("demo", stored.getUsername());
        assertTrue(AppStart.waitUntil(() -> shown(host).getView() != null
                && AppStart.visibleText(shown(host).getView()).contains("Home"), 10000));
    }

    @Test
    public void signedInUserGetsTheNewPlaylistInTheOnlineList() throws Exception {
        String base = startServer(config -> { });
        // Signing in as cloud_user first makes the new playlist go to that user's online list as
        // well.
        Activity host = AppStart.follow(LoginConnectionListFragmentTest.signIn(start(), "cloud_user"), 5000);
        addPlaylist(host, "Home", base);

        String list = post(base + "/online/get_list", "userid=cloud_user");
        assertTrue(list, list.contains("\"name\":\"Home\""));
        // Three connections result: the two the signed-in list already holds plus "Home".
        assertTrue(AppStart.waitUntil(() -> connections().size() == 3, 5000));
    }

    @Test
    public void refreshButtonReloadsTheServerList() throws Exception {
        String base = startServer(config -> { });
        Activity host = start();
        waitFor(host, LoginConnectionListFragment.class);
        view(host, R.id.ll_add_new_user_top).performClick();
        waitFor(host, LoginPortalFragment.class);
        // The DNS list is edited only after the form is open, so only the refresh button can pick
        // up the new entry.
        XstreamLoginFragmentTest.editConfig(data, config -> config.add("app_dns", JsonParser.parseString("[{\"dns_title\":\"New\",\"url\":\"${base}\"}]")));

        view(host, R.id.btnRefreshDns).performClick();
        assertTrue(AppStart.waitUntil(() -> MyApplication.getRemoteConfig().getDnsArray().size() == 1, 5000));
        // The stored URL equals base, so ${base} was replaced by the server's address.
        assertEquals(base, MyApplication.getRemoteConfig().getDnsArray().get(0).getmUrl());
    }

    @Test
    public void refusedPlaylistsAreNotStored() throws Exception {
        String base = startServer(config -> { });
        Activity host = start();
        addPlaylist(host, "Home", base);
        view(host, R.id.ll_add_new_user_top).performClick();

        // "home" differs from the stored "Home" only in case and is still refused as a duplicate,
        // shown as an error on the name field.
        fillAndAdd(host, "home", base, "demo", "demo123");
        EditText name = view(host, R.id.et_xstream_name);
        assertTrue(AppStart.waitUntil(() -> name.getError() != null, 5000));
        assertEquals(host.getString(R.string.already_playlist_exist_error), name.getError().toString());

        ShadowToast.reset();
        // A wrong password is refused as an inactive account.
        fillAndAdd(host, "Other", base, "demo", "wrong");
        waitForRefusal(host);
        assertEquals(host.getString(R.string.str_error_account_no_longer_active), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Port 1 has nothing listening, so the add fails as a connection error; after all three
        // refusals only the first playlist is stored.
        fillAndAdd(host, "Other", "http://127.0.0.1:1", "demo", "demo123");
        waitForRefusal(host);
        assertEquals(host.getString(R.string.str_error_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(1, connections().size());
        assertNotNull(shown(host));
    }

    @Test
    public void statusThatIsNoTextIsRefusedAsInactive() throws Exception {
        String base = startServer(config -> { });
        // The demo account's status is set to JSON null, and the form must treat that as inactive
        // and store nothing.
        XstreamLoginFragmentTest.demoStatus(data, "null");
        Activity host = start();
        waitFor(host, LoginConnectionListFragment.class);
        view(host, R.id.ll_add_new_user_top).performClick();

        fillAndAdd(host, "Home", base, "demo", "demo123");
        waitForRefusal(host);
        assertEquals(host.getString(R.string.str_error_account_no_longer_active), ShadowToast.getTextOfLatestToast());
        assertTrue(connections().isEmpty());
    }
}
