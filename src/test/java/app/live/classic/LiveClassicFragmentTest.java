package app.live.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastContext;
import com.pml.media.player.R;
import com.purple.iptv.player.activities.CategoryListActivity;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.LiveTVActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.database.AppDatabase;
import stubs.server.IptvServer;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveClassicFragmentTest {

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
        if (CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().getCurrentCastSession() != null) {
            CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().endCurrentSession(true);
        }
        server.stop();
    }

    static Activity fetch(ConnectionInfoModel connection) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FetchDataActivity.class);
        intent.putExtra("connectionInfoModel", connection);
        return Robolectric.buildActivity(FetchDataActivity.class, intent).setup().get();
    }

    /** Clicks the row of a list screen that shows the text and follows to the screen it opens. */
    static Activity choose(Activity screen, String text) throws Exception {
        ListView list = screen.findViewById(R.id.list);
        assertTrue(AppStart.waitUntil(() -> list.getAdapter() != null, 5000));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return AppStart.follow(screen, 5000);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** From a fetched connection: dashboard, Live TV, then the category, as a user picks them. */
    LiveTVActivity openLiveTv(String category) throws Exception {
        Activity dashboard = AppStart.follow(fetch(connection), 10000);
        assertTrue(dashboard instanceof DashBoardActivity);
        Activity categories = choose(dashboard, "Live TV");
        assertTrue(categories instanceof CategoryListActivity);
        LiveTVActivity live = (LiveTVActivity) choose(categories, category);
        assertTrue(AppStart.waitUntil(() -> fragment(live) != null && fragment(live).getView() != null, 5000));
        AppStart.waitUntil(() -> grid(live).getAdapter() != null || find(live, R.id.live_classic_no_channel).getVisibility() == View.VISIBLE, 5000);
        return live;
    }

    static LiveClassicFragment fragment(LiveTVActivity live) {
        return (LiveClassicFragment) live.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static RecyclerView grid(LiveTVActivity live) {
        return fragment(live).getView().findViewById(R.id.recycler_channels);
    }

    static <T extends View> T find(LiveTVActivity live, int id) {
        return fragment(live).getView().findViewById(id);
    }

    static String rowName(LiveTVActivity live, int position) {
        return ((TextView) grid(live).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txt_channel_name)).getText().toString();
    }

    @Test
    public void fetchStoresChannelsAndGuideThenOpensDashboard() throws Exception {
        Activity next = AppStart.follow(fetch(connection), 10000);

        assertTrue(next instanceof DashBoardActivity);
        AppDatabase db = AppDatabase.getInstance(next);
        assertEquals(4, db.getLiveCategories(connection.getUid()).size());
        assertEquals(3, db.getChannelsByCategory(connection.getUid(), "News").size());
        assertEquals(4, db.getEpgList("news1.example").size());
    }

    @Test
    public void fetchWithRefusedCredentialsShowsMessage() throws Exception {
        connection.setPassword("wrong");
        Activity fetch = fetch(connection);
        TextView message = fetch.findViewById(R.id.txt_message);

        assertTrue(AppStart.waitUntil(() -> fetch.getString(R.string.fetch_refused).equals(message.getText().toString()), 10000));
        assertNull(AppStart.follow(fetch, 0));
        assertTrue(AppDatabase.getInstance(fetch).getLiveCategories(connection.getUid()).isEmpty());
    }

    @Test
    public void categoryShowsChannelsPlaysFirstAndShowsItsGuide() throws Exception {
        LiveTVActivity live = openLiveTv("News");

        assertEquals("News", ((TextView) find(live, R.id.text_channel_category_name)).getText().toString());
        assertEquals(3, grid(live).getAdapter().getItemCount());
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.ll_epg_details).getVisibility() == View.VISIBLE, 5000));
        assertEquals("News at the Hour", ((TextView) find(live, R.id.live_classic_current_epg_name)).getText().toString());
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/101.ts", shadowOf(live.mainPlayerView).getVideoURIString());
    }
}
