/*
 * Drives the live TV screen under Robolectric in its classic full-screen overlay,
 * LiveFullScreenFragment, against a stub IPTV server, and holds the view, key and clock helpers
 * that LiveFullScreenFragment2Test imports. Setup copies the server and connection from a
 * LiveClassicFragmentTest instance. openFullScreen walks from the dashboard through Live TV and a
 * category to a channel clicked into full screen, after which find, text and grid read views of
 * whatever fragment sits in the container. key sends key-downs straight to the activity, idle
 * moves the paused main looper's clock, and playing reads the player's URI. The events list
 * gathers EventBus posts while a test is registered.
 */
package app.live.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.activities.CategoryListActivity;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.LiveTVActivity;
import com.purple.iptv.player.activities.VideoPlayerActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.LiveChannelModel;
import com.purple.iptv.player.models.PlayerModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import app.event.ChannelFavouriteEvent;
import app.event.FavouritesChangedEvent;
import stubs.server.IptvServer;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveFullScreenFragmentTest {

    /** The live list's own test, whose server and connection this one takes. */
    private final LiveClassicFragmentTest route = new LiveClassicFragmentTest();
    /**
     * Kept so the report test can read the mails the stub server received.
     */
    private IptvServer server;
    private ConnectionInfoModel connection;

    @Before
    public void storeConnection() throws Exception {
        // Must run before the two copies below, which are only filled by it.
        route.storeConnection();
        server = route.server;
        connection = route.connection;
    }

    @After
    public void stopServer() {
        route.stopServer();
    }

    /**
     * The route to live TV: the login's dashboard, Live TV, the category; there the row
     * is clicked until it plays, and once more, which switches to full screen.
     */
    static LiveTVActivity openFullScreen(ConnectionInfoModel connection, String category, int row) throws Exception {
        // The login is followed for up to 10 s and must end on the dashboard.
        Activity dashboard = AppStart.follow(LiveClassicFragmentTest.fetch(connection), 10000);
        assertTrue(dashboard instanceof DashBoardActivity);
        return openFullScreen(dashboard, category, row);
    }

    /** From the dashboard: Live TV, the category, then a click on the row until it fills the screen. */
    public static LiveTVActivity openFullScreen(Activity dashboard, String category, int row) throws Exception {
        Activity categories = LiveClassicFragmentTest.choose(dashboard, "Live TV");
        assertTrue(categories instanceof CategoryListActivity);
        LiveTVActivity live = (LiveTVActivity) LiveClassicFragmentTest.choose(categories, category);
        // The row's view holder must be bound before it can be clicked, and a playing model shows
        // that a channel has started.
        assertTrue(AppStart.waitUntil(() -> live.currentlyPlayingModel != null
                && LiveClassicFragmentTest.fragment(live).getView() != null
                && LiveClassicFragmentTest.grid(live).findViewHolderForAdapterPosition(row) != null, 5000));
        // The first click plays the row and a later one switches to full screen, so clicks repeat
        // until isFullScreen is true.
        while (!live.isFullScreen) {
            LiveClassicFragmentTest.grid(live).findViewHolderForAdapterPosition(row).itemView.performClick();
        }
        assertTrue(AppStart.waitUntil(() -> live.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LiveFullScreenFragment
                && overlay(live).getView() != null
                && grid(live).getAdapter() != null, 5000));
        return live;
    }

    /**
     * Returns whichever fragment the container holds, so the helpers serve both overlay classes;
     * before openFullScreen's wait its view may be null.
     */
    static Fragment overlay(LiveTVActivity live) {
        return live.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The result type is inferred at the call site, so a wrong target type fails with a
     * ClassCastException there.
     */
    public static <T extends View> T find(LiveTVActivity live, int id) {
        return overlay(live).getView().findViewById(id);
    }

    /**
     * The id must name a TextView.
     */
    static String text(LiveTVActivity live, int id) {
        return ((TextView) find(live, id)).getText().toString();
    }

    static RecyclerView grid(LiveTVActivity live) {
        return find(live, R.id.recycler_channels);
    }

    /**
     * Calls onKeyDown directly instead of dispatching the event, so only the activity's handler
     * sees it and no key-up follows.
     */
    static void key(LiveTVActivity live, int keyCode) {
        live.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void catchUpListsTodaysArchivedShowsAndPlaysOneByItsTimeshiftUrl() throws Exception {
        LiveTVActivity live = openFullScreen(connection, "News", 0);
        key(live, KeyEvent.KEYCODE_MEDIA_REWIND);

        assertEquals("City News", text(live, R.id.text_catch_up_channel_name));
        RecyclerView shows = find(live, R.id.recycler_catch_up_channels);
        assertTrue(AppStart.waitUntil(() -> shows.getAdapter() != null && shows.findViewHolderForAdapterPosition(0) != null, 5000));
        // Catch-up shows start on the hour, so the expected start is the current instant cut down
        // to the hour.
        Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
        // Newest first: the show on now, then the hour before when that was still today.
        assertEquals("News at the Hour", ((TextView) shows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_show_title)).getText().toString());
        assertEquals("Live news & reports from the city.", ((TextView) shows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_show_description)).getText().toString());
        // today uses the default time zone, and the list keeps only shows of that day. At 00:30
        // local time the previous hour falls on the day before, so one show is expected instead of
        // two.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        boolean hourBeforeIsToday = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(hour.minus(1, ChronoUnit.HOURS).toEpochMilli())).equals(today);
        assertEquals(hourBeforeIsToday ? 2 : 1, shows.getAdapter().getItemCount());

        shows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity player = AppStart.follow(live, 1000);
        assertTrue(player instanceof VideoPlayerActivity);
        // Formatted in UTC, while the day check above uses local time.
        String start = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneOffset.UTC).format(hour);
        String url = connection.getDomain_url() + "/streaming/timeshift.php?username=demo&password=demo123&stream=101&start=" + start + "&duration=60";
        assertEquals(url, ((PlayerModel) player.getIntent().getSerializableExtra("player_model")).getMedia_url());
        assertEquals(url, shadowOf((android.widget.VideoView) player.findViewById(R.id.video_player)).getVideoURIString());
        assertEquals("News at the Hour", ((TextView) player.findViewById(R.id.txt_media_name)).getText().toString());
        // A real HTTP GET to the stub server must answer 200 for the timeshift URL.
        assertEquals(200, new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().code());
    }

    static void idle(long millis) {
        // Robolectric's paused looper runs only what falls due within this span of its clock,
        // which is how the tests time delayed hides and plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String playing(LiveTVActivity live) {
        // The URI set on the activity's main VideoView is the stream it plays.
        return shadowOf(live.mainPlayerView).getVideoURIString();
    }

    static void setPin(String pin) {
        // commit writes the PIN before returning, so the screen opened afterwards reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("parental_control_password", pin).commit();
    }

    @Test
    public void infoBarShowsNowNextAndAfterNextThenHidesAfter15Seconds() throws Exception {
        LiveTVActivity live = openFullScreen(connection, "News", 0);

        // In this overlay the info bar is visible as soon as full screen opens.
        assertEquals(View.VISIBLE, find(live, R.id.rl_info).getVisibility());
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.ll_epg_details).getVisibility() == View.VISIBLE, 5000));
        assertEquals("City News", text(live, R.id.live_classic_channel_name));
        assertEquals("1", text(live, R.id.live_full_channel_no));
        assertEquals("News at the Hour", text(live, R.id.live_classic_current_epg_name));
        assertEquals("Live news & reports from the city.", text(live, R.id.live_classic_current_epg_description));
        assertEquals("Weather Report", text(live, R.id.live_classic_next_epg_name));
        assertEquals("Evening Bulletin", text(live, R.id.live_classic_sec_next_epg_name));
        // The speed text is only filled once the player has run for a while, and it begins with a
        // down arrow.
        assertTrue(AppStart.waitUntil(() -> text(live, R.id.text_downloadspeed).startsWith("\u2193"), 5000));
        // Hidden and shown again by taps on the picture: 15 s of the main looper's clock later it hides.
        find(live, R.id.player_view).performClick();
        find(live, R.id.player_view).performClick();
        // The second tap shows the bar and starts its 15 s timer: at 14 s it is still visible, and
        // 1 s later it hides.
        idle(14000);
        assertEquals(View.VISIBLE, find(live, R.id.rl_info).getVisibility());
        idle(1000);
        assertEquals(View.GONE, find(live, R.id.rl_info).getVisibility());

        // Cartoon Time has two programmes left: the after-next row keeps nothing of City News.
        key(live, KeyEvent.KEYCODE_7);
        assertTrue(AppStart.waitUntil(() -> "Bedtime Stories".equals(text(live, R.id.live_classic_next_epg_name)), 10000));
        assertEquals("", text(live, R.id.live_classic_sec_next_epg_name));
    }

    @Test
    public void channelListOpensAndArrowsChangeCategory() throws Exception {
        LiveTVActivity live = openFullScreen(connection, "News", 0);
        find(live, R.id.open_channel_list).performClick();

        assertEquals(View.VISIBLE, find(live, R.id.ll_channel).getVisibility());
        assertEquals("News", text(live, R.id.text_channel_category_name));
        assertEquals(3, grid(live).getAdapter().getItemCount());
        // Right moves from News to Sports; two Lefts then pass back through News to Favourites,
        // which is empty.
        find(live, R.id.iv_right_category).performClick();
        assertTrue(AppStart.waitUntil(() -> "Sports".equals(text(live, R.id.text_channel_category_name)), 5000));
        assertEquals("Sports", live.currentCategoryName);
        find(live, R.id.iv_left_category).performClick();
        find(live, R.id.iv_left_category).performClick();
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.live_classic_no_channel).getVisibility() == View.VISIBLE, 5000));
        assertEquals(LiveTVActivity.FAVOURITES, live.currentCategoryName);
        // Back closes only the channel list.
        live.onBackPressed();
        assertEquals(View.GONE, find(live, R.id.ll_channel).getVisibility());
    }

    @Test
    public void downBrowsesAndPlaysTwoSecondsLater() throws Exception {
        LiveTVActivity live = openFullScreen(connection, "News", 0);
        // Two Downs from City News browse to World News and then Business News, and the bar
        // follows at once while 101 keeps playing.
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);

        assertEquals("Business News", text(live, R.id.live_classic_channel_name));
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/101.ts", playing(live));
        idle(1900);
        // Up at 1.9 s browses to World News and restarts the 2 s delay, so at 3.8 s stream 101
        // still plays, and 0.2 s later (2.1 s after the Up) stream 102 does.
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        idle(1900);
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/101.ts", playing(live));
        idle(200);
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/102.ts", playing(live));
        // From World News, Up goes to City News and a second Up wraps to Business News.
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Business News", text(live, R.id.live_classic_channel_name));
    }

    @Test
    public void digitsPlayTheChannelOfThatNumberAndAnUnknownNumberSaysNotFound() throws Exception {
        LiveTVActivity live = openFullScreen(connection, "News", 0);
        key(live, KeyEvent.KEYCODE_4);

        assertEquals(View.VISIBLE, find(live, R.id.rl_channel_by_number).getVisibility());
        assertEquals("4", text(live, R.id.tv_channel_by_number));
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.rl_channel_by_number).getVisibility() == View.GONE, 5000));
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/201.ts", playing(live));
        assertTrue(AppStart.waitUntil(() -> "Sports".equals(text(live, R.id.text_channel_category_name)), 5000));
        assertEquals("Sports One", text(live, R.id.live_classic_channel_name));

        // A number with no channel shows the not-found text but keeps Sports One, stream 201,
        // playing.
        key(live, KeyEvent.KEYCODE_9);
        key(live, KeyEvent.KEYCODE_8);
        assertEquals("98", text(live, R.id.tv_channel_by_number));
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.text_channel_by_number_not_found).getVisibility() == View.VISIBLE, 5000));
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/201.ts", playing(live));
        idle(2000);
        assertEquals(View.GONE, find(live, R.id.rl_channel_by_number).getVisibility());
    }

    @Test
    public void favouriteAndLockThenTheLockedFavouriteAsksForThePin() throws Exception {
        // The PIN is stored before the screen opens, and the test registers so its subscribers
        // record the favourite events.
        setPin("1234");
        EventBus.getDefault().register(this);
        LiveTVActivity live = openFullScreen(connection, "News", 0);
        // The row tapped in the overlay's list is the one the buttons then act on.
        find(live, R.id.open_channel_list).performClick();
        assertTrue(AppStart.waitUntil(() -> grid(live).findViewHolderForAdapterPosition(1) != null, 5000));
        grid(live).findViewHolderForAdapterPosition(1).itemView.performClick();
        live.onBackPressed();
        find(live, R.id.iv_full_fav).performClick();
        find(live, R.id.iv_full_lock).performClick();

        // The heart posts a ChannelFavouriteEvent marked favourite and then a
        // FavouritesChangedEvent; the lock marks the first live category, News, as parental.
        assertEquals(2, events.size());
        assertTrue(((ChannelFavouriteEvent) events.get(0)).favourite);
        assertTrue(events.get(1) instanceof FavouritesChangedEvent);
        assertTrue(AppStart.waitUntil(() -> AppDatabase.getInstance(live).getLiveCategories(connection.getUid()).get(0).isParental_control(), 5000));
        assertEquals("World News", ((LiveChannelModel) AppDatabase.getInstance(live).getChannelsByCategory(connection.getUid(), LiveTVActivity.FAVOURITES).get(0)).getName());
        // Up from World News browses to City News, which plays after the 2 s delay.
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        idle(2000);
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/101.ts", playing(live));

        // Left from News reaches Favourites, whose only row is World News; tapping it asks for the
        // PIN because News is now locked.
        find(live, R.id.iv_left_category).performClick();
        assertTrue(AppStart.waitUntil(() -> LiveTVActivity.FAVOURITES.equals(text(live, R.id.text_channel_category_name)), 5000));
        find(live, R.id.open_channel_list).performClick();
        assertTrue(AppStart.waitUntil(() -> grid(live).findViewHolderForAdapterPosition(0) != null, 5000));
        grid(live).findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((ViewGroup) pin.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // A wrong PIN keeps the dialog open, shows a toast and leaves stream 101 playing, while
        // the stored PIN plays 102.
        input.setText("0000");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(pin.isShowing());
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/101.ts", playing(live));
        input.setText("1234");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/102.ts", playing(live));
        // The live screen's categories know of the lock: the arrow into News asks for the PIN.
        find(live, R.id.iv_left_category).performClick();
        find(live, R.id.iv_right_category).performClick();
        // The dialog must be a new one, not the PIN dialog already answered.
        assertTrue(ShadowDialog.getLatestDialog() != pin && ShadowDialog.getLatestDialog().isShowing());
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void liftingALockAsksForThePin() throws Exception {
        setPin("1234");
        LiveTVActivity live = openFullScreen(connection, "News", 0);
        // Setting the lock asks for nothing; lifting it with the second click brings up the PIN
        // dialog.
        find(live, R.id.iv_full_lock).performClick();
        assertTrue(AppStart.waitUntil(() -> AppDatabase.getInstance(live).getLiveCategories(connection.getUid()).get(0).isParental_control(), 5000));

        find(live, R.id.iv_full_lock).performClick();
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(pin != null && pin.isShowing());
        EditText input = (EditText) ((ViewGroup) pin.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        input.setText("1234");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppStart.waitUntil(() -> !AppDatabase.getInstance(live).getLiveCategories(connection.getUid()).get(0).isParental_control(), 5000));
    }

    @Test
    public void aRowTappedWhileTheNextCategoryLoadsPlaysThatRow() throws Exception {
        LiveTVActivity live = openFullScreen(connection, "News", 0);
        find(live, R.id.open_channel_list).performClick();
        assertTrue(AppStart.waitUntil(() -> grid(live).findViewHolderForAdapterPosition(1) != null, 5000));
        // Right starts loading Sports while the News rows stay on screen; the tap on row 1 must
        // play World News, stream 102, and not the Sports row at that position.
        find(live, R.id.iv_right_category).performClick();
        // Sports has been read, and the News rows are still on screen: World News is tapped.
        LiveClassicFragmentTest.workerDone();
        grid(live).findViewHolderForAdapterPosition(1).itemView.performClick();

        assertEquals(connection.getDomain_url() + "/live/demo/demo123/102.ts", playing(live));
    }

    @Test
    public void browsingAfterMovingToASmallerCategoryStartsAtItsTop() throws Exception {
        // Row 2 is Business News; each progress-bar wait lets one category load finish before the
        // next arrow press, ending in Kids.
        LiveTVActivity live = openFullScreen(connection, "News", 2);
        find(live, R.id.iv_right_category).performClick();
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.channel_progressBar).getVisibility() == View.GONE, 5000));
        find(live, R.id.iv_right_category).performClick();
        // Kids has two channels, and Business News, the third row of News, is not one of them.
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.channel_progressBar).getVisibility() == View.GONE, 5000));
        assertEquals("Kids", live.currentCategoryName);
        // The stale row 2 is out of range in Kids, and Down gives Kids Learning.
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);

        assertEquals("Kids Learning", text(live, R.id.live_classic_channel_name));
    }

    /**
     * Filled by the two subscribers below only while a test has registered this instance with
     * EventBus.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onFavourite(ChannelFavouriteEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onFavouritesChanged(FavouritesChangedEvent event) {
        events.add(event);
    }

    @Test
    public void switchingPlayerRestartsFullScreenOnTheSameChannelWithTheOtherEngine() throws Exception {
        // Row 2 of Sports is Tennis Live, and the ExoPlayer options button is hidden on the
        // default engine.
        LiveTVActivity live = openFullScreen(connection, "Sports", 2);
        assertEquals(View.GONE, find(live, R.id.iv_full_exo_options).getVisibility());
        find(live, R.id.iv_switch_player).performClick();

        // Switching finishes this activity and starts a new LiveTVActivity, which must reopen full
        // screen with ExoPlayer on the same category and channel.
        assertTrue(live.isFinishing());
        LiveTVActivity next = (LiveTVActivity) AppStart.follow(live, 1000);
        assertTrue(AppStart.waitUntil(() -> next.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LiveFullScreenFragment
                && overlay(next).getView() != null, 5000));
        assertTrue(next.isFullScreen);
        assertTrue(next.isExoPlayer());
        assertEquals(View.VISIBLE, find(next, R.id.iv_full_exo_options).getVisibility());
        assertEquals("Sports", next.currentCategoryName);
        assertTrue(AppStart.waitUntil(() -> "Tennis Live".equals(text(next, R.id.live_classic_channel_name)), 5000));
    }

    @Test
    public void reportMailsTheChannelAndRecordingIsOffWithoutTheConfigFlag() throws Exception {
        LiveTVActivity live = openFullScreen(connection, "News", 0);
        // Recording gives the unavailable toast instead of starting.
        find(live, R.id.iv_full_recording).performClick();
        assertEquals("Oops!! This feature is currently unavailable.", ShadowToast.getTextOfLatestToast());

        find(live, R.id.iv_full_report).performClick();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the report dialog makes the stub server receive a mail, read within 10 s,
        // that names the channel and its stream id, City News (101).
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppStart.waitUntil(() -> !server.mails().isEmpty(), 10000));
        assertTrue(server.mails().get(0).data.contains("channel City News (101)"));
    }

    @Test
    public void catchUpOfAChannelWithoutArchiveSaysNoShows() throws Exception {
        // Row 1 is World News, a channel without archive.
        LiveTVActivity live = openFullScreen(connection, "News", 1);
        key(live, KeyEvent.KEYCODE_MEDIA_REWIND);

        assertEquals("World News", text(live, R.id.text_catch_up_channel_name));
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.live_catch_up_no_channel).getVisibility() == View.VISIBLE, 5000));
        assertEquals("No Shows Found.", text(live, R.id.live_catch_up_no_channel));
        assertEquals(View.GONE, find(live, R.id.recycler_catch_up_channels).getVisibility());
        // Back closes the catch-up panel.
        live.onBackPressed();
        assertEquals(View.GONE, find(live, R.id.ll_catch_up).getVisibility());
    }
}
