/*
 * Tests the plain Xtream login form and holds the shared helpers that the auto-login, VPN and live
 * test classes use. The static fields keep the running server and its data copy, so helpers and
 * other classes' @After methods reach the same server. startServer copies the data, edits its
 * config.json and only then starts the server; start() runs SplashActivity, follows it to the
 * login activity and waits for the form fragment. The tests type credentials, press login, and
 * check toasts, field errors, started intents, stored connections and saved prefs.
 */
package app.live.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.PrefManager;
import com.purple.iptv.player.activities.CustomLoginActivity;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.SplashActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import app.database.AppDatabase;
import stubs.server.IptvServer;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class XstreamLoginFragmentTest {

    /**
     * Shared by all login-related test classes; it is null whenever no server is running.
     */
    static IptvServer server;
    /**
     * The data folder of the latest startServer; writing to it changes what the running server
     * answers, which the refresh test relies on.
     */
    static Path data;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Starts the stand-in server on a copy of its data, the config edited by the caller; returns its address. */
    static String startServer(Consumer<JsonObject> edit) throws IOException {
        // dataWith with an identity edit gives an unchanged copy, and the config is edited before
        // the start, so the very first config the app fetches already holds the edit.
        data = AppStart.dataWith(c -> c);
        editConfig(data, edit);
        // Port 0 asks for any free port, which server.port() then reports.
        server = AppStart.startServer(0, data);
        return "http://127.0.0.1:" + server.port();
    }

    static void editConfig(Path data, Consumer<JsonObject> edit) throws IOException {
        Path file = data.resolve("config.json");
        // The whole file is read as UTF-8 and parsed as one JSON object; the edit changes it in
        // place and it is written back as compact JSON.
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(config);
        Files.write(file, config.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Gives the demo account of the data copy another status, as JSON text (e.g. a number or null). */
    static void demoStatus(Path data, String status) throws IOException {
        Path file = data.resolve("accounts.json");
        String accounts = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // This is a plain text replacement, so it only takes effect where the file has exactly
        // "status": "Active" with that spacing. For example, status "1" gives "status": 1, a
        // number, and "null" gives a JSON null.
        Files.write(file, accounts.replace("\"status\": \"Active\"", "\"status\": " + status).getBytes(StandardCharsets.UTF_8));
    }

    /** The config's server list: a title and an address per entry. */
    static Consumer<JsonObject> servers(String... titleAndUrl) {
        return config -> {
            StringBuilder json = new StringBuilder("[");
            for (int i = 0; i < titleAndUrl.length; i += 2) {
                json.append(i == 0 ? "" : ",").append("{\"dns_title\":\"").append(titleAndUrl[i])
                        .append("\",\"url\":\"").append(titleAndUrl[i + 1]).append("\"}");
            }
            // Any app_dns array already in the config is replaced, not extended.
            config.add("app_dns", JsonParser.parseString(json + "]"));
        };
    }

    /** From SplashActivity to the login screen it opens. */
    static CustomLoginActivity start() throws Exception {
        // setup() takes the splash screen through create, start and resume; follow then waits up
        // to 10 s for the screen it starts.
        Activity next = AppStart.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 10000);
        assertTrue(next instanceof CustomLoginActivity);
        CustomLoginActivity host = (CustomLoginActivity) next;
        // The form fragment appears after the activity is up, so this waits for it and its view;
        // view() would otherwise hit a null view.
        assertTrue(AppStart.waitUntil(() -> shown(host) != null && shown(host).getView() != null, 5000));
        return host;
    }

    static Fragment shown(CustomLoginActivity host) {
        // Returns whichever fragment the activity placed in the container, so callers can check
        // which form the config chose.
        return host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static <T extends View> T view(CustomLoginActivity host, int id) {
        return shown(host).getView().findViewById(id);
    }

    static void type(CustomLoginActivity host, String user, String password) {
        ((EditText) view(host, R.id.et_user_name)).setText(user);
        ((EditText) view(host, R.id.et_password)).setText(password);
    }

    /** Waits until the form is back with a toast after a failed login; returns the toast. */
    static String refusal(CustomLoginActivity host) throws InterruptedException {
        // ShadowToast keeps the last toast, so a toast from an earlier attempt would satisfy the
        // first half; callers reset it between attempts, and the visible login button shows that
        // the attempt has ended.
        assertTrue(AppStart.waitUntil(() -> ShadowToast.getLatestToast() != null
                && view(host, R.id.btn_login).getVisibility() == View.VISIBLE, 10000));
        return ShadowToast.getTextOfLatestToast();
    }

    static List<ConnectionInfoModel> connections() {
        // Reads the app's own database, so it sees exactly the connections a login has stored.
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getAllConnections();
    }

    static PrefManager prefs() {
        return MyApplication.getInstance().getPrefManager();
    }

    static ConnectionInfoModel opened(Activity screen) {
        return (ConnectionInfoModel) screen.getIntent().getSerializableExtra("connectionInfoModel");
    }

    /** Waits for the screen to start another one and returns that start, without creating it. */
    static Intent started(Activity from) throws InterruptedException {
        // peek leaves the intent queued and getNextStartedActivity then removes it, so each call
        // takes one started screen and a second call waits for a new one.
        assertTrue(AppStart.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void logsInThenFetchesDataAndOpensTheDashboard() throws Exception {
        // Started without config edits, so the default data with its single server is used.
        server = AppStart.startServer(0);
        String base = "http://127.0.0.1:" + server.port();
        CustomLoginActivity host = start();
        assertTrue(shown(host) instanceof XstreamLoginFragment);
        type(host, "demo", "demo123");
        view(host, R.id.btn_login).performClick();

        Activity fetch = AppStart.follow(host, 10000);
        assertTrue(fetch instanceof FetchDataActivity);
        // The login screen finishes itself once it has started the data fetch.
        assertTrue(host.isFinishing());
        assertTrue(AppStart.follow(fetch, 10000) instanceof DashBoardActivity);
        ConnectionInfoModel stored = connections().get(0);
        assertEquals(1, connections().size());
        // The plain form has no name field, so the stored connection is named after the app.
        assertEquals(host.getString(R.string.app_name), stored.getFriendly_name());
        assertEquals(base, stored.getDomain_url());
        assertEquals(base, stored.getResolvebeforedomain());
        assertEquals("demo", stored.getUsername());
        assertEquals(stored.getUid(), opened(fetch).getUid());
        // Auto-login is switched on even without "remember", but the username is not saved, so it
        // stays empty.
        assertTrue(prefs().isAutoLoginEnabled());
        assertEquals("", prefs().getSavedUsername());
    }

    @Test
    public void remembersTheUserAndLogsInByItselfWhenOpenedAgain() throws Exception {
        server = AppStart.startServer(0);
        CustomLoginActivity host = start();
        // On a first start nothing is saved, so the form opens without the auto-login progress.
        assertTrue(view(host, R.id.progress_main).getVisibility() != View.VISIBLE);
        type(host, "demo", "demo123");
        view(host, R.id.txt_remember).performClick();
        view(host, R.id.btn_login).performClick();
        // Pressing remember before login saves both the username and the password.
        assertEquals(FetchDataActivity.class.getName(), started(host).getComponent().getClassName());
        assertEquals("demo", prefs().getSavedUsername());
        assertEquals("demo123", prefs().getSavedPassword());

        CustomLoginActivity again = start();
        assertEquals("demo", ((EditText) view(again, R.id.et_user_name)).getText().toString());
        // On the next start the form shows the saved username with remember selected, then logs in
        // by itself.
        assertTrue(view(again, R.id.sf_linear).isSelected());
        Intent fetch = started(again);
        assertEquals(FetchDataActivity.class.getName(), fetch.getComponent().getClassName());
        assertEquals("demo", ((ConnectionInfoModel) fetch.getSerializableExtra("connectionInfoModel")).getUsername());
        // The automatic login reuses the stored connection instead of adding another one.
        assertEquals(1, connections().size());
    }

    @Test
    public void serverPickerLogsInAtTheChosenServer() throws Exception {
        String base = startServer(servers("Down", "http://127.0.0.1:1", "Main", "${base}"));
        CustomLoginActivity host = start();
        type(host, "demo", "demo123");

        view(host, R.id.btn_login).performClick();
        // With more than one server, login opens a picker dialog instead of logging in straight
        // away.
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView rows = picker.findViewById(R.id.recycler_sf);
        // The result is not checked; if row 1 is still unbound after 2 s, the assertions below
        // fail instead.
        AppStart.waitUntil(() -> rows.findViewHolderForAdapterPosition(1) != null, 2000);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertTrue(AppStart.visibleText(rows).contains("Down\nMain"));
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(!picker.isShowing());
        // Choosing "Down" closes the picker, and the unreachable port gives the no-internet toast
        // while the form stays open.
        assertEquals(host.getString(R.string.str_error_no_internet_connection), refusal(host));

        view(host, R.id.btn_login).performClick();
        RecyclerView again = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_sf);
        AppStart.waitUntil(() -> again.findViewHolderForAdapterPosition(1) != null, 2000);
        again.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(AppStart.follow(host, 10000) instanceof FetchDataActivity);
        assertEquals(base, connections().get(0).getResolvebeforedomain());
    }

    @Test
    public void refreshButtonReloadsTheServerList() throws Exception {
        startServer(config -> { });
        CustomLoginActivity host = start();
        // The config is changed after the app has already loaded it, so only the refresh button
        // can bring in the two new entries.
        editConfig(data, servers("Main", "${base}", "Second", "${base}"));

        view(host, R.id.btnRefreshDns).performClick();
        // The wait watches the app's loaded remote config, not the screen, for the list to reach
        // two entries.
        assertTrue(AppStart.waitUntil(() -> MyApplication.getRemoteConfig().getDnsArray().size() == 2, 5000));
        assertEquals("DNS Refreshed Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Second", MyApplication.getRemoteConfig().getDnsArray().get(1).getDnsTitle());
    }

    @Test
    public void emptyFieldsAndSpacesGiveFieldErrors() throws Exception {
        server = AppStart.startServer(0);
        CustomLoginActivity host = start();
        EditText user = view(host, R.id.et_user_name);
        EditText password = view(host, R.id.et_password);

        // The checks run in this order: empty username, then empty password, then a space in the
        // username; each stops the login and the button stays visible.
        type(host, "", "demo123");
        view(host, R.id.btn_login).performClick();
        assertEquals(host.getString(R.string.login_enter_user_name), user.getError().toString());
        type(host, "demo", "");
        view(host, R.id.btn_login).performClick();
        assertEquals(host.getString(R.string.login_enter_password), password.getError().toString());
        type(host, "de mo", "demo123");
        view(host, R.id.btn_login).performClick();
        assertEquals(host.getString(R.string.login_enter_user_namevalid), user.getError().toString());
        assertEquals(View.VISIBLE, view(host, R.id.btn_login).getVisibility());
        assertTrue(connections().isEmpty());
    }

    @Test
    public void refusedAndExpiredAccountsGiveTheirMessages() throws Exception {
        server = AppStart.startServer(0);
        CustomLoginActivity host = start();

        type(host, "demo", "wrong");
        view(host, R.id.btn_login).performClick();
        // A wrong password is reported with the generic unknown-error toast.
        assertEquals(host.getString(R.string.str_error_unknown), refusal(host));
        // Clearing the toast makes the next refusal wait for the new toast rather than return the
        // previous one.
        ShadowToast.reset();
        type(host, "expired", "old123");
        view(host, R.id.btn_login).performClick();
        assertEquals(host.getString(R.string.str_error_account_no_longer_active), refusal(host));
        assertTrue(connections().isEmpty());
        assertTrue(!prefs().isAutoLoginEnabled());
    }

    @Test
    public void statusThatIsNoTextIsRefusedAsInactive() throws Exception {
        startServer(config -> { });
        // The demo account's status becomes the number 1 instead of the text "Active".
        demoStatus(data, "1");
        CustomLoginActivity host = start();
        type(host, "demo", "demo123");

        view(host, R.id.btn_login).performClick();
        assertEquals(host.getString(R.string.str_error_account_no_longer_active), refusal(host));
        assertTrue(connections().isEmpty());
    }

    @Test
    public void serverDownGivesTheConnectionMessage() throws Exception {
        // A single unreachable server means no picker opens: login goes straight to it and fails
        // with the no-internet toast.
        startServer(servers("Down", "http://127.0.0.1:1"));
        CustomLoginActivity host = start();
        type(host, "demo", "demo123");

        view(host, R.id.btn_login).performClick();
        assertEquals(host.getString(R.string.str_error_no_internet_connection), refusal(host));
        assertTrue(connections().isEmpty());
    }
}
