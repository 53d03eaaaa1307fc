/*
 * Robolectric tests of the movie and series cards, run on a 960×540 landscape screen against a
 * fresh stub IptvServer for each test. Each test logs in through the dashboard route, opens a
 * category by its label with choose, then acts on grid cards by tapping them or long-pressing them
 * and choosing a menu row. It checks the activity that starts and the media URL it carries, the
 * rows stored in AppDatabase, and what the server's cloud favourites endpoint received. The grid
 * helper lays the RecyclerView out at a fixed size so view holders exist for the card lookups.
 */
package app.vod.adapter;

import static app.live.classic.LiveClassicFragmentTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.activities.MovieSeriesActivity;
import com.purple.iptv.player.activities.SettingsFragmentActivity;
import com.purple.iptv.player.activities.UniversalSearchHistoryLiveActivity;
import com.purple.iptv.player.activities.VideoPlayerActivity;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.PlayerModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import app.live.classic.ExternalPlayerFragment2Test;
import app.live.classic.ExternalPlayerFragmentTest;
import app.live.classic.LoginConnectionListFragmentTest;
import stubs.server.IptvServer;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class VodSeriesListAdapterTest {

    /**
     * Reassigned by the unreachable-cloud test, so stopServer always stops the server that is
     * running at the end.
     */
    private IptvServer server;
    /**
     * Set only by dashboard(), so tests that read the domain URL or uid must reach the dashboard
     * through that method first.
     */
    private ConnectionInfoModel connection;

    @Before
    public void startServer() throws Exception {
        server = AppStart.startServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The route to the dashboard: SplashActivity, the login with the demo account, then the data fetch. */
    private Activity dashboard() throws Exception {
        // The login connection is read from the dashboard intent's connectionInfoModel extra so
        // expected URLs can use its domain and database queries its uid.
        Activity dashboard = ExternalPlayerFragmentTest.dashboard();
        connection = (ConnectionInfoModel) dashboard.getIntent().getSerializableExtra("connectionInfoModel");
        return dashboard;
    }

    private static List<String> rows(ListView list) {
        // Each row becomes the String.valueOf of its adapter item, so the labels compared are
        // whatever the items' toString returns.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    private static RecyclerView grid(Activity screen) throws Exception {
        RecyclerView grid = screen.findViewById(R.id.recycler_vod);
        // The adapter is set once the category loads, so the wait comes before the layout pass.
        assertTrue(AppStart.waitUntil(() -> grid.getAdapter() != null, 5000));
        // Without a measure and layout pass, a RecyclerView in a test binds no view holders and
        // findViewHolderForAdapterPosition returns null; the 960×540 size matches the configured
        // screen.
        grid.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 960, 540);
        return grid;
    }

    private static List<String> titles(Activity screen) throws Exception {
        RecyclerView grid = grid(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Assumes every card fits within the 960×540 layout; a card off screen has no holder,
            // and the call would throw.
            titles.add(((TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text_name)).getText().toString());
        }
        return titles;
    }

    /** Long-presses the card and picks the menu row with that label; the next started activity, if any. */
    private static void menu(Activity screen, int position, String label) throws Exception {
        // The grid is laid out again before the long press, so the holder at this position exists.
        LoginConnectionListFragmentTest.menu(grid(screen).findViewHolderForAdapterPosition(position).itemView, label);
    }

    @Test
    public void moviesCategoryShowsCardsAndPlayFromTheMenuOpensThePlayerWithTheMovieUrl() throws Exception {
        Activity dashboard = dashboard();
        // Action lists two cards, and position 1 is Deep Water, whose URL ends in 2002.mkv; the
        // extension follows each movie, as 2001.mp4 shows in other tests.
        Activity movies = choose(choose(dashboard, "Movies"), "Action");
        assertTrue(movies instanceof MovieSeriesActivity);
        assertEquals(List.of("Night Chase", "Deep Water"), titles(movies));

        menu(movies, 1, "Play");
        Activity player = AppStart.follow(movies, 5000);
        assertTrue(player instanceof VideoPlayerActivity);
        PlayerModel played = (PlayerModel) player.getIntent().getSerializableExtra("player_model");
        assertEquals(connection.getDomain_url() + "/movie/demo/demo123/2002.mkv", played.getMedia_url());

        // The played movie is now the first of the recents, and Remove from recent takes it out.
        Activity history = choose(dashboard, "History");
        // Deep Water is the only recent, so removing position 0 must empty both the grid and the
        // stored recents for this uid.
        assertTrue(history instanceof UniversalSearchHistoryLiveActivity);
        assertEquals(List.of("Deep Water"), titles(history));
        menu(history, 0, "Remove from recent");
        RecyclerView recents = history.findViewById(R.id.recycler_vod);
        assertTrue(AppStart.waitUntil(() -> recents.getAdapter().getItemCount() == 0, 5000));
        assertEquals(0, AppDatabase.getInstance(history).getRecents(connection.getUid()).size());
    }

    @Test
    public void favouriteFromTheMenuIsStoredAndReachesTheCloudEndpoint() throws Exception {
        Activity movies = choose(choose(dashboard(), "Movies"), "Action");
        menu(movies, 0, "Add to favourites");
        // The cloud endpoint receives the item as demo:movie:2001, and the wait allows up to 10
        // seconds for that request.
        assertTrue(AppStart.waitUntil(() -> server.cloudFavourites().contains("demo:movie:2001"), 10000));
        // The card's favourite badge and the FAVOURITES row in the database are checked after the
        // cloud call, so the local side must be updated by then.
        assertEquals(View.VISIBLE, grid(movies).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_favourite).getVisibility());
        assertEquals(1, AppDatabase.getInstance(movies).getMovies(connection.getUid(), "FAVOURITES").size());
    }

    @Test
    public void seriesCardOpensItsEpisodes() throws Exception {
        Activity series = choose(choose(dashboard(), "Series"), "Drama");
        assertEquals(List.of("Harbour Lights"), titles(series));
        // A plain tap on a series card opens its episode list; its grid is awaited before the
        // titles are read.
        grid(series).findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity episodes = AppStart.follow(series, 5000);
        assertTrue(AppStart.waitUntil(() -> ((RecyclerView) episodes.findViewById(R.id.recycler_vod)).getAdapter() != null, 5000));
        assertEquals(List.of("Arrival", "Low Tide", "Storm"), titles(episodes));
    }

    @Test
    public void emptyCategoryShowsTheMessage() throws Exception {
        // A new user has no favourite series yet; a server category without movies (Documentaries) is not listed.
        Activity categories = choose(dashboard(), "Series");
        // The list's adapter is set asynchronously, so it is awaited before reading its rows.
        assertTrue(AppStart.waitUntil(() -> ((ListView) categories.findViewById(R.id.list)).getAdapter() != null, 5000));
        assertEquals(List.of("FAVOURITES", "Drama"), rows((ListView) categories.findViewById(R.id.list)));
        Activity movies = choose(categories, "FAVOURITES");
        assertEquals(0, grid(movies).getAdapter().getItemCount());
        // An empty category still gets an adapter, with zero items, and txt_message is shown
        // instead of cards.
        assertEquals(View.VISIBLE, movies.findViewById(R.id.txt_message).getVisibility());
    }

    @Test
    public void infoDialogShowsTheMovieAndPlaysIt() throws Exception {
        Activity movies = choose(choose(dashboard(), "Movies"), "Action");
        menu(movies, 0, "Movie info");
        // Takes the alert dialog the info menu row has just opened; its positive button plays the
        // same movie.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Night Chase", shadowOf(info).getTitle().toString());
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PlayerModel played = (PlayerModel) AppStart.follow(movies, 5000).getIntent().getSerializableExtra("player_model");
        assertEquals(connection.getDomain_url() + "/movie/demo/demo123/2001.mp4", played.getMedia_url());
    }

    @Test
    public void castFromTheMenuLoadsTheMovieIntoTheSession() throws Exception {
        Activity movies = choose(choose(dashboard(), "Movies"), "Action");
        CastContext cast = CastContext.getSharedInstance(movies);
        movies.findViewById(R.id.media_route_button).performClick();
        assertTrue(AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        // Choosing the first route in the chooser dialog starts a Cast session, which is awaited
        // before the menu is used.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(AppStart.waitUntil(() -> cast.getSessionManager().getCurrentCastSession() != null, 5000));

        menu(movies, 1, "Play with Cast");
        MediaInfo loaded = cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
        assertEquals(connection.getDomain_url() + "/movie/demo/demo123/2002.mkv", loaded.getContentId());
        // Ends the session with true, so the next test does not start with an open Cast session.
        cast.getSessionManager().endCurrentSession(true);
    }

    @Test
    public void savedExternalPlayerIsOfferedAndGetsTheMovie() throws Exception {
        // Registers a fake installed video-player package so that the external-player page can
        // list it.
        ExternalPlayerFragment2Test.installVideoPlayer("org.example.player", "Example Player");
        Activity dashboard = dashboard();
        Activity settings = choose(dashboard, "Settings");
        SettingsFragmentActivity page = (SettingsFragmentActivity) choose(settings, "External players");
        // Add opens the list of installed players, and tapping the first row saves it, which is
        // awaited through the database.
        page.header.btnAdd.performClick();
        ExternalPlayerFragment2Test.shownRows(page);
        ExternalPlayerFragment2Test.grid(page).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(AppStart.waitUntil(() -> !AppDatabase.getInstance(page).getExternalPlayers().isEmpty(), 5000));
        Activity movies = choose(choose(dashboard, "Movies"), "Action");

        // A saved external player appears in the card menu under its package name, and picking it
        // starts an intent for that package with the movie URL as its data.
        menu(movies, 0, "org.example.player");
        Intent handedOn = shadowOf(movies).getNextStartedActivity();
        assertEquals("org.example.player", handedOn.getPackage());
        assertEquals(connection.getDomain_url() + "/movie/demo/demo123/2001.mp4", handedOn.getDataString());

        // Chosen as the video player, it gets the movies that Play starts.
        ListView rows = settings.findViewById(R.id.list);
        // Finds the Video player row by its label so that its position does not matter, then picks
        // Example Player in the dialog it opens.
        rows.performItemClick(null, rows(rows).indexOf("Video player"), 0);
        assertTrue(AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        ExternalPlayerFragment2Test.pick("Example Player");
        menu(movies, 1, "Play");
        assertEquals("org.example.player", shadowOf(movies).getNextStartedActivity().getPackage());
    }

    @Test
    public void favouritesStayLocalWhenTheCloudAddressIsUnreachable() throws Exception {
        server.stop();
        // Restarts the server with config data whose cloud favourites address is pointed away from
        // this server, at port 1 on the local host.
        server = AppStart.startServer(0, AppStart.dataWith(config -> config.replace("${base}/cloud/fav", "http://127.0.0.1:1/cloud/fav")));

        Activity movies = choose(choose(dashboard(), "Movies"), "Action");
        menu(movies, 0, "Add to favourites");
        assertTrue(AppStart.waitUntil(() -> AppDatabase.getInstance(movies).getMovies(connection.getUid(), "FAVOURITES").size() == 1, 5000));
        menu(movies, 0, "Remove from favourites");
        assertTrue(AppStart.waitUntil(() -> AppDatabase.getInstance(movies).getMovies(connection.getUid(), "FAVOURITES").isEmpty(), 5000));
        // Adding and removing both complete in the local database, and the server records no cloud
        // favourite.
        assertTrue(server.cloudFavourites().isEmpty());
    }
}
