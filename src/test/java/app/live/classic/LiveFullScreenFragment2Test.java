/*
 * Drives the live TV screen under Robolectric with the simple full-screen overlay switched on, and
 * checks that the fragment container then holds LiveFullScreenFragment2 and that it handles the
 * info bar, channel list, number entry and catch-up. Each test takes its server and connection
 * from a LiveClassicFragmentTest instance, set up in storeConnection and stopped in stopServer. It
 * then reaches a playing full-screen channel through openSimpleOverlay and acts on it with the
 * key, find, text and idle helpers imported from LiveFullScreenFragmentTest. The stream helper
 * builds the URL expected of a playing channel, and the assertions compare it with the player's
 * URI.
 */
package app.live.classic;

import static app.live.classic.LiveFullScreenFragmentTest.find;
import static app.live.classic.LiveFullScreenFragmentTest.grid;
import static app.live.classic.LiveFullScreenFragmentTest.idle;
import static app.live.classic.LiveFullScreenFragmentTest.key;
import static app.live.classic.LiveFullScreenFragmentTest.overlay;
import static app.live.classic.LiveFullScreenFragmentTest.playing;
import static app.live.classic.LiveFullScreenFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.activities.LiveTVActivity;
import com.purple.iptv.player.activities.VideoPlayerActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.PlayerModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import stubs.start.AppStart;

/**
 * The qualifier puts every test on a 960 by 540 dp landscape screen, the same one
 * LiveFullScreenFragmentTest uses, so both classes resolve the same layouts and view ids.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveFullScreenFragment2Test {

    /** The live list's own test, whose server and connection this one takes. */
    private final LiveClassicFragmentTest route = new LiveClassicFragmentTest();
    private ConnectionInfoModel connection;

    @Before
    public void storeConnection() throws Exception {
        // route.storeConnection must run first, because route.connection is only filled there.
        route.storeConnection();
        connection = route.connection;
    }

    @After
    public void stopServer() {
        // Stops the server that route started, so no test sees a server left over from another.
        route.stopServer();
    }

    /**
     * The route to the simple overlay: the login's dashboard, Live TV, the category; there the live
     * menu's Settings, whose "Simple full-screen overlay" row is switched on; back on the live screen
     * the row is clicked until it plays, and once more, which switches to full screen.
     */
    static LiveTVActivity openSimpleOverlay(ConnectionInfoModel connection, String category, int row) throws Exception {
        // fetch(connection) is followed for up to 10 s to reach the dashboard, whose "Live TV"
        // entry leads to the category list.
        Activity categories = LiveClassicFragmentTest.choose(AppStart.follow(LiveClassicFragmentTest.fetch(connection), 10000), "Live TV");
        LiveTVActivity live = (LiveTVActivity) LiveClassicFragmentTest.choose(categories, category);
        // The live menu's Settings row can only be opened once the classic fragment has a view.
        assertTrue(AppStart.waitUntil(() -> LiveClassicFragmentTest.fragment(live) != null && LiveClassicFragmentTest.fragment(live).getView() != null, 5000));
        LiveClassicFragmentTest.popupRow(live, R.id.linear_settings);
        ListView settings = AppStart.follow(live, 5000).findViewById(R.id.list);
        // The toggle is taken to be the last settings row; if rows are added after it, the off/on
        // label assertions fail first.
        int toggle = settings.getAdapter().getCount() - 1;
        assertEquals("Simple full-screen overlay: off", settings.getAdapter().getItem(toggle));
        // The click flips the label at once, which is why the next assertion needs no wait.
        settings.performItemClick(null, toggle, toggle);
        assertEquals("Simple full-screen overlay: on", settings.getAdapter().getItem(toggle));
        // Clicking needs a bound view holder for the row, and the playing model shows that the
        // screen has started a channel.
        assertTrue(AppStart.waitUntil(() -> live.currentlyPlayingModel != null
                && LiveClassicFragmentTest.fragment(live).getView() != null
                && LiveClassicFragmentTest.grid(live).findViewHolderForAdapterPosition(row) != null, 5000));
        // Per the method comment, the first click plays the row and a later one switches to full
        // screen, so the loop clicks until isFullScreen turns true.
        while (!live.isFullScreen) {
            LiveClassicFragmentTest.grid(live).findViewHolderForAdapterPosition(row).itemView.performClick();
        }
        // The container must now hold LiveFullScreenFragment2 rather than the classic overlay, and
        // grid here reads the overlay's own recycler_channels list.
        assertTrue(AppStart.waitUntil(() -> live.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LiveFullScreenFragment2
                && overlay(live).getView() != null
                && grid(live).getAdapter() != null, 5000));
        return live;
    }

    /**
     * For example, id 101 gives the domain followed by "/live/demo/demo123/101.ts"; the same user
     * and password appear in the timeshift URL of the catch-up test.
     */
    static String stream(ConnectionInfoModel connection, int id) {
        return connection.getDomain_url() + "/live/demo/demo123/" + id + ".ts";
    }

    @Test
    public void infoBarShowsTheGuideBrowsesAndCenterPlaysTheBrowsedChannel() throws Exception {
        LiveTVActivity live = openSimpleOverlay(connection, "News", 0);
        // Unlike the classic overlay, whose info bar is visible at once, this one starts with the
        // bar hidden until the picture is tapped.
        assertEquals(View.GONE, find(live, R.id.rl_info).getVisibility());
        find(live, R.id.player_view).performClick();

        assertEquals(View.VISIBLE, find(live, R.id.rl_info).getVisibility());
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.ll_epg_details).getVisibility() == View.VISIBLE, 5000));
        assertEquals("City News", text(live, R.id.live_classic_channel_name));
        assertEquals("1", text(live, R.id.live_full_channel_no));
        assertEquals("News at the Hour", text(live, R.id.live_classic_current_epg_name));
        assertEquals("Live news & reports from the city.", text(live, R.id.live_classic_current_epg_description));
        assertEquals("Weather Report", text(live, R.id.live_classic_next_epg_name));
        assertEquals("Evening Bulletin", text(live, R.id.live_classic_sec_next_epg_name));

        // From City News, the first of the three News rows, Up wraps round to Business News;
        // browsing only moves the bar, so stream 101 keeps playing until Center plays 103.
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Business News", text(live, R.id.live_classic_channel_name));
        assertEquals(stream(connection, 101), playing(live));
        key(live, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(stream(connection, 103), playing(live));
        // After 15 s of main-looper time with no input, the bar hides again.
        idle(15000);
        assertEquals(View.GONE, find(live, R.id.rl_info).getVisibility());

        // Cartoon Time has two programmes left: the after-next row keeps nothing of Business News.
        key(live, KeyEvent.KEYCODE_7);
        // Number entry and the guide load finish later, so the test waits up to 10 s for the
        // next-programme row to change.
        assertTrue(AppStart.waitUntil(() -> "Bedtime Stories".equals(text(live, R.id.live_classic_next_epg_name)), 10000));
        assertEquals("", text(live, R.id.live_classic_sec_next_epg_name));
    }

    @Test
    public void channelListPlaysARowAndArrowsChangeCategory() throws Exception {
        LiveTVActivity live = openSimpleOverlay(connection, "News", 0);
        // With nothing browsed, Center in this overlay opens the channel list rather than
        // replaying the current channel.
        key(live, KeyEvent.KEYCODE_DPAD_CENTER);

        assertEquals(View.VISIBLE, find(live, R.id.ll_channel).getVisibility());
        assertEquals("News", text(live, R.id.text_channel_category_name));
        // News holds three channels; row 1 is World News, whose stream id is 102.
        assertEquals(3, grid(live).getAdapter().getItemCount());
        assertTrue(AppStart.waitUntil(() -> grid(live).findViewHolderForAdapterPosition(1) != null, 5000));
        grid(live).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(stream(connection, 102), playing(live));
        // The tapped row is the one the info bar then shows.
        live.onBackPressed();
        // Back closes the list, and a tap on the picture brings up the info bar for the tapped
        // row.
        find(live, R.id.player_view).performClick();
        assertEquals("World News", text(live, R.id.live_classic_channel_name));
        find(live, R.id.open_channel_list).performClick();
        // The list is rebuilt for Sports, so the wait also needs row 2 bound before reading its
        // name, Tennis Live.
        find(live, R.id.iv_right_category).performClick();
        assertTrue(AppStart.waitUntil(() -> "Sports".equals(text(live, R.id.text_channel_category_name))
                && grid(live).findViewHolderForAdapterPosition(2) != null && "Tennis Live".equals(((TextView) grid(live)
                .findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.txt_channel_name)).getText().toString()), 5000));
        // Back only closes the list; the screen stays in full screen.
        live.onBackPressed();
        assertEquals(View.GONE, find(live, R.id.ll_channel).getVisibility());
        assertTrue(live.isFullScreen);
    }

    @Test
    public void digitsPlayTheChannelOfThatNumber() throws Exception {
        LiveTVActivity live = openSimpleOverlay(connection, "News", 0);
        // A single digit shows the number box, which hides after a pause and plays channel number
        // 4, Sports One on stream 201.
        key(live, KeyEvent.KEYCODE_4);

        assertEquals(View.VISIBLE, find(live, R.id.rl_channel_by_number).getVisibility());
        assertEquals("4", text(live, R.id.tv_channel_by_number));
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.rl_channel_by_number).getVisibility() == View.GONE, 5000));
        assertEquals(stream(connection, 201), playing(live));
        assertEquals("Sports One", text(live, R.id.live_classic_channel_name));
        assertEquals(View.VISIBLE, find(live, R.id.rl_info).getVisibility());
        // The list's category follows the channel that was played by number, but the label only
        // updates after the category loads.
        assertTrue(AppStart.waitUntil(() -> "Sports".equals(text(live, R.id.text_channel_category_name)), 5000));
    }

    @Test
    public void catchUpListsArchivedShowsAndPlaysOneInVideoPlayerActivity() throws Exception {
        LiveTVActivity live = openSimpleOverlay(connection, "News", 0);
        // Rewind opens catch-up for the channel that is playing, City News.
        key(live, KeyEvent.KEYCODE_MEDIA_REWIND);

        assertEquals(View.VISIBLE, find(live, R.id.ll_catch_up).getVisibility());
        assertEquals("City News", text(live, R.id.text_catch_up_channel_name));
        RecyclerView shows = find(live, R.id.recycler_catch_up_channels);
        assertTrue(AppStart.waitUntil(() -> shows.getAdapter() != null && shows.findViewHolderForAdapterPosition(0) != null, 5000));
        View first = shows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("News at the Hour", ((TextView) first.findViewById(R.id.txt_show_title)).getText().toString());
        assertEquals("Live news & reports from the city.", ((TextView) first.findViewById(R.id.txt_show_description)).getText().toString());

        first.performClick();
        Activity player = AppStart.follow(live, 1000);
        assertTrue(player instanceof VideoPlayerActivity);
        // start is the current hour in UTC in the form yyyy-MM-dd:HH-mm, so at 14:37 UTC it ends
        // in ":14-00"; the show lasts 60 minutes.
        String start = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneOffset.UTC).format(Instant.now().truncatedTo(ChronoUnit.HOURS));
        String url = connection.getDomain_url() + "/streaming/timeshift.php?username=demo&password=demo123&stream=101&start=" + start + "&duration=60";
        // The same timeshift URL must reach both the intent's PlayerModel and the player's
        // VideoView.
        assertEquals(url, ((PlayerModel) player.getIntent().getSerializableExtra("player_model")).getMedia_url());
        assertEquals(url, shadowOf((android.widget.VideoView) player.findViewById(R.id.video_player)).getVideoURIString());
    }

    @Test
    public void aNumberWithNoChannelSaysNotFoundAndKeepsPlaying() throws Exception {
        LiveTVActivity live = openSimpleOverlay(connection, "News", 0);
        // Two quick digits form 98; with no channel of that number the not-found text shows, 101
        // keeps playing, and the box hides within 2 s.
        key(live, KeyEvent.KEYCODE_9);
        key(live, KeyEvent.KEYCODE_8);

        assertEquals("98", text(live, R.id.tv_channel_by_number));
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.text_channel_by_number_not_found).getVisibility() == View.VISIBLE, 5000));
        assertEquals(stream(connection, 101), playing(live));
        idle(2000);
        assertEquals(View.GONE, find(live, R.id.rl_channel_by_number).getVisibility());
    }

    @Test
    public void aChannelWithoutArchiveShowsNoShows() throws Exception {
        // Row 1 is World News, a channel without archive, so catch-up lists nothing.
        LiveTVActivity live = openSimpleOverlay(connection, "News", 1);
        key(live, KeyEvent.KEYCODE_MEDIA_REWIND);

        assertEquals("World News", text(live, R.id.text_catch_up_channel_name));
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.live_catch_up_no_channel).getVisibility() == View.VISIBLE, 5000));
        assertEquals("No Shows Found.", text(live, R.id.live_catch_up_no_channel));
        assertEquals(View.GONE, find(live, R.id.recycler_catch_up_channels).getVisibility());
    }

    @Test
    public void browsingAfterMovingToASmallerCategoryStartsAtItsTop() throws Exception {
        // Row 2 is Business News. Each wait on the progress bar lets one category load finish
        // before the next arrow press, so two presses step from News through Sports to Kids.
        LiveTVActivity live = openSimpleOverlay(connection, "News", 2);
        key(live, KeyEvent.KEYCODE_DPAD_CENTER);
        find(live, R.id.iv_right_category).performClick();
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.channel_progressBar).getVisibility() == View.GONE, 5000));
        find(live, R.id.iv_right_category).performClick();
        // Kids has two channels, and Business News, the third row of News, is not one of them.
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.channel_progressBar).getVisibility() == View.GONE, 5000));
        assertEquals("Kids", live.currentCategoryName);
        live.onBackPressed();
        // The stale row index 2 lies outside Kids, yet Down must land on a Kids channel, Cartoon
        // Time, rather than keep a News name.
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);

        assertEquals("Cartoon Time", text(live, R.id.live_classic_channel_name));
    }

    @Test
    public void anEmptyCategoryShowsNoChannelsAndBrowsingThereKeepsPlaying() throws Exception {
        LiveTVActivity live = openSimpleOverlay(connection, "News", 0);
        key(live, KeyEvent.KEYCODE_DPAD_CENTER);
        // Left from News reaches Favourites, which is empty in this data.
        find(live, R.id.iv_left_category).performClick();

        assertTrue(AppStart.waitUntil(() -> find(live, R.id.live_classic_no_channel).getVisibility() == View.VISIBLE, 5000));
        assertEquals(LiveTVActivity.FAVOURITES, live.currentCategoryName);
        live.onBackPressed();
        // With no channels to browse, two Downs and a Center leave City News, stream 101, playing.
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        key(live, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(stream(connection, 101), playing(live));
    }
}
