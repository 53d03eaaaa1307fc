/*
 * Tests the classic 24/7 live view in LiveTVActivity247: the channel grid and its sorting,
 * category switching by arrows and D-pad with a parental PIN for locked categories, the programmes
 * of the selected channel, playback, an external player, casting and the popup menu rows. A new
 * IptvServer starts on the default data before each test and is stopped after it through
 * app.live.classic.LiveClassicFragmentTest.stop. open247 goes from the dashboard through the 24/7
 * entry to one category and waits until its list has loaded, and dashboard() stores the connection
 * the dashboard was opened with. The other helpers read the fragment in fragment_container, its
 * grid rows and the URI the video view was given.
 */
package app.ui.liveclassic;

import static app.live.classic.LiveClassicFragmentTest.choose;
import static app.live.classic.LiveClassicFragmentTest.popupRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastContext;
import com.pml.media.player.R;
import com.purple.iptv.player.activities.CategoryListActivity;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.LiveTVActivity247;
import com.purple.iptv.player.activities.SettingListActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.live.classic.ExternalPlayerFragmentTest;
import stubs.server.IptvServer;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveClassicFragmentTest {

    IptvServer server;
    /**
     * Set by dashboard(); the tests build expected stream URLs from its domain.
     */
    private ConnectionInfoModel connection;

    @Before
    public void startServer() throws Exception {
        server = AppStart.startServer(0);
    }

    @After
    public void stopServer() {
        // The field is read here, so when a test replaces the server, the replacement is the one
        // that gets stopped.
        app.live.classic.LiveClassicFragmentTest.stop(server);
    }

    /** The route to the dashboard: SplashActivity, the login with the demo account, the data fetch. */
    private Activity dashboard() throws Exception {
        Activity dashboard = ExternalPlayerFragmentTest.dashboard();
        // The dashboard's start intent carries the connection that the login stored.
        connection = (ConnectionInfoModel) dashboard.getIntent().getSerializableExtra("connectionInfoModel");
        return dashboard;
    }

    private static List<String> rows(Activity screen) throws Exception {
        ListView list = screen.findViewById(R.id.list);
        // Rows can only be read once the list has an adapter; the wait allows up to 5 s for it.
        assertTrue(AppStart.waitUntil(() -> list.getAdapter() != null, 5000));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The menu rows are plain strings; the cast would fail for any other item type.
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** Dashboard, 24/7, then the category, as a user picks them (LiveFullScreenFragmentTest goes the same way). */
    LiveTVActivity247 open247(String category) throws Exception {
        Activity dashboard = dashboard();
        Activity categories = choose(dashboard, "24/7");
        assertTrue(categories instanceof CategoryListActivity);
        // The cast fails the test if picking the category opened anything other than the 24/7
        // player.
        LiveTVActivity247 live = (LiveTVActivity247) choose(categories, category);
        waitForList(live, category);
        return live;
    }

    private static LiveClassicFragment fragment(LiveTVActivity247 live) {
        return (LiveClassicFragment) live.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static <T extends View> T find(LiveTVActivity247 live, int id) {
        return fragment(live).getView().findViewById(id);
    }

    private static RecyclerView grid(LiveTVActivity247 live) {
        return find(live, R.id.recycler_channels);
    }

    private static String text(LiveTVActivity247 live, int id) {
        return ((TextView) find(live, id)).getText().toString();
    }

    private static void waitForList(LiveTVActivity247 live, String category) throws Exception {
        // All three must hold: the fragment has a view, the header names the asked category, and
        // the progress bar is gone. The header alone can change before the rows have loaded.
        assertTrue(AppStart.waitUntil(() -> fragment(live) != null && fragment(live).getView() != null
                && category.equals(text(live, R.id.text_channel_category_name))
                && find(live, R.id.channel_progressBar).getVisibility() == View.GONE, 5000));
    }

    private static List<String> rowNames(LiveTVActivity247 live) throws Exception {
        // The condition never holds, so this pauses 50 ms to let pending layout and binding run
        // before the rows are read.
        AppStart.waitUntil(() -> false, 50);
        List<String> names = new ArrayList<>();
        // A hidden grid is read as an empty category, as with FAVOURITES, which shows the
        // no-channel view instead.
        if (grid(live).getVisibility() != View.VISIBLE) {
            return names;
        }
        for (int i = 0; i < grid(live).getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns null for rows that were not laid out, so
            // every row must fit in the grid.
            names.add(((TextView) grid(live).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txt_channel_name)).getText().toString());
        }
        return names;
    }

    private static void tapRow(LiveTVActivity247 live, int position) throws Exception {
        grid(live).findViewHolderForAdapterPosition(position).itemView.performClick();
        AppStart.waitUntil(() -> false, 50);
    }

    private static String playing(LiveTVActivity247 live) {
        // Robolectric's video view shadow records the URI set on the view, which shows the stream
        // being played.
        return shadowOf(live.vlcVideoView).getVideoURIString();
    }

    static void setPin() {
        // The PIN is stored in app_prefs; commit writes it at once, so it is in place before the
        // screens read it.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("parental_control_password", "1234").commit();
    }

    static void enterPin(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void key(LiveTVActivity247 live, int keyCode) throws Exception {
        // Robolectric's activity reports the focus it is told: the view that holds it in the window.
        shadowOf(live).setCurrentFocus(live.getWindow().getDecorView().findFocus());
        // Only ACTION_DOWN is sent, which is enough for the screen to react to the key.
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        AppStart.waitUntil(() -> false, 50);
    }

    @Test
    public void categoryShowsItsChannelsInTheSavedOrderAndTheSelectedChannelsProgrammes() throws Exception {
        LiveTVActivity247 live = open247("24/7 Movies");
        assertEquals(List.of("Western Nights 24/7", "Action Movies 24/7", "Comedy Classics 24/7"), rowNames(live));
        // Opening a category plays its first row straight away, here stream 2401, at the path
        // /live/<user>/<password>/<id>.ts.
        assertTrue(playing(live).endsWith("/live/demo/demo123/2401.ts"));

        popupRow(live, R.id.linear_sorting);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        assertEquals(List.of("Action Movies 24/7", "Comedy Classics 24/7", "Western Nights 24/7"), rowNames(live));
        find(live, R.id.iv_right_category).performClick();
        waitForList(live, "24/7 Series");
        // The chosen sort also applies to the next category: unsorted, 24/7 Series lists Sitcom
        // Marathon first, as the wrong-PIN test shows.
        assertEquals(List.of("Detective Stories", "Sitcom Marathon"), rowNames(live));

        find(live, R.id.iv_left_category).performClick();
        waitForList(live, "24/7 Movies");
        // After coming back, row 0 is still Action Movies 24/7, so the sort is kept across the
        // category switch.
        tapRow(live, 0);
        assertTrue(AppStart.waitUntil(() -> "Desert Chase".equals(text(live, R.id.live_classic_current_epg_name)), 5000));
        assertEquals("Action Movies 24/7", text(live, R.id.live_classic_channel_name));
        assertEquals("Sky Raiders", text(live, R.id.live_classic_next_epg_name));
        assertEquals("Mountain Rescue", text(live, R.id.live_classic_sec_next_epg_name));
        tapRow(live, 2);
        assertTrue(AppStart.waitUntil(() -> "Last Stagecoach".equals(text(live, R.id.live_classic_current_epg_name)), 5000));
        // Western Nights 24/7 has one programme in the data, so both following programme fields
        // are empty.
        assertEquals("", text(live, R.id.live_classic_next_epg_name));
        assertEquals("", text(live, R.id.live_classic_sec_next_epg_name));
    }

    @Test
    public void channelTappedWhileTheNextCategoryLoadsPlaysThatChannel() throws Exception {
        LiveTVActivity247 live = open247("24/7 Movies");
        find(live, R.id.iv_right_category).performClick();
        app.live.classic.LiveClassicFragmentTest.workerDone();
        // The tap lands on row 1 of the old list, Action Movies 24/7 with stream 2402, while the
        // next category is still loading, and that stream still plays.
        grid(live).findViewHolderForAdapterPosition(1).itemView.performClick();

        assertTrue(playing(live).endsWith("/live/demo/demo123/2402.ts"));
        waitForList(live, "24/7 Series");
        assertEquals(List.of("Sitcom Marathon", "Detective Stories"), rowNames(live));
    }

    @Test
    public void arrowsAndDpadWrapThroughCategoriesAndAskThePinForLockedOnes() throws Exception {
        setPin();
        LiveTVActivity247 live = open247("24/7 Series");
        find(live, R.id.iv_right_category).performClick();
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        // Next after 24/7 Series is a locked category; cancelling the PIN skips it and lands on
        // FAVOURITES, which has no channels.
        pin.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForList(live, "FAVOURITES");
        assertEquals(View.VISIBLE, find(live, R.id.live_classic_no_channel).getVisibility());

        // Left from FAVOURITES goes back to the locked 24/7 Late Night, and the right PIN opens
        // it.
        key(live, KeyEvent.KEYCODE_DPAD_LEFT);
        enterPin("1234");
        waitForList(live, "24/7 Late Night");
        assertEquals(List.of("After Hours 24/7"), rowNames(live));
        // A grid row takes the focus so that key() passes it as the focused view and the D-pad key
        // goes through the grid.
        grid(live).findViewHolderForAdapterPosition(0).itemView.requestFocus();
        key(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitForList(live, "FAVOURITES");
        // Right from FAVOURITES, the last category, wraps round to 24/7 Movies.
        key(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitForList(live, "24/7 Movies");
    }

    @Test
    public void tapPlaysAChannelAndTappingItAgainSwitchesThePlayerMode() throws Exception {
        LiveTVActivity247 live = open247("24/7 Movies");
        tapRow(live, 2);
        assertTrue(playing(live).endsWith("/live/demo/demo123/2403.ts"));

        // A second tap on the channel that is already playing swaps the classic fragment for the
        // full-screen one.
        tapRow(live, 2);
        assertTrue(live.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LiveFullScreenFragment);
    }

    @Test
    public void tappingThePlayingChannelHandsItsUrlToTheChosenPlayer() throws Exception {
        // With an external player package stored, opening a category already hands the first
        // channel to that player, and a tap sends the URL again with the package set.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("player_package_1", "org.example.player").commit();
        LiveTVActivity247 live = open247("24/7 Series");
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/2501.ts", shadowOf(live).getNextStartedActivity().getDataString());

        tapRow(live, 0);
        Intent intent = shadowOf(live).getNextStartedActivity();
        assertEquals("org.example.player", intent.getPackage());
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/2501.ts", intent.getDataString());
    }

    @Test
    public void popupRowsOpenDashboardSettingsArchiveAndRefreshBackToTheList() throws Exception {
        LiveTVActivity247 live = open247("24/7 Movies");
        popupRow(live, R.id.linear_home);
        // Each popup row starts its screen; follow returns it, and the player screen stays
        // underneath for the next row.
        assertTrue(AppStart.follow(live, 1000) instanceof DashBoardActivity);
        popupRow(live, R.id.linear_settings);
        assertTrue(AppStart.follow(live, 1000) instanceof SettingListActivity);
        popupRow(live, R.id.linear_archive);
        // The archive row keeps the category but leaves only Action Movies 24/7 in the list.
        waitForList(live, "24/7 Movies");
        assertEquals(List.of("Action Movies 24/7"), rowNames(live));

        popupRow(live, R.id.linear_refresh);
        // Refresh finishes the player and runs FetchDataActivity, which reopens the 24/7 player on
        // the same category.
        assertTrue(live.isFinishing());
        Activity refresh = AppStart.follow(live, 1000);
        assertTrue(refresh instanceof FetchDataActivity);
        Activity back = AppStart.follow(refresh, 10000);
        assertTrue(back instanceof LiveTVActivity247);
        waitForList((LiveTVActivity247) back, "24/7 Movies");
    }

    @Test
    public void reportIsMailedToTheConfiguredAddress() throws Exception {
        LiveTVActivity247 live = open247("24/7 Movies");
        popupRow(live, R.id.linear_report_app);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second report reason is chosen and the positive button sends the report, which the
        // local server receives as a mail.
        report.getListView().performItemClick(null, 1, 1);
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(AppStart.waitUntil(() -> !server.mails().isEmpty(), 10000));
        assertTrue(server.mails().get(0).recipients.toString().contains("support@localhost"));
        // The mail body names the screen the report was sent from.
        assertTrue(server.mails().get(0).data.contains("openPopup live clasic"));
    }

    @Test
    public void castButtonCastsThePlayingChannel() throws Exception {
        LiveTVActivity247 live = open247("24/7 Movies");
        CastContext cast = CastContext.getSharedInstance(live);
        // Any session left from an earlier test is ended, so a session can only come from this
        // click.
        cast.getSessionManager().endCurrentSession(true);
        find(live, R.id.mediaRouteButton).performClick();
        AppStart.waitUntil(() -> false, 50);
        // Clicking the first route in the chooser dialog starts the cast session.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);

        // Casting uses the .m3u8 form of the stream, while the local player gets .ts.
        String url = connection.getDomain_url() + "/live/demo/demo123/2401.m3u8";
        assertTrue(AppStart.waitUntil(() -> cast.getSessionManager().getCurrentCastSession() != null
                && cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo() != null
                && url.equals(cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo().getContentId()), 10000));
        assertTrue(LiveClassicFragment.castConnected);
    }

    @Test
    public void wrongPinKeepsTheLockedCategoryClosed() throws Exception {
        setPin();
        LiveTVActivity247 live = open247("24/7 Series");
        find(live, R.id.iv_right_category).performClick();
        enterPin("0000");

        // A wrong PIN keeps the dialog open and shows a toast, and the category and its unsorted
        // rows stay as they were.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertEquals("24/7 Series", text(live, R.id.text_channel_category_name));
        assertEquals(List.of("Sitcom Marathon", "Detective Stories"), rowNames(live));
    }

    @Test
    public void connectionWithoutChannels247HasNoDashboardEntry() throws Exception {
        // The default server is replaced by one whose 24/7 stream list is empty, before the app is
        // started.
        server.stop();
        Path data = AppStart.dataWith(c -> c);
        Files.writeString(data.resolve("streams_247.json"), "// no 24/7 channels\n[]\n");
        server = AppStart.startServer(0, data);

        Activity dashboard = dashboard();
        assertEquals(List.of("Live TV", "Radio", "TV Guide", "Movies", "Series", "History", "Settings"), rows(dashboard));
        assertFalse(FetchDataActivity.isChannels247Supported(connection));
        // Without 24/7 channels the dashboard has no 24/7 row, and with a timeout of 0 follow
        // finds no further screen started.
        assertNull(AppStart.follow(dashboard, 0));
    }
}
