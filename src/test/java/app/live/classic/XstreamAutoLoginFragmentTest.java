/*
 * Tests the login form that the config selects with multi_profile_auto_login, which has a profile
 * name field, a server dropdown and a default-profile option. It reuses XstreamLoginFragmentTest's
 * static helpers and its static server field, which the @After stops and clears. A successful
 * login stores one connection in AppDatabase and starts FetchDataActivity. The tests check the
 * stored record, the automatic login of the default profile on the next start through
 * SplashActivity, the server choice, and the errors that keep the form open.
 */
package app.live.classic;

import static app.live.classic.XstreamLoginFragmentTest.connections;
import static app.live.classic.XstreamLoginFragmentTest.refusal;
import static app.live.classic.XstreamLoginFragmentTest.servers;
import static app.live.classic.XstreamLoginFragmentTest.shown;
import static app.live.classic.XstreamLoginFragmentTest.start;
import static app.live.classic.XstreamLoginFragmentTest.startServer;
import static app.live.classic.XstreamLoginFragmentTest.started;
import static app.live.classic.XstreamLoginFragmentTest.type;
import static app.live.classic.XstreamLoginFragmentTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pml.media.player.R;
import com.purple.iptv.player.activities.CustomLoginActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class XstreamAutoLoginFragmentTest {

    /**
     * This config edit switches the login screen to the auto-login form; tests add their own edits
     * after it with andThen, for example a server list.
     */
    static final Consumer<JsonObject> MULTI_PROFILE = config -> config.addProperty("multi_profile_auto_login", "true");

    @After
    public void stopServer() {
        new XstreamLoginFragmentTest().stopServer();
    }

    static CustomLoginActivity startForm() throws Exception {
        CustomLoginActivity host = start();
        // Fails early if the config did not bring up this form, rather than failing later on a
        // missing view.
        assertTrue(shown(host) instanceof XstreamAutoLoginFragment);
        return host;
    }

    static void fill(CustomLoginActivity host, String name, String user, String password) {
        ((EditText) view(host, R.id.et_xstream_name)).setText(name);
        type(host, user, password);
    }

    static ConnectionInfoModel connection(Intent intent) {
        // The login passes the chosen connection to the next screen under this extra key.
        return (ConnectionInfoModel) intent.getSerializableExtra("connectionInfoModel");
    }

    @Test
    public void storesTheNamedAccountAsDefaultAndEntersItAgainOnTheNextStart() throws Exception {
        String base = startServer(MULTI_PROFILE);
        CustomLoginActivity host = startForm();
        assertEquals(View.VISIBLE, view(host, R.id.ll_default_profile_selection).getVisibility());
        fill(host, "Home", "demo", "demo123");
        // On this form txt_remember marks the profile as the default login profile, which is
        // checked through isIs_default_login_profile below.
        view(host, R.id.txt_remember).performClick();

        view(host, R.id.btn_login).performClick();
        Intent next = started(host);
        assertEquals(FetchDataActivity.class.getName(), next.getComponent().getClassName());
        ConnectionInfoModel stored = connections().get(0);
        assertEquals(1, connections().size());
        assertEquals("Home", stored.getFriendly_name());
        assertEquals(base, stored.getDomain_url());
        // With a single server, both the domain and the address resolved before login are the
        // local server's address.
        assertEquals(base, stored.getResolvebeforedomain());
        assertTrue(stored.isIs_default_login_profile());

        // The second start needs no input: the default profile logs in by itself and reuses the
        // stored connection, so the count stays at 1.
        Intent again = started(startForm());
        assertEquals(FetchDataActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("Home", connection(again).getFriendly_name());
        assertEquals(1, connections().size());
    }

    @Test
    public void dropdownChoosesTheServer() throws Exception {
        // The list has an unreachable "Down" entry and a "Main" entry whose ${base} ends up as the
        // running server's address, as the final check shows.
        String base = startServer(MULTI_PROFILE.andThen(servers("Down", "http://127.0.0.1:1", "Main", "${base}")));
        CustomLoginActivity host = startForm();
        fill(host, "Home", "demo", "demo123");
        view(host, R.id.btn_login).performClick();
        // With several servers and none chosen, login only shows a warning toast and starts
        // nothing.
        assertEquals(host.getString(R.string.select_server_warning), ShadowToast.getTextOfLatestToast());

        view(host, R.id.rl_server_name).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView rows = popup.getContentView().findViewById(R.id.recycler_popup);
        rows.measure(0, 0);
        // Laying out the popup's list makes both rows child views; child 1 is "Main", the
        // reachable server.
        rows.layout(0, 0, 500, 1000);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();
        assertEquals("Main", ((TextView) view(host, R.id.tv_vpn_server_name)).getText().toString());

        view(host, R.id.btn_login).performClick();
        assertEquals(FetchDataActivity.class.getName(), started(host).getComponent().getClassName());
        assertEquals(base, connections().get(0).getResolvebeforedomain());
    }

    @Test
    public void missingNameAndAnswersThatAreNoAccountKeepTheForm() throws Exception {
        // The only server points at a path of the local server that answers with something that is
        // not an account.
        startServer(MULTI_PROFILE.andThen(servers("Not an API", "${base}/config")));
        CustomLoginActivity host = startForm();
        fill(host, "", "demo", "demo123");
        view(host, R.id.btn_login).performClick();
        EditText name = view(host, R.id.et_xstream_name);
        // An empty profile name is caught on the form itself, before any request is made.
        assertEquals(host.getString(R.string.login_enter_friendly_name), name.getError().toString());

        fill(host, "Home", "demo", "demo123");
        view(host, R.id.btn_login).performClick();
        // An answer that is not an account gives the generic unknown-error toast, starts no screen
        // and stores no connection.
        assertEquals(host.getString(R.string.str_error_unknown), refusal(host));
        assertTrue(shadowOf(host).peekNextStartedActivity() == null);
        assertTrue(connections().isEmpty());
    }
}
