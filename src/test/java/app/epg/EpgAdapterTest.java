/*
 * Runs Robolectric tests on the TV Guide screen, driving it as a user would. Before each test a
 * server is started, and after it the server is stopped. Each test opens the dashboard, picks TV
 * Guide and a category, and then checks the rows, blocks, widths and titles in the grid. Touches
 * go through dispatchTouchEvent, and timing checks use minute(), because the programmes are
 * counted from the start of the current UTC hour.
 */
package app.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.activities.CategoryListActivity;
import com.purple.iptv.player.activities.LiveTVActivity;
import com.purple.iptv.player.models.LiveChannelModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.live.classic.ExternalPlayerFragmentTest;
import app.live.classic.LiveClassicFragmentTest;
import app.live.classic.LiveFullScreenFragmentTest;
import stubs.server.IptvServer;
import stubs.start.AppStart;

/**
 * A fixed landscape screen of 960 x 540 dp gives the grid a known width for the width checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class EpgAdapterTest {

    private static final long HOUR = 3600000L;

    private IptvServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server, so a test that changes data or restarts the server does not
        // affect the others.
        server = AppStart.startServer(0);
    }

    @After
    public void stopServer() {
        LiveClassicFragmentTest.stop(server);
    }

    /** Clicks the row of a list screen that shows the text. */
    private static void click(Activity screen, String text) throws Exception {
        ListView list = screen.findViewById(R.id.list);
        // Waits up to 5 s for rows to appear; an empty list fails the test here.
        assertTrue(AppStart.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares the adapter item itself, not the text shown in its view, with the wanted
            // text.
            if (text.equals(list.getAdapter().getItem(i))) {
                // Builds the row's view from the adapter and clicks it, so the row does not have
                // to be laid out on screen.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Dashboard, TV Guide, then the category, as a user picks them. */
    private CategoryListActivity guide(String category) throws Exception {
        Activity dashboard = ExternalPlayerFragmentTest.dashboard();
        click(dashboard, "TV Guide");
        // follow waits up to 5 s for the activity started from the dashboard.
        CategoryListActivity guide = (CategoryListActivity) AppStart.follow(dashboard, 5000);
        assertEquals("TV Guide", ((TextView) guide.findViewById(R.id.txt_title)).getText().toString());
        click(guide, category);
        // Returns even if the wait times out; the assertions that follow then report the problem.
        AppStart.waitUntil(() -> grid(guide).getAdapter() != null && grid(guide).getChildCount() > 0, 5000);
        return guide;
    }

    private static RecyclerView grid(Activity guide) {
        return guide.findViewById(R.id.recycler_epg);
    }

    private static View row(Activity guide, int position) {
        // Works only for rows that are laid out; for any other position the holder is null.
        return grid(guide).findViewHolderForAdapterPosition(position).itemView;
    }

    private static ViewGroup blocks(Activity guide, int position) {
        return row(guide, position).findViewById(R.id.horizontal_relative_view);
    }

    private static List<String> titles(Activity guide, int position) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < blocks(guide, position).getChildCount(); i++) {
            titles.add(((TextView) blocks(guide, position).getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return titles;
    }

    private static View block(Activity guide, int position, String title) {
        int i = titles(guide, position).indexOf(title);
        // The failure message lists the titles that were found, to show what the row held.
        assertTrue(title + " not in " + titles(guide, position), i >= 0);
        return blocks(guide, position).getChildAt(i);
    }

    /** A finger put on the view and moved sideways by dx pixels: a tap when dx is 0, else a fling. */
    private static void touch(View view, float dx) throws Exception {
        long down = SystemClock.uptimeMillis();
        // Presses at the horizontal centre, 10 px from the top of the view.
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        if (dx != 0) {
            // A move halfway, then release at the full distance after 40 ms; for 300 px this is a
            // fast movement, which the guide takes as a fling.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x + dx / 2, 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x + dx, 10, 0));
        // A condition that never holds, used as a 50 ms pause so queued work on the main thread
        // can run.
        AppStart.waitUntil(() -> false, 50);
    }

    /** Minutes of now past the start of the current UTC hour, which the stand-in guide counts from. */
    private static long minute() {
        // Epoch milliseconds line up with UTC hours: at 10:47:30 UTC the remainder is 2850000 ms,
        // which gives 47.
        return System.currentTimeMillis() % HOUR / 60000;
    }

    @Test
    public void guideShowsChannelRowsWithProgrammesLinedUpAndGapsFilled() throws Exception {
        CategoryListActivity guide = guide("News");

        // The News category holds three channels.
        assertEquals(3, grid(guide).getAdapter().getItemCount());
        assertEquals("City News", ((TextView) row(guide, 0).findViewById(R.id.text_channel_name)).getText().toString());
        assertNotNull(((ImageView) row(guide, 0).findViewById(R.id.epg_channel_icon)).getDrawable());
        // With no favourite, lock or recording set, all three markers stay hidden.
        assertEquals(View.GONE, row(guide, 0).findViewById(R.id.epg_img_fav).getVisibility());
        assertEquals(View.GONE, row(guide, 0).findViewById(R.id.epg_img_lock).getVisibility());
        assertEquals(View.GONE, row(guide, 0).findViewById(R.id.epg_img_rec).getVisibility());
        // The programmes starting on the hour and an hour later start at the same place in every row.
        String[][] onTheHour = {{"News at the Hour", "World Today", "Business Live"}, {"Weather Report", "Global Debate", "Stock Ticker"}};
        for (String[] titles : onTheHour) {
            // Lines up across rows the programmes that start at the same time.
            int left = block(guide, 0, titles[0]).getLeft();
            assertEquals(left, block(guide, 1, titles[1]).getLeft());
            assertEquals(left, block(guide, 2, titles[2]).getLeft());
        }
        // Used here as the pixel width of one hour of timeline.
        int hour = EpgAdapter.getTimelineWidth(guide);
        // Checks a half-hour programme at half the hour width, with 1 px of rounding allowed.
        assertEquals(hour / 2, block(guide, 0, "Weather Report").getWidth(), 1);
        // The guide has the width the timeline assumes: the channel column and the 2.5 hours.
        assertTrue(grid(guide).getWidth() >= (int) guide.getResources().getDimension(R.dimen.epg_grid_channel_layout_width) + 5 * hour / 2);

        // Kids: the time no programme covers, between two programmes and after the last, is a placeholder.
        click(guide, "Kids");
        assertTrue(AppStart.waitUntil(() -> "Cartoon Time".equals(((TextView) row(guide, 0).findViewById(R.id.text_channel_name)).getText().toString()), 5000));
        List<String> titles = titles(guide, 0);
        assertEquals(List.of("Animal Friends", "No programme", "Bedtime Stories", "No programme"), titles.subList(titles.size() - 4, titles.size()));
        // The gap between Animal Friends and Bedtime Stories spans a quarter of an hour.
        assertEquals(hour / 4, blocks(guide, 0).getChildAt(titles.size() - 3).getWidth(), 1);
    }

    @Test
    public void tapOnARunningProgrammeOpensItsChannelInFullScreen() throws Exception {
        CategoryListActivity guide = guide("News");
        // dx 0 makes this a tap on a programme that is running now, in row 1 of News.
        touch(block(guide, 1, "World Today"), 0);

        LiveTVActivity live = (LiveTVActivity) AppStart.follow(guide, 5000);
        assertTrue(AppStart.waitUntil(() -> live.isFullScreen, 5000));
        assertTrue(live.isFromEpg);
        assertEquals("102", ((LiveChannelModel) live.currentlyPlayingModel).getStream_id());
        assertEquals("News", live.currentCategoryName);
        assertTrue(AppStart.waitUntil(() -> shadowOf(live.mainPlayerView).getVideoURIString() != null, 5000));
        // The played address has the live form, with user, password and stream id 102.
        assertTrue(shadowOf(live.mainPlayerView).getVideoURIString().endsWith("/live/demo/demo123/102.ts"));
    }

    @Test
    public void swipeMovesTheWindowByAnHourAndATapOnAnEndedProgrammeOpensCatchUp() throws Exception {
        CategoryListActivity guide = guide("News");
        // The first block depends on the time: before half past the hour, the window starts with
        // the programme before the hour.
        String first = minute() < 30 ? "Morning Headlines" : "News at the Hour";
        assertEquals(first, titles(guide, 0).get(0));

        // A left fling moves the window one hour later.
        touch(blocks(guide, 0).getChildAt(0), -300);
        AppStart.waitUntil(() -> false, 100);
        assertEquals(minute() < 30 ? "News at the Hour" : "Weather Report", titles(guide, 0).get(0));
        // Two right flings move it two hours back, one hour before where it started.
        touch(blocks(guide, 0).getChildAt(0), 300);
        touch(blocks(guide, 0).getChildAt(0), 300);
        AppStart.waitUntil(() -> false, 100);
        // Before half past, the earlier window starts with time that no programme covers, so a
        // placeholder comes first.
        assertEquals(minute() < 30 ? "No programme" : "Morning Headlines", titles(guide, 0).get(0));

        // Morning Headlines has ended by now, so tapping it opens the channel with the catch-up
        // panel showing instead of live playback.
        touch(block(guide, 0, "Morning Headlines"), 0);
        LiveTVActivity live = (LiveTVActivity) AppStart.follow(guide, 5000);
        assertTrue(AppStart.waitUntil(() -> live.isFullScreen && live.findViewById(R.id.ll_catch_up) != null
                && live.findViewById(R.id.ll_catch_up).getVisibility() == View.VISIBLE, 5000));
        assertEquals("101", ((LiveChannelModel) live.currentlyPlayingModel).getStream_id());
    }

    @Test
    public void channelWithoutProgrammesShowsOnePlaceholderOverTheWindow() throws Exception {
        CategoryListActivity guide = guide("Kids");

        assertEquals("Kids Learning", ((TextView) row(guide, 1).findViewById(R.id.text_channel_name)).getText().toString());
        assertEquals(List.of("No programme"), titles(guide, 1));
        // One placeholder spans the whole 2.5-hour window, with 1 px of rounding allowed.
        assertEquals(EpgAdapter.getTimelineWidth(guide) * 5 / 2, blocks(guide, 1).getChildAt(0).getWidth(), 1);
    }

    @Test
    public void emptyCategoryShowsMessageAndNoRows() throws Exception {
        // The favourites category is empty in fresh data, so the guide shows a message and no
        // rows.
        CategoryListActivity guide = guide("FAVOURITES");

        TextView message = guide.findViewById(R.id.txt_message);
        assertTrue(AppStart.waitUntil(() -> message.getVisibility() == View.VISIBLE, 5000));
        assertEquals("No channels in this category", message.getText().toString());
        assertEquals(0, grid(guide).getAdapter().getItemCount());
    }

    @Test
    public void favouriteAndRecordedChannelsShowTheirMarkers() throws Exception {
        server.stop();
        // Restarts the server with a config in which "recording": "true" is placed just before the
        // recent_play key, which turns recording on.
        server = AppStart.startServer(0, AppStart.dataWith(config -> config.replace("\"recent_play\"", "\"recording\": \"true\", \"recent_play\"")));
        Activity dashboard = ExternalPlayerFragmentTest.dashboard();
        LiveTVActivity live = LiveFullScreenFragmentTest.openFullScreen(dashboard, "News", 0);
        // Marks the first News channel as a favourite and starts a recording from full screen,
        // waiting up to 10 s for the toast that confirms the recording.
        LiveFullScreenFragmentTest.find(live, R.id.iv_full_fav).performClick();
        LiveFullScreenFragmentTest.find(live, R.id.iv_full_recording).performClick();
        assertTrue(AppStart.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Recording saved"), 10000));

        click(dashboard, "TV Guide");
        CategoryListActivity guide = (CategoryListActivity) AppStart.follow(dashboard, 5000);
        click(guide, "News");
        // Waits for more than one child, so that row 1 exists to check its markers.
        assertTrue(AppStart.waitUntil(() -> grid(guide).getAdapter() != null && grid(guide).getChildCount() > 1, 5000));
        assertEquals(View.VISIBLE, row(guide, 0).findViewById(R.id.epg_img_fav).getVisibility());
        assertEquals(View.VISIBLE, row(guide, 0).findViewById(R.id.epg_img_rec).getVisibility());
        assertEquals(View.GONE, row(guide, 1).findViewById(R.id.epg_img_fav).getVisibility());
        assertEquals(View.GONE, row(guide, 1).findViewById(R.id.epg_img_rec).getVisibility());
    }
}
