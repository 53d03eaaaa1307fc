package app.live.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.activities.CategoryListActivity;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.LiveTVActivity;
import com.purple.iptv.player.activities.VideoPlayerActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.PlayerModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import app.database.AppDatabase;
import stubs.server.IptvServer;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveFullScreenFragmentTest {

    private IptvServer server;
    private ConnectionInfoModel connection;

    @Before
    public void storeConnection() throws Exception {
        server = AppStart.startServer(0);
        connection = new ConnectionInfoModel();
        connection.setFriendly_name("Demo");
        connection.setDomain_url("http://127.0.0.1:" + server.port());
        connection.setUsername("demo");
        connection.setPassword("demo123");
        connection.setType("portal");
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).insertConnection(connection);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The route to live TV: a fetched connection's dashboard, Live TV, the category; there the row
     * is clicked until it plays, and once more, which switches to full screen.
     */
    static LiveTVActivity openFullScreen(ConnectionInfoModel connection, String category, int row) throws Exception {
        Activity dashboard = AppStart.follow(LiveClassicFragmentTest.fetch(connection), 10000);
        assertTrue(dashboard instanceof DashBoardActivity);
        Activity categories = LiveClassicFragmentTest.choose(dashboard, "Live TV");
        assertTrue(categories instanceof CategoryListActivity);
        LiveTVActivity live = (LiveTVActivity) LiveClassicFragmentTest.choose(categories, category);
        assertTrue(AppStart.waitUntil(() -> live.currentlyPlayingModel != null
                && LiveClassicFragmentTest.fragment(live).getView() != null
                && LiveClassicFragmentTest.grid(live).findViewHolderForAdapterPosition(row) != null, 5000));
        while (!live.isFullScreen) {
            LiveClassicFragmentTest.grid(live).findViewHolderForAdapterPosition(row).itemView.performClick();
        }
        assertTrue(AppStart.waitUntil(() -> live.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LiveFullScreenFragment
                && overlay(live).getView() != null
                && grid(live).getAdapter() != null, 5000));
        return live;
    }

    static LiveFullScreenFragment overlay(LiveTVActivity live) {
        return (LiveFullScreenFragment) live.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static <T extends View> T find(LiveTVActivity live, int id) {
        return overlay(live).getView().findViewById(id);
    }

    static String text(LiveTVActivity live, int id) {
        return ((TextView) find(live, id)).getText().toString();
    }

    static RecyclerView grid(LiveTVActivity live) {
        return find(live, R.id.recycler_channels);
    }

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
        Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
        // Newest first: the show on now, then the hour before when that was still today.
        assertEquals("News at the Hour", ((TextView) shows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_show_title)).getText().toString());
        assertEquals("Live news & reports from the city.", ((TextView) shows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_show_description)).getText().toString());
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        boolean hourBeforeIsToday = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(hour.minus(1, ChronoUnit.HOURS).toEpochMilli())).equals(today);
        assertEquals(hourBeforeIsToday ? 2 : 1, shows.getAdapter().getItemCount());

        shows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity player = AppStart.follow(live, 1000);
        assertTrue(player instanceof VideoPlayerActivity);
        String start = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneOffset.UTC).format(hour);
        String url = connection.getDomain_url() + "/streaming/timeshift.php?username=demo&password=demo123&stream=101&start=" + start + "&duration=60";
        assertEquals(url, ((PlayerModel) player.getIntent().getSerializableExtra("player_model")).getMedia_url());
        assertEquals(url, shadowOf((android.widget.VideoView) player.findViewById(R.id.video_player)).getVideoURIString());
        assertEquals("News at the Hour", ((TextView) player.findViewById(R.id.txt_media_name)).getText().toString());
        assertEquals(200, new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().code());
    }
}
