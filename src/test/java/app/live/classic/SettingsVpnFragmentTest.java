/*
 * Robolectric tests for the VPN settings page, which is reached from the login screen's VPN button
 * or from Settings on the dashboard. Each test starts the local IptvServer through
 * XstreamLoginFragmentTest.startServer, which keeps the server in that class's static field. The
 * @Before resets the static state the VPN code reads, AppFlags.currentServerKey and VpnStatus, so
 * each test begins with no tunnel. The helpers wait until the server list has loaded. The tests
 * then drive the server popup, the mode buttons, the credentials dialog and the system VPN consent
 * result, and check the status text, which of Connect or Disconnect is shown, and the saved prefs.
 */
package app.live.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.PrefManager;
import com.purple.iptv.player.activities.CustomLoginActivity;
import com.purple.iptv.player.activities.SettingsFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.utils.AppFlags;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SettingsVpnFragmentTest {

    @Before
    public void freshDevice() {
        // A new process: no tunnel is up.
        AppFlags.currentServerKey = null;
        // VpnStatus keeps process-wide static state, so a tunnel left up by an earlier test would
        // otherwise carry into the next one; LEVEL_NOTCONNECTED puts it back to no tunnel.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    @After
    public void stopServer() {
        // The server lives in XstreamLoginFragmentTest's static field, so any instance of that
        // class can stop it; stopServer nulls the field, so a second call does nothing.
        new XstreamLoginFragmentTest().stopServer();
    }

    /** From SplashActivity to the login screen, then its VPN button: the VPN page. */
    static SettingsFragmentActivity fromLoginScreen() throws Exception {
        CustomLoginActivity login = XstreamLoginFragmentTest.start();
        View vpn = XstreamLoginFragmentTest.view(login, R.id.fl_vpn);
        // The login form must show the VPN button; without this check a hidden button would fail
        // the test later with a less clear error.
        assertEquals(View.VISIBLE, vpn.getVisibility());
        vpn.performClick();
        // follow returns the screen the click started within 5 s; the cast fails the test if
        // anything other than the settings screen opened.
        return (SettingsFragmentActivity) AppStart.follow(login, 5000);
    }

    static void waitForServers(Activity page) throws Exception {
        // Both parts must hold: the main layout is visible and the server name is filled in,
        // meaning a server from the list is already chosen. The wait allows up to 10 s.
        assertTrue(AppStart.waitUntil(() -> page.findViewById(R.id.ll_vpn_main).getVisibility() == View.VISIBLE
                && text(page, R.id.tv_vpn_server_name).length() > 0, 10000));
    }

    static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void connectsThroughTheChosenServerAndDisconnects() throws Exception {
        XstreamLoginFragmentTest.startServer(config -> { });
        SettingsFragmentActivity page = fromLoginScreen();
        waitForServers(page);
        assertEquals(page.getString(R.string.server_not_connected), text(page, R.id.tv_vpn_status));

        page.findViewById(R.id.rl_server_name).performClick();
        // The server picker is a PopupWindow, not a dialog, so it is read from the application
        // shadow's latest popup.
        PopupWindow popup = shadowOf(page.getApplication()).getLatestPopupWindow();
        RecyclerView servers = popup.getContentView().findViewById(R.id.recycler_popup);
        // Robolectric does not lay out a popup's RecyclerView by itself, and
        // findViewHolderForAdapterPosition returns null until measure and layout have run.
        servers.measure(0, 0);
        servers.layout(0, 0, 500, 500);
        // The server data used here lists two VPN servers.
        assertEquals(2, servers.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            // The row is picked by its text, not by its position, so the test does not depend on
            // the order of the list.
            if (((TextView) servers.findViewHolderForAdapterPosition(i).itemView).getText().toString().equals("Germany ( Berlin )")) {
                servers.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        assertEquals("Germany ( Berlin )", text(page, R.id.tv_vpn_server_name));

        // Automatic mode is chosen so that Connect needs no credentials; clicking manual mode
        // opens the credentials dialog instead.
        page.findViewById(R.id.vpnmode_auto).performClick();
        page.findViewById(R.id.tv_btn_connect).performClick();
        // A new device asks the user for the VPN permission; the user grants it.
        Intent consent = shadowOf(page).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK for the consent intent plays the user granting the permission; the
        // tunnel can only come up after this result arrives.
        shadowOf(page).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(AppStart.waitUntil(() -> shown(page, R.id.tv_btn_disconnect), 10000));
        assertEquals("CONNECTED: Connected to vpn-de.example 443", text(page, R.id.tv_vpn_status));
        // While connected, currentServerKey holds the chosen server's display name, and
        // disconnecting sets it back to null.
        assertEquals("Germany ( Berlin )", AppFlags.currentServerKey);

        page.findViewById(R.id.tv_btn_disconnect).performClick();
        assertTrue(AppStart.waitUntil(() -> shown(page, R.id.tv_btn_connect), 5000));
        assertEquals(page.getString(R.string.server_not_connected), text(page, R.id.tv_vpn_status));
        assertNull(AppFlags.currentServerKey);
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void autoConnectConnectsTheLastServerAgainWhenTheAppStarts() throws Exception {
        XstreamLoginFragmentTest.startServer(config -> { });
        SettingsFragmentActivity page = fromLoginScreen();
        waitForServers(page);
        // The server chosen by default is remembered so that it can be compared with the one
        // reconnected after the restart.
        String server = text(page, R.id.tv_vpn_server_name);
        page.findViewById(R.id.vpnmode_auto).performClick();
        // Autoconnect is switched on before connecting, so the choice and the server are stored by
        // the time the app is started again.
        page.findViewById(R.id.autoconnect).performClick();
        page.findViewById(R.id.tv_btn_connect).performClick();
        Intent consent = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(AppStart.waitUntil(() -> shown(page, R.id.tv_btn_disconnect), 10000));

        // Calling freshDevice directly plays a new process: the static key and the VPN state are
        // cleared, but the prefs with the autoconnect choice stay.
        freshDevice();
        XstreamLoginFragmentTest.start();
        // No click follows the new start, so the tunnel can only come up through autoconnect; the
        // wait allows up to 10 s.
        assertTrue(AppStart.waitUntil(VpnStatus::isVPNActive, 10000));
        assertEquals(server, AppFlags.currentServerKey);
    }

    @Test
    public void ownCredentialsAndAutoConnectAreKeptFromTheSettings() throws Exception {
        XstreamLoginFragmentTest.startServer(config -> { });
        // The same page is reached from the dashboard's Settings list and its VPN row, not from
        // the login screen.
        Activity settings = LiveClassicFragmentTest.choose(ExternalPlayerFragmentTest.dashboard(), "Settings");
        Activity page = LiveClassicFragmentTest.choose(settings, "VPN");
        waitForServers(page);

        page.findViewById(R.id.vpnmode_manual).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText user = dialog.findViewById(R.id.et_user_name);
        EditText password = dialog.findViewById(R.id.et_pass);
        // OK with both fields empty reports the missing username first.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("Please Enter Username", user.getError().toString());
        user.setText("my user");
        password.setText("secret");
        dialog.findViewById(R.id.btn_ok).performClick();
        // A username with a space is refused with the same "valid username" message that the login
        // form uses.
        assertEquals(page.getString(R.string.login_enter_user_namevalid), user.getError().toString());
        user.setText("me");
        dialog.findViewById(R.id.btn_ok).performClick();
        // The dialog closes only once both fields pass, which here means "me" and "secret".
        assertFalse(dialog.isShowing());
        page.findViewById(R.id.autoconnect).performClick();

        PrefManager prefs = MyApplication.getInstance().getPrefManager();
        assertEquals("me", prefs.getVpnUsername());
        assertEquals("secret", prefs.getVpnPassword());
        // The page is finished and opened again, so the selected states checked below must come
        // from the stored prefs and not from the old views.
        page.finish();
        Activity again = LiveClassicFragmentTest.choose(settings, "VPN");
        assertTrue(again.findViewById(R.id.vpnmode_manual).isSelected());
        assertFalse(again.findViewById(R.id.vpnmode_auto).isSelected());
        assertTrue(again.findViewById(R.id.autoconnect).isSelected());
    }

    @Test
    public void cancellingTheCredentialsDialogGoesBackToAutomaticMode() throws Exception {
        XstreamLoginFragmentTest.startServer(config -> { });
        // Mode 2 is stored before the page opens, and the page shows it as manual mode.
        MyApplication.getInstance().getPrefManager().setVpnMode(2);
        SettingsFragmentActivity page = fromLoginScreen();
        waitForServers(page);
        assertTrue(page.findViewById(R.id.vpnmode_manual).isSelected());

        page.findViewById(R.id.vpnmode_manual).performClick();
        // Cancelling the credentials dialog goes back to automatic mode and stores it as mode 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(page.findViewById(R.id.vpnmode_auto).isSelected());
        assertFalse(page.findViewById(R.id.vpnmode_manual).isSelected());
        assertEquals(1, MyApplication.getInstance().getPrefManager().getVpnMode());
    }

    @Test
    public void refusedVpnPermissionStartsNoTunnel() throws Exception {
        XstreamLoginFragmentTest.startServer(config -> { });
        SettingsFragmentActivity page = fromLoginScreen();
        waitForServers(page);
        page.findViewById(R.id.vpnmode_auto).performClick();
        page.findViewById(R.id.tv_btn_connect).performClick();

        Intent consent = shadowOf(page).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED for the consent intent plays the user refusing the permission.
        shadowOf(page).receiveResult(consent, Activity.RESULT_CANCELED, null);
        // The condition never holds, so this waits the full second, which gives any work started
        // by the refusal time to run before the checks.
        AppStart.waitUntil(() -> false, 1000);
        assertTrue(shown(page, R.id.tv_btn_connect));
        assertNull(AppFlags.currentServerKey);
        // A refusal shows neither a tunnel nor an error dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableServerListSaysNoServerFound() throws Exception {
        // The VPN server list is pointed at port 1 on the local host, where nothing answers, so
        // loading the list fails.
        XstreamLoginFragmentTest.startServer(config -> config.addProperty("vpn_url", "http://127.0.0.1:1/vpn/servers"));
        SettingsFragmentActivity page = fromLoginScreen();

        // When loading fails, the no-server message is shown, and both the main layout and the
        // progress bar stay hidden.
        assertTrue(AppStart.waitUntil(() -> shown(page, R.id.tv_vpn_no_server_found), 10000));
        assertFalse(shown(page, R.id.ll_vpn_main));
        assertFalse(shown(page, R.id.progressBar_main));
    }
}
