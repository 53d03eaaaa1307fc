/*
 * Robolectric tests drive the saved-connections list from a splash start, checking which activity
 * opens next and what the database and the local server hold afterwards. Shared helpers from
 * LoginPortalFragmentTest start the server, launch the app and add playlists. The helpers here
 * read the names shown in the list's grid, find a row by its name and pick an entry from the row's
 * long-press popup. Each test starts its own server with an edited config, and the @After hook
 * stops it through the portal test's static field so the next test starts fresh.
 */
package app.live.classic;

import static app.live.classic.LoginPortalFragmentTest.addPlaylist;
import static app.live.classic.LoginPortalFragmentTest.connections;
import static app.live.classic.LoginPortalFragmentTest.post;
import static app.live.classic.LoginPortalFragmentTest.shown;
import static app.live.classic.LoginPortalFragmentTest.start;
import static app.live.classic.LoginPortalFragmentTest.startServer;
import static app.live.classic.LoginPortalFragmentTest.view;
import static app.live.classic.LoginPortalFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.CustomLoginActivity;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.SettingsFragmentActivity;
import com.purple.iptv.player.activities.SubProfileActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.util.AppConstants;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LoginConnectionListFragmentTest {

    @After
    public void stopServer() {
        // The field this clears is static, so a throwaway instance is enough to reach the instance
        // method and shut down whichever server the test started.
        new LoginPortalFragmentTest().stopServer();
    }

    static RecyclerView grid(Activity host) {
        return view(host, R.id.recycler_connections);
    }

    /** The names the saved list shows once its grid is revealed. */
    static List<String> shownNames(Activity host) throws InterruptedException {
        // Waiting for either the grid or the "no user" panel means an empty saved list yields an
        // empty result instead of a timeout; names come from attached child views only, in
        // on-screen order.
        waitFor(host, LoginConnectionListFragment.class);
        assertTrue(AppStart.waitUntil(() -> grid(host).getVisibility() == View.VISIBLE
                || view(host, R.id.ll_no_user_found).getVisibility() == View.VISIBLE, 5000));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid(host).getChildCount(); i++) {
            names.add(((TextView) grid(host).getChildAt(i).findViewById(R.id.txt_connection_name)).getText().toString());
        }
        return names;
    }

    static View row(Activity host, String name) throws InterruptedException {
        // The index into the names equals the child index because both come from the same
        // getChildAt order; the assertion message is the missing name.
        int index = shownNames(host).indexOf(name);
        assertTrue(name, index >= 0);
        return grid(host).getChildAt(index);
    }

    /** Long-presses the row and picks the popup menu's row with that label. */
    public static void menu(View row, String label) throws InterruptedException {
        // The long press opens a popup window; the wait needs it both created and showing, up to 5
        // s.
        row.performLongClick();
        assertTrue(AppStart.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing(), 5000));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView items = popup.getContentView().findViewById(R.id.recycler_popup);
        // The popup's list is measured and laid out by hand (500 px wide, at most 800 tall) so
        // that its view holders exist; without this, findViewHolderForAdapterPosition would return
        // null.
        items.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        items.layout(0, 0, 500, 800);
        // The first entry whose text equals the label is clicked, and the method stops there; if
        // none matches, an AssertionError names the label.
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            TextView item = (TextView) items.findViewHolderForAdapterPosition(i).itemView;
            if (label.equals(item.getText().toString())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    static ConnectionInfoModel connection(Intent intent) {
        // The connection travels as a serializable extra under "connectionInfoModel"; the cast
        // fails if that extra holds another type.
        return (ConnectionInfoModel) intent.getSerializableExtra("connectionInfoModel");
    }

    @Test
    public void entersASavedConnectionThenReentersItOnReopening() throws Exception {
        String base = startServer(config -> { });
        Activity host = start();
        addPlaylist(host, "Home", base);
        addPlaylist(host, "Work", base);

        // Clicking the second of two rows must carry that row's connection, "Work", into
        // FetchDataActivity, which then goes on to the dashboard.
        row(host, "Work").performClick();
        Activity fetch = AppStart.follow(host, 10000);
        assertTrue(fetch instanceof FetchDataActivity);
        assertEquals("Work", connection(fetch.getIntent()).getFriendly_name());
        assertTrue(AppStart.follow(fetch, 10000) instanceof DashBoardActivity);

        // A fresh start skips the list and opens the dashboard with "Work", so the connection last
        // entered is remembered across launches.
        Activity again = start();
        Activity dashboard = AppStart.follow(again, 10000);
        assertTrue(dashboard instanceof DashBoardActivity);
        assertEquals("Work", connection(dashboard.getIntent()).getFriendly_name());
    }

    @Test
    public void defaultConnectionIsEnteredOnReopening() throws Exception {
        // Default-profile auto-login only applies with multi_profile_auto_login set in the server
        // config.
        String base = startServer(config -> config.addProperty("multi_profile_auto_login", "true"));
        Activity host = start();
        addPlaylist(host, "Home", base);
        addPlaylist(host, "Work", base);

        menu(row(host, "Work"), host.getString(R.string.set_as_default_profile));
        assertTrue(AppStart.waitUntil(() -> "Default profile set successfully".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Setting a default keeps both rows, and the chosen row's state text gains the default
        // label.
        assertEquals(2, shownNames(host).size());
        assertTrue(((TextView) row(host, "Work").findViewById(R.id.txt_connection_state)).getText().toString()
                .contains(host.getString(R.string.connection_default)));

        // A new launch goes straight to FetchDataActivity for the default connection rather than
        // showing the list.
        Activity fetch = AppStart.follow(start(), 10000);
        assertTrue(fetch instanceof FetchDataActivity);
        assertEquals("Work", connection(fetch.getIntent()).getFriendly_name());
    }

    @Test
    public void deletesAConnection() throws Exception {
        String base = startServer(config -> { });
        Activity host = start();
        addPlaylist(host, "Home", base);

        menu(row(host, "Home"), host.getString(R.string.str_delete));
        // Deleting the only connection reveals the empty-list panel, and the database holds no
        // connections.
        assertTrue(AppStart.waitUntil(() -> view(host, R.id.ll_no_user_found).getVisibility() == View.VISIBLE, 5000));
        assertTrue(connections().isEmpty());
    }

    /** On the saved list: Login, then the online sign-in dialog with the user id; returns the screen shown next. */
    static Activity signIn(Activity host, String userId) throws Exception {
        // The Login button leaves the list for CustomLoginActivity, where the online sign-in
        // dialog is expected to be the latest dialog.
        waitFor(host, LoginConnectionListFragment.class);
        view(host, R.id.ll_login).performClick();
        Activity login = AppStart.follow(host, 5000);
        assertTrue(login instanceof CustomLoginActivity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(userId);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The login activity is returned so callers can either follow it onward or check that it
        // stayed open.
        return login;
    }

    @Test
    public void onlineUserSignsInThenSeesAndDeletesTheirLists() throws Exception {
        String base = startServer(config -> { });
        Activity host = signIn(start(), "cloud_user");
        // After a successful sign-in the login screen leads back to the list host, which is
        // followed here.
        host = AppStart.follow(host, 5000);

        // The signed-in list holds two rows, one of them "Cloud demo", and the header shows the
        // user id.
        assertEquals(2, shownNames(host).size());
        assertTrue(shownNames(host).contains("Cloud demo"));
        assertEquals("cloud_user", ((TextView) view(host, R.id.tv_online_username)).getText().toString());
        menu(row(host, "Cloud demo"), host.getString(R.string.str_delete));
        // Deleting "Cloud demo" leaves one stored connection, and the server's online list for
        // that user no longer contains it, so the delete reaches the server too.
        assertTrue(AppStart.waitUntil(() -> connections().size() == 1, 5000));
        assertFalse(post(base + "/online/get_list", "userid=cloud_user").contains("Cloud demo"));
    }

    @Test
    public void unknownOnlineAccountIsRefused() throws Exception {
        startServer(config -> { });
        Activity login = signIn(start(), "nobody");

        assertTrue(AppStart.waitUntil(() -> "Unknown online account".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // A refused id leaves the login screen open and saves no online user.
        assertFalse(login.isFinishing());
        assertEquals(null, MyApplication.getInstance().getPrefManager().getOnlineUser());
    }

    @Test
    public void addAndVpnButtonsOpenTheirScreens() throws Exception {
        startServer(config -> {
            // The VPN button is enabled by is_vpn_on in the config; ${base} in vpn_url points at
            // the running server.
            config.addProperty("is_vpn_on", true);
            config.addProperty("vpn_url", "${base}/vpn");
        });
        Activity host = start();
        waitFor(host, LoginConnectionListFragment.class);

        view(host, R.id.ll_vpn_top).performClick();
        // The VPN button starts SettingsFragmentActivity with this request tag and the VPN request
        // name; the add button swaps the portal form into the same host.
        Intent settings = shadowOf(host).getNextStartedActivity();
        assertEquals(SettingsFragmentActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(19, settings.getIntExtra("req_tag", 0));
        assertEquals(AppConstants.REQUEST_VPN_SETTINGS, settings.getStringExtra("req_name"));
        view(host, R.id.ll_add_new_user_top).performClick();
        waitFor(host, LoginPortalFragment.class);
    }

    @Test
    public void subProfileConfigGoesThroughTheProfileChoiceWhichIsEnteredAgainOnTheNextStart() throws Exception {
        // With sub_user_profile on, entering a connection passes through SubProfileActivity first.
        String base = startServer(config -> config.addProperty("sub_user_profile", true));
        Activity host = start();
        addPlaylist(host, "Home", base);

        row(host, "Home").performClick();
        Activity profiles = AppStart.follow(host, 5000);
        assertTrue(profiles instanceof SubProfileActivity);
        assertTrue(LiveClassicFragmentTest.choose(profiles, "Home") instanceof FetchDataActivity);
        // On the next start the profile choice opens again, already carrying the "Home"
        // connection.
        Activity again = AppStart.follow(start(), 5000);
        assertTrue(again instanceof SubProfileActivity);
        assertEquals("Home", ((ConnectionInfoModel) again.getIntent().getSerializableExtra("connectionInfoModel")).getFriendly_name());
    }

    @Test
    public void unreachableServerKeepsTheList() throws Exception {
        String base = startServer(config -> { });
        Activity host = start();
        addPlaylist(host, "Home", base);
        // The field is nulled after stopping so the @After hook does not stop the server a second
        // time.
        LoginPortalFragmentTest.server.stop();
        LoginPortalFragmentTest.server = null;

        row(host, "Home").performClick();
        // The no-connection toast is awaited for up to 10 s; the list still shows only "Home" and
        // the list fragment stays on screen.
        assertTrue(AppStart.waitUntil(() -> host.getString(R.string.str_error_no_internet_connection)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(List.of("Home"), shownNames(host));
        assertTrue(shown(host) instanceof LoginConnectionListFragment);
    }
}
