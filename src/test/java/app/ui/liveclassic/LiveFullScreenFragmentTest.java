/*
 * Robolectric tests of the full-screen live player opened from the 24/7 list, run on a 960×540
 * landscape screen against the stub server that the LiveClassicFragmentTest instance starts before
 * each test and stops after it. Every test reaches full screen through fullScreen, then drives the
 * screen by clicking views, sending key codes straight to the activity and pressing back. It
 * checks overlay visibility, the shown texts, the stream URL set on the video view, database rows
 * and what the server received. Timed behaviour is stepped with idle, which moves the main
 * looper's clock forward, and asynchronous loads are awaited with AppStart.waitUntil and a time
 * limit.
 */
package app.ui.liveclassic;

import static app.ui.liveclassic.LiveClassicFragmentTest.enterPin;
import static app.ui.liveclassic.LiveClassicFragmentTest.setPin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.activities.LiveTVActivity;
import com.purple.iptv.player.activities.LiveTVActivity247;
import com.purple.iptv.player.activities.VideoPlayerActivity;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.LiveChannelModel247;
import com.purple.iptv.player.models.PlayerModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import app.event.ChannelFavouriteEvent;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveFullScreenFragmentTest {

    /** The 24/7 list's own test, whose route (and server) this one takes. */
    private final LiveClassicFragmentTest route = new LiveClassicFragmentTest();
    /**
     * Collects each ChannelFavouriteEvent posted while this instance is registered on the default
     * EventBus; only the favourite test registers, so it stays empty elsewhere.
     */
    private final List<ChannelFavouriteEvent> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        route.startServer();
    }

    @After
    public void stopServer() {
        // The default EventBus is one process-wide instance, so a registration left in place would
        // keep this finished test object receiving events in later tests; the check is needed
        // because most tests never register.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        route.stopServer();
    }

    @Subscribe
    public void onFavourite(ChannelFavouriteEvent event) {
        // Runs on whatever thread posts the event, appending in arrival order, so the favourite
        // test can read index 0 as the add and index 1 as the removal.
        events.add(event);
    }

    /** The 24/7 list of the category; its row is tapped until it plays and once more, which fills the screen. */
    private LiveTVActivity247 fullScreen(String category, int row) throws Exception {
        // Each pass taps the same row and then pauses 50 ms, using a condition that never holds so
        // waitUntil simply runs to its limit; the loop stops once the container holds the
        // full-screen fragment.
        LiveTVActivity247 live = route.open247(category);
        while (!(fragment(live) instanceof LiveFullScreenFragment)) {
            RecyclerView list = fragment(live).getView().findViewById(R.id.recycler_channels);
            list.findViewHolderForAdapterPosition(row).itemView.performClick();
            AppStart.waitUntil(() -> false, 50);
        }
        // Returns only after the full-screen view exists and its channel progress bar is GONE, so
        // the tests start from a loaded channel; the assertion fails the test if that takes more
        // than 5 seconds.
        assertTrue(AppStart.waitUntil(() -> fragment(live).getView() != null
                && find(live, R.id.channel_progressBar).getVisibility() == View.GONE, 5000));
        return live;
    }

    private static Fragment fragment(LiveTVActivity247 live) {
        // Always reads the fragment currently in fragment_container, so the helpers below see
        // whichever screen the last step left there, not a reference captured earlier.
        return live.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static <T extends View> T find(LiveTVActivity247 live, int id) {
        // Looks only inside the current fragment's view and throws if that fragment has no view
        // yet, which is why callers wait for getView() to be non-null first.
        return fragment(live).getView().findViewById(id);
    }

    private static String text(LiveTVActivity247 live, int id) {
        // Casts without checking, so the id passed must belong to a TextView.
        return ((TextView) find(live, id)).getText().toString();
    }

    private static RecyclerView grid(LiveTVActivity247 live, int id) {
        // Only narrows the generic find to RecyclerView, so the caller can use adapter and
        // view-holder calls without a cast.
        return find(live, id);
    }

    private static void key(LiveTVActivity247 live, int keyCode) throws Exception {
        // Calls onKeyDown directly with a fresh ACTION_DOWN event, skipping dispatch through the
        // window, then pauses 20 ms so handlers posted by the key can run.
        live.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        AppStart.waitUntil(() -> false, 20);
    }

    private static void idle(long millis) {
        // Advances Robolectric's main-looper clock and runs every task that falls due within that
        // time, which lets delays such as the 15-second info-bar hide run instantly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String playing(LiveTVActivity247 live) {
        // The URI that the shadow of vlcVideoView reports as last set, meaning the stream the
        // player was told to open.
        return shadowOf(live.vlcVideoView).getVideoURIString();
    }

    private static String live(LiveTVActivity247 live, String streamId) {
        // Builds the expected live stream URL for the demo login; for example, stream id "2402"
        // gives the server's domain followed by /live/demo/demo123/2402.ts.
        return live.connectionInfoModel.getDomain_url() + "/live/demo/demo123/" + streamId + ".ts";
    }

    @Test
    public void infoBarShowsTheChannelAndItsProgrammesBrowsesAndHidesAfter15Seconds() throws Exception {
        LiveTVActivity247 live = fullScreen("24/7 Movies", 1);

        // Row 1 of 24/7 Movies is channel number 2, Action Movies 24/7, with stream 2402, as the
        // following assertions show.
        assertEquals(View.VISIBLE, find(live, R.id.rl_info).getVisibility());
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.ll_epg_details).getVisibility() == View.VISIBLE, 5000));
        assertEquals("Action Movies 24/7", text(live, R.id.live_classic_channel_name));
        assertEquals("2", text(live, R.id.live_full_channel_no));
        assertEquals("Desert Chase", text(live, R.id.live_classic_current_epg_name));
        assertEquals("Sky Raiders", text(live, R.id.live_classic_next_epg_name));
        assertEquals("Mountain Rescue", text(live, R.id.live_classic_sec_next_epg_name));
        // The bar is still visible at 14 s and gone after one more second, which pins the hide
        // delay to 15 s, counted from when the channel finished loading.
        idle(14000);
        assertEquals(View.VISIBLE, find(live, R.id.rl_info).getVisibility());
        idle(1000);
        assertEquals(View.GONE, find(live, R.id.rl_info).getVisibility());

        // The first DPAD_UP only brings the hidden bar back, and the second moves the selection up
        // one channel.
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, find(live, R.id.rl_info).getVisibility());
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Western Nights 24/7", text(live, R.id.live_classic_channel_name));
        // The one programme of this channel: the rows after it are empty, not the last channel's.
        assertTrue(AppStart.waitUntil(() -> "Last Stagecoach".equals(text(live, R.id.live_classic_current_epg_name)), 5000));
        assertEquals("", text(live, R.id.live_classic_next_epg_name));
        // Browsing changes the bar at once, but the stream stays on 2402 until 2 seconds of looper
        // time pass, and only then does it switch to 2401.
        assertEquals(live(live, "2402"), playing(live));
        idle(2000);
        assertEquals(live(live, "2401"), playing(live));
    }

    @Test
    public void channelListPanelChangesCategoryAndBackClosesOneLayerAtATime() throws Exception {
        LiveTVActivity247 live = fullScreen("24/7 Movies", 2);
        // Started from row 2, so the channel list opens on 24/7 Movies, which holds three
        // channels, before the right arrow moves to 24/7 Series with two.
        find(live, R.id.open_channel_list).performClick();

        assertEquals(View.VISIBLE, find(live, R.id.ll_channel).getVisibility());
        assertEquals("24/7 Movies", text(live, R.id.text_channel_category_name));
        assertEquals(3, grid(live, R.id.recycler_channels).getAdapter().getItemCount());
        find(live, R.id.iv_right_category).performClick();
        assertTrue(AppStart.waitUntil(() -> "24/7 Series".equals(text(live, R.id.text_channel_category_name)), 5000));
        assertEquals("24/7 Series", live.currentCategory);
        assertEquals(2, grid(live, R.id.recycler_channels).getAdapter().getItemCount());

        // Each back press removes one layer: the channel list first, then the info bar; the third
        // back press later leaves full screen for the classic list.
        live.onBackPressed();
        assertEquals(View.GONE, find(live, R.id.ll_channel).getVisibility());
        assertEquals(View.VISIBLE, find(live, R.id.rl_info).getVisibility());
        live.onBackPressed();
        assertEquals(View.GONE, find(live, R.id.rl_info).getVisibility());
        // The playing channel is not in this category: browsing starts at its top, not at a stale row.
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Sitcom Marathon", text(live, R.id.live_classic_channel_name));

        // Tapping row 1 of the 24/7 Series list plays stream 2502 without leaving full screen, as
        // the next two back presses show.
        find(live, R.id.open_channel_list).performClick();
        assertTrue(AppStart.waitUntil(() -> grid(live, R.id.recycler_channels).findViewHolderForAdapterPosition(1) != null, 5000));
        grid(live, R.id.recycler_channels).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(live(live, "2502"), playing(live));
        live.onBackPressed();
        live.onBackPressed();
        assertTrue(fragment(live) instanceof LiveFullScreenFragment);
        live.onBackPressed();
        assertTrue(AppStart.waitUntil(() -> fragment(live) instanceof LiveClassicFragment, 5000));
    }

    @Test
    public void aRowTappedWhileTheNextCategoryLoadsPlaysThatRow() throws Exception {
        // Row 0 is playing when the list opens; the right arrow then starts loading 24/7 Series
        // while the movie rows are still bound.
        LiveTVActivity247 live = fullScreen("24/7 Movies", 0);
        find(live, R.id.open_channel_list).performClick();
        assertTrue(AppStart.waitUntil(() -> grid(live, R.id.recycler_channels).findViewHolderForAdapterPosition(1) != null, 5000));
        find(live, R.id.iv_right_category).performClick();
        // 24/7 Series has been read, and the movie rows are still on screen: Action Movies is tapped.
        app.live.classic.LiveClassicFragmentTest.workerDone();
        grid(live, R.id.recycler_channels).findViewHolderForAdapterPosition(1).itemView.performClick();

        // Stream 2402 is the movie row at position 1, so the tap acts on the row shown, not on row
        // 1 of the category that has just been read.
        assertEquals(live(live, "2402"), playing(live));
    }

    @Test
    public void catchUpListsTheArchivedShowsAndPlaysOneByItsTimeshiftUrl() throws Exception {
        LiveTVActivity247 live = fullScreen("24/7 Movies", 1);
        // MEDIA_REWIND opens the catch-up panel for the channel that is playing.
        key(live, KeyEvent.KEYCODE_MEDIA_REWIND);

        assertEquals(View.VISIBLE, find(live, R.id.ll_catch_up).getVisibility());
        assertEquals("Action Movies 24/7", text(live, R.id.text_catch_up_channel_name));
        RecyclerView shows = grid(live, R.id.recycler_catch_up_channels);
        assertTrue(AppStart.waitUntil(() -> shows.getAdapter() != null && shows.findViewHolderForAdapterPosition(0) != null, 5000));
        // Newest first: the show on now; the one before only while it began today.
        assertEquals("Desert Chase", ((TextView) shows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_show_title)).getText().toString());
        // Tapping the current show starts VideoPlayerActivity with a timeshift URL instead of
        // playing it inside the full-screen view.
        shows.findViewHolderForAdapterPosition(0).itemView.performClick();

        Activity player = AppStart.follow(live, 1000);
        assertTrue(player instanceof VideoPlayerActivity);
        // The show's start is the current hour in UTC written as yyyy-MM-dd:HH-mm; for example, a
        // run at 14:37 UTC puts 14-00 in the time part of the URL, followed by duration=90.
        Instant start = Instant.now().truncatedTo(ChronoUnit.HOURS);
        String url = live.connectionInfoModel.getDomain_url() + "/streaming/timeshift.php?username=demo&password=demo123&stream=2402&start="
                + DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneOffset.UTC).format(start) + "&duration=90";
        assertEquals(url, ((PlayerModel) player.getIntent().getSerializableExtra("player_model")).getMedia_url());
        // A real HTTP GET through OkHttp checks that the stub server answers this exact timeshift
        // URL with status 200, not just that the URL string matches.
        assertEquals(200, new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().code());
    }

    @Test
    public void catchUpOfAChannelWithoutArchiveSaysNoShows() throws Exception {
        // Row 0 of 24/7 Movies is used here because its channel has no archived shows.
        LiveTVActivity247 live = fullScreen("24/7 Movies", 0);
        key(live, KeyEvent.KEYCODE_MEDIA_REWIND);

        assertTrue(AppStart.waitUntil(() -> find(live, R.id.live_catch_up_no_channel).getVisibility() == View.VISIBLE, 5000));
        assertEquals("No Shows Found.", text(live, R.id.live_catch_up_no_channel));
        assertEquals(View.GONE, find(live, R.id.recycler_catch_up_channels).getVisibility());
        // Back closes only the catch-up panel.
        live.onBackPressed();
        assertEquals(View.GONE, find(live, R.id.ll_catch_up).getVisibility());
    }

    @Test
    public void digitsPlayTheChannelOfThatNumberAndAnUnknownNumberSaysNotFound() throws Exception {
        LiveTVActivity247 live = fullScreen("24/7 Movies", 0);
        // A digit key opens the number overlay and shows what has been typed so far; once the
        // overlay goes, the channel with that number plays.
        key(live, KeyEvent.KEYCODE_5);

        assertEquals(View.VISIBLE, find(live, R.id.rl_channel_by_number).getVisibility());
        assertEquals("5", text(live, R.id.tv_channel_by_number));
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.rl_channel_by_number).getVisibility() == View.GONE, 5000));
        // Channel 5 lies in 24/7 Series, so jumping to it also moves the shown category from 24/7
        // Movies to 24/7 Series.
        assertEquals(live(live, "2502"), playing(live));
        assertTrue(AppStart.waitUntil(() -> "24/7 Series".equals(text(live, R.id.text_channel_category_name)), 5000));
        assertEquals("Detective Stories", text(live, R.id.live_classic_channel_name));

        // Two keys in a row build the two-digit number 98, and because no channel has that number
        // the stream stays on 2502.
        key(live, KeyEvent.KEYCODE_9);
        key(live, KeyEvent.KEYCODE_8);
        assertEquals("98", text(live, R.id.tv_channel_by_number));
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.text_channel_by_number_not_found).getVisibility() == View.VISIBLE, 5000));
        assertEquals(live(live, "2502"), playing(live));
        // The not-found overlay is cleared after 2 seconds of looper time.
        idle(2000);
        assertEquals(View.GONE, find(live, R.id.rl_channel_by_number).getVisibility());
    }

    @Test
    public void favouriteAndLockAreStoredAndALockedCategoryOpensOnlyWithThePin() throws Exception {
        // setPin stores the PIN that enterPin must later match; registering here is what lets
        // onFavourite record the two favourite events.
        setPin();
        EventBus.getDefault().register(this);
        LiveTVActivity247 live = fullScreen("24/7 Movies", 0);
        long uid = live.connectionInfoModel.getUid();
        // The row tapped in the overlay's list is the one the buttons then act on.
        find(live, R.id.open_channel_list).performClick();
        assertTrue(AppStart.waitUntil(() -> grid(live, R.id.recycler_channels).findViewHolderForAdapterPosition(1) != null, 5000));
        grid(live, R.id.recycler_channels).findViewHolderForAdapterPosition(1).itemView.performClick();
        live.onBackPressed();
        find(live, R.id.iv_full_fav).performClick();
        // The first tap stores one favourite and the second removes it; each is awaited through
        // the database before the next step, and the events are then checked in the same order.
        assertTrue(AppStart.waitUntil(() -> AppDatabase.getInstance(live).getChannels(uid, LiveTVActivity.FAVOURITES).size() == 1, 5000));
        assertEquals("Action Movies 24/7", ((LiveChannelModel247) AppDatabase.getInstance(live).getChannels(uid, LiveTVActivity.FAVOURITES).get(0)).getName());
        find(live, R.id.iv_full_fav).performClick();
        assertTrue(AppStart.waitUntil(() -> AppDatabase.getInstance(live).getChannels(uid, LiveTVActivity.FAVOURITES).isEmpty(), 5000));
        assertEquals(2, events.size());
        assertTrue(events.get(0).favourite);
        assertFalse(events.get(1).favourite);

        // Locking affects the whole category: the first 24/7 category and every channel stored in
        // 24/7 Movies get the parental-control flag.
        find(live, R.id.iv_full_lock).performClick();
        assertTrue(AppStart.waitUntil(() -> AppDatabase.getInstance(live).get247Categories(uid).get(0).isParental_control(), 5000));
        for (BaseModel row : AppDatabase.getInstance(live).getChannels(uid, "24/7 Movies")) {
            assertTrue(((LiveChannelModel247) row).isParental_control());
        }

        find(live, R.id.iv_right_category).performClick();
        assertTrue(AppStart.waitUntil(() -> "24/7 Series".equals(text(live, R.id.text_channel_category_name)), 5000));
        // Moving from 24/7 Series to the next category, 24/7 Late Night, opens the PIN dialog
        // instead of switching.
        find(live, R.id.iv_right_category).performClick();
        enterPin("0000");
        // A wrong PIN keeps the dialog open, shows the Wrong PIN toast and leaves the category on
        // 24/7 Series; only "1234" opens 24/7 Late Night with its single channel.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertEquals("24/7 Series", text(live, R.id.text_channel_category_name));
        enterPin("1234");
        assertTrue(AppStart.waitUntil(() -> "24/7 Late Night".equals(text(live, R.id.text_channel_category_name))
                && grid(live, R.id.recycler_channels).getAdapter().getItemCount() == 1, 5000));
    }

    @Test
    public void reportMailsTheChannelAndRecordingIsOffWithoutTheConfigFlag() throws Exception {
        LiveTVActivity247 live = fullScreen("24/7 Movies", 1);
        // Without the config flag, recording only shows a toast.
        find(live, R.id.iv_full_recording).performClick();
        assertEquals("Oops!! This feature is currently unavailable.", ShadowToast.getTextOfLatestToast());

        // Confirming the report dialog makes the app send a mail to the stub server, which the
        // test polls for up to 10 seconds.
        find(live, R.id.iv_full_report).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppStart.waitUntil(() -> !route.server.mails().isEmpty(), 10000));
        assertTrue(route.server.mails().get(0).data.contains("channel Action Movies 24/7 (2402)"));
    }

    @Test
    public void switchingPlayerRestartsFullScreenOnTheSameChannelWithTheOtherEngine() throws Exception {
        // Row 0 of 24/7 Series, stream 2501, starts on the engine whose extra options button is
        // hidden.
        LiveTVActivity247 live = fullScreen("24/7 Series", 0);
        assertEquals(View.GONE, find(live, R.id.iv_full_exo_options).getVisibility());
        find(live, R.id.iv_switch_player).performClick();

        // Switching engines finishes this activity and starts a new LiveTVActivity247, which must
        // reopen full screen on the same category and stream.
        assertTrue(live.isFinishing());
        LiveTVActivity247 next = (LiveTVActivity247) AppStart.follow(live, 1000);
        assertTrue(AppStart.waitUntil(() -> fragment(next) instanceof LiveFullScreenFragment && fragment(next).getView() != null, 5000));
        assertTrue(next.isExoPlayer());
        assertEquals(View.VISIBLE, find(next, R.id.iv_full_exo_options).getVisibility());
        assertEquals("24/7 Series", next.currentCategory);
        assertEquals(live(next, "2501"), playing(next));
        assertTrue(AppStart.waitUntil(() -> "Sitcom Marathon".equals(text(next, R.id.live_classic_channel_name)), 5000));
    }
}
