/*
 * Exercises the radio variant of the classic live screen (fragment LiveClassicFragment2) in a
 * landscape configuration, against a local IPTV server started fresh before each test. dashboard
 * logs in through ExternalPlayerFragmentTest and records the connection from the dashboard's
 * intent; openRadio then opens Radio and waits for the first category's stations. The helpers
 * find, text, row and rowNames read the fragment's views. List loads finish asynchronously, so
 * waitForList is the sync point after any action that reloads the list, and key feeds D-pad events
 * straight to the activity. The connection field is set only by dashboard, so a test must call
 * dashboard before building expected URLs or database queries from it.
 */
package app.live.classic;

import static app.live.classic.LiveClassicFragmentTest.popupRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.pml.media.player.R;
import com.purple.iptv.player.activities.CategoryListActivity;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.LiveTVActivity;
import com.purple.iptv.player.activities.SettingListActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.LiveChannelModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import stubs.server.IptvServer;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveClassicFragment2Test {

    /**
     * Replaced in the refusal test by a server on a data directory that test can edit; the After
     * hook stops whichever server is current.
     */
    private IptvServer server;
    /**
     * Filled by dashboard; its domain URL builds the expected stream URLs and its uid scopes the
     * database reads.
     */
    private ConnectionInfoModel connection;

    @Before
    public void startServer() throws Exception {
        // Started with port argument 0; the test URLs are built from the connection's domain URL,
        // not from a fixed port.
        server = AppStart.startServer(0);
    }

    @After
    public void stopServer() {
        // The shared helper also ends a cast session left open by a test before it stops the
        // server.
        LiveClassicFragmentTest.stop(server);
    }

    /** The route to the dashboard: SplashActivity, the login with the demo account, the data fetch. */
    private Activity dashboard() throws Exception {
        Activity dashboard = ExternalPlayerFragmentTest.dashboard();
        // The login hands the stored connection on in this intent extra, uid included.
        connection = (ConnectionInfoModel) dashboard.getIntent().getSerializableExtra("connectionInfoModel");
        return dashboard;
    }

    /** Chooses Radio on the dashboard and waits for the first category's stations. */
    private static LiveTVActivity openRadio(Activity dashboard) throws Exception {
        LiveTVActivity radio = (LiveTVActivity) LiveClassicFragmentTest.choose(dashboard, "Radio");
        assertTrue(AppStart.waitUntil(() -> fragment(radio) != null && fragment(radio).getView() != null, 5000));
        // The fragment's view exists before its list is loaded, so the second wait is needed
        // before reading rows.
        waitForList(radio);
        return radio;
    }

    private static LiveClassicFragment2 fragment(LiveTVActivity radio) {
        // Throws ClassCastException if the container holds a different fragment type.
        return (LiveClassicFragment2) radio.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static <T extends View> T find(LiveTVActivity radio, int id) {
        return fragment(radio).getView().findViewById(id);
    }

    private static String text(LiveTVActivity radio, int id) {
        return ((TextView) find(radio, id)).getText().toString();
    }

    private static void waitForList(LiveTVActivity radio) throws Exception {
        // Ready means the progress bar is gone and either an adapter is set or the empty-category
        // label is visible; the second branch covers an empty category.
        assertTrue(AppStart.waitUntil(() -> find(radio, R.id.channel_progressBar).getVisibility() == View.GONE
                && (((RecyclerView) find(radio, R.id.recycler_channels)).getAdapter() != null
                || find(radio, R.id.live_classic_no_channel).getVisibility() == View.VISIBLE), 5000));
        // The condition never holds, so this is a 50 ms pause after loading, before rows are read
        // through their view holders.
        AppStart.waitUntil(() -> false, 50);
    }

    private static View row(LiveTVActivity radio, int position) {
        // Only laid-out positions have a view holder; a position that is not laid out gives null
        // and a NullPointerException here.
        return ((RecyclerView) find(radio, R.id.recycler_channels)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> rowNames(LiveTVActivity radio) {
        List<String> names = new ArrayList<>();
        RecyclerView grid = find(radio, R.id.recycler_channels);
        // The visibility check is evaluated first on each pass, so a hidden grid yields an empty
        // list without reading its adapter.
        for (int i = 0; grid.getVisibility() == View.VISIBLE && i < grid.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(radio, i).findViewById(R.id.txt_channel_name)).getText().toString());
        }
        return names;
    }

    private static void key(LiveTVActivity radio, int keyCode) throws Exception {
        // Robolectric's activity reports as current focus only what it is told.
        shadowOf(radio).setCurrentFocus(radio.getWindow().getDecorView().findFocus());
        // onKeyDown is called on the activity directly, so the activity's own key handling decides
        // what the focused row does.
        radio.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        waitForList(radio);
    }

    @Test
    public void radioShowsStationsOfTheFirstCategoryPlaysTheFirstAndShowsItsGuide() throws Exception {
        LiveTVActivity radio = openRadio(dashboard());

        assertEquals("Radio channels", text(radio, R.id.text_channel_category_name));
        assertEquals(View.GONE, find(radio, R.id.iv_left_category).getVisibility());
        assertEquals(List.of("Radio Café", "Hit Mix FM", "Jazz Lounge"), rowNames(radio));
        // Stream URLs follow domain + /live/<user>/<password>/<stream id>.ts; the first station
        // plays as soon as the list opens.
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/1001.ts", shadowOf(radio.mainPlayerView).getVideoURIString());
        assertEquals("Café Classics", text(radio, R.id.live_classic_current_epg_name));
        assertEquals("Afternoon Chill", text(radio, R.id.live_classic_next_epg_name));
        assertEquals("Drive Time", text(radio, R.id.live_classic_sec_next_epg_name));
        // The speed label is filled some time after opening, so it is polled for its prefix
        // character for up to 5 s.
        assertTrue(AppStart.waitUntil(() -> text(radio, R.id.text_downloadspeed).startsWith("\u2193"), 5000));

        row(radio, 1).performClick();
        // Clicking a row that is not playing switches playback to it (stream 1002).
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/1002.ts", shadowOf(radio.mainPlayerView).getVideoURIString());
        assertEquals("Non-Stop Hits", text(radio, R.id.live_classic_current_epg_name));
        // Switching to a station with one programme clears the next-programme label instead of
        // keeping the previous station's text.
        assertEquals("", text(radio, R.id.live_classic_next_epg_name));
        // A second click on the playing row goes full screen; back then only leaves full screen
        // and keeps the activity open.
        row(radio, 1).performClick();
        assertTrue(radio.isFullScreen);
        radio.onBackPressed();
        assertFalse(radio.isFullScreen);
        assertFalse(radio.isFinishing());
    }

    @Test
    public void searchFiltersTheStationsAndBackRestoresThem() throws Exception {
        LiveTVActivity radio = openRadio(dashboard());
        // The query below is in upper case, so the filter is checked to match regardless of case.
        find(radio, R.id.live_search).performClick();
        ((EditText) find(radio, R.id.et_search)).setText("JAZZ");
        AppStart.waitUntil(() -> false, 50);

        assertEquals(List.of("Jazz Lounge"), rowNames(radio));
        radio.onBackPressed();
        AppStart.waitUntil(() -> false, 50);
        // The first back closes the search header and restores all three stations; only the second
        // back finishes the activity.
        assertEquals(View.GONE, find(radio, R.id.rl_search_header).getVisibility());
        assertEquals(3, rowNames(radio).size());
        radio.onBackPressed();
        assertTrue(radio.isFinishing());
    }

    @Test
    public void rightKeyOnAStationSwitchesToTheNextRadioCategory() throws Exception {
        LiveTVActivity radio = openRadio(dashboard());
        // The right key changes category only when a station row holds focus.
        assertTrue(row(radio, 0).requestFocus());
        key(radio, KeyEvent.KEYCODE_DPAD_RIGHT);

        assertEquals(List.of("Talk of the Town"), rowNames(radio));
        assertEquals("Talk Radio", radio.currentCategoryName);
    }

    @Test
    public void stationTappedWhileTheNextCategoryLoadsPlaysThatStation() throws Exception {
        LiveTVActivity radio = openRadio(dashboard());
        assertTrue(row(radio, 0).requestFocus());
        // Same as key() but without its wait, so the click below lands while the next category is
        // still loading.
        shadowOf(radio).setCurrentFocus(radio.getWindow().getDecorView().findFocus());
        radio.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Returns once the worker has reached its queued task; the grid still shows the old
        // category, so row 1 is its second station, stream 1002.
        LiveClassicFragmentTest.workerDone();
        row(radio, 1).performClick();

        assertEquals(connection.getDomain_url() + "/live/demo/demo123/1002.ts", shadowOf(radio.mainPlayerView).getVideoURIString());
        waitForList(radio);
        assertEquals(List.of("Talk of the Town"), rowNames(radio));
    }

    @Test
    public void emptyCategorySaysSoAndKeysStillSwitch() throws Exception {
        LiveTVActivity radio = openRadio(dashboard());
        assertTrue(row(radio, 0).requestFocus());
        // Left from the first radio category wraps to FAVOURITES, which is empty here.
        key(radio, KeyEvent.KEYCODE_DPAD_LEFT);

        assertEquals("FAVOURITES", radio.currentCategoryName);
        assertEquals(View.VISIBLE, find(radio, R.id.live_classic_no_channel).getVisibility());
        // Focus moves to the empty-category label, so the next D-pad key still has a focused view
        // to act on.
        assertTrue(find(radio, R.id.live_classic_no_channel).isFocused());
        key(radio, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(3, rowNames(radio).size());
    }

    @Test
    public void topMenuSortsAndOpensDashboardAndSettings() throws Exception {
        LiveTVActivity radio = openRadio(dashboard());
        // Position 4 of the sort dialog gives name descending here: R > J > H, hence Radio Café,
        // Jazz Lounge, Hit Mix FM.
        popupRow(radio, R.id.linear_sorting);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        AppStart.waitUntil(() -> false, 50);
        assertEquals(List.of("Radio Café", "Jazz Lounge", "Hit Mix FM"), rowNames(radio));

        popupRow(radio, R.id.linear_home);
        // follow waits up to 1 s for the started screen; the radio screen stays open, so the popup
        // can be opened again.
        assertTrue(AppStart.follow(radio, 1000) instanceof DashBoardActivity);
        popupRow(radio, R.id.linear_settings);
        assertTrue(AppStart.follow(radio, 1000) instanceof SettingListActivity);
    }

    @Test
    public void refreshStoresTheServersChannelsShowsTheUnlockPromptAndOpensCategories() throws Exception {
        LiveTVActivity radio = openRadio(dashboard());
        AppDatabase db = AppDatabase.getInstance(radio);
        // Writes an empty live channel list for this connection before the refresh, so the later
        // database checks reflect what the refresh stored.
        db.insertLiveChannels(new ArrayList<>(), connection.getUid());
        popupRow(radio, R.id.linear_refresh);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The refresh shows a progress dialog first; a different latest dialog, within 10 s, marks
        // the next step.
        assertTrue(AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != progress, 10000));

        AlertDialog unlock = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unlock premium", ((TextView) unlock.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // After the unlock prompt the refresh opens the category list for media_type "live" and
        // finishes the radio screen.
        Activity categories = AppStart.follow(radio, 10000);
        assertTrue(categories instanceof CategoryListActivity);
        assertEquals("live", categories.getIntent().getStringExtra("media_type"));
        assertTrue(radio.isFinishing());
        assertFalse(progress.isShowing());
        assertEquals("Channels refreshed", ShadowToast.getTextOfLatestToast());
        assertEquals("Radio Café", ((LiveChannelModel) db.getRadioChannels(connection.getUid(), "Music Radio").get(0)).getName());
        assertEquals(2, db.getRadioCategories(connection.getUid()).size());
        // A last_live_updated_time other than -1 shows the refresh recorded its time on the stored
        // connection.
        assertNotEquals(-1, db.getAllConnections().get(0).getLast_live_updated_time());
    }

    @Test
    public void refreshRefusedByTheServerIsReportedAsAFailure() throws Exception {
        // This test must edit the server's account file while it runs, so the default server is
        // swapped for one on its own data directory.
        server.stop();
        Path data = AppStart.dataWith(c -> c);
        server = AppStart.startServer(0, data);
        LiveTVActivity radio = openRadio(dashboard());
        popupRow(radio, R.id.linear_refresh);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The account's password changes on the server after it has answered the categories.
        for (int i = 0; i < 500 && fragment(radio).categoryMap == null; i++) {
            // Polls every 10 ms for at most 500 rounds (5 s) until the fragment holds its category
            // map, that is until the categories answer arrived.
            Thread.sleep(10);
        }
        Path accounts = data.resolve("accounts.json");
        // With the password changed, the refresh's later requests using the old password fail, so
        // it ends with an error toast and the radio screen stays open.
        Files.writeString(accounts, Files.readString(accounts).replace("demo123", "changed"));

        assertTrue(AppStart.waitUntil(() -> !progress.isShowing(), 10000));
        assertEquals("Internal server error", ShadowToast.getTextOfLatestToast());
        assertFalse(radio.isFinishing());
    }

    @Test
    public void castButtonOffersNoAdAndAStartedSessionCastsThePlayingStation() throws Exception {
        LiveTVActivity radio = openRadio(dashboard());
        // The cast-off button shows while no session is active.
        assertEquals(View.VISIBLE, find(radio, R.id.btn_cast_off).getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        find(radio, R.id.btn_cast_off).performClick();
        // The latest dialog is unchanged, so clicking the cast button opened no dialog of its own.
        assertSame(before, ShadowDialog.getLatestDialog());

        // The stand-in cast device's chooser, as a media-route button opens it, starts a session.
        new CastButtonFactory.StandInChooser().show(radio.getSupportFragmentManager(), "cast");
        AppStart.waitUntil(() -> false, 50);
        // Picks the first route in the chooser, which starts a session.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AppStart.waitUntil(() -> false, 50);
        assertEquals(View.VISIBLE, find(radio, R.id.btn_cast_on).getVisibility());
        // With a session active, clicking a station sends it to the receiver, where the content
        // URL ends in .m3u8 instead of the local .ts.
        row(radio, 0).performClick();

        CastContext cast = CastContext.getSharedInstance(radio);
        assertTrue(AppStart.waitUntil(() -> cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo() != null
                && cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo().getContentId().equals(connection.getDomain_url() + "/live/demo/demo123/1001.m3u8"), 10000));
    }
}
