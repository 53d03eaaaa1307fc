/*
 * Covers the classic live TV screen (LiveClassicFragment) under Robolectric: the data fetch after
 * login, category browsing, playback, guide, search, sorting, archive, parental lock, the overflow
 * menu, issue reports and casting. Each test gets a fresh local IPTV server and a
 * ConnectionInfoModel pointing at it; fetch logs in with that model and copies the stored uid
 * back, and openLiveTv walks through dashboard, Live TV and a category. The static helpers choose,
 * popupRow, workerDone, stop and fragment are also called from the other test classes in this
 * package. List loads finish on a background worker, so tests sync through waitForList, the pause
 * in rowNames or workerDone before reading rows.
 */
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
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastContext;
import com.pml.media.player.R;
import com.purple.iptv.player.activities.CategoryListActivity;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.LiveTVActivity;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.database.AppDatabase;
import app.network.task.BackgroundTask;
import stubs.server.IptvServer;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveClassicFragmentTest {

    /**
     * Started before and stopped after each test; the connection's domain URL is built from its
     * port.
     */
    IptvServer server;
    /**
     * Holds only name, URL, credentials and type until fetch fills in the uid that database
     * queries need.
     */
    ConnectionInfoModel connection;

    @Before
    public void storeConnection() throws Exception {
        server = AppStart.startServer(0);
        connection = new ConnectionInfoModel();
        connection.setFriendly_name("Demo");
        connection.setDomain_url("http://127.0.0.1:" + server.port());
        connection.setUsername("demo");
        connection.setPassword("demo123");
        connection.setType("portal");
    }

    @After
    public void stopServer() {
        stop(server);
    }

    /** Ends the stand-in's cast session, which outlives a test, then stops the server. */
    public static void stop(IptvServer server) {
        // The session lives on the application's shared CastContext, so it is ended here, with
        // casting stopped on the receiver, before the next test starts.
        if (CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().getCurrentCastSession() != null) {
            CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().endCurrentSession(true);
        }
        server.stop();
    }

    /** Logs in from SplashActivity with the connection's account; the connection takes the stored row's uid. */
    public static Activity fetch(ConnectionInfoModel connection) throws Exception {
        // Expected to land on the data-fetch screen; any other screen fails the assert below.
        Activity fetch = AppStart.logIn(connection.getUsername(), connection.getPassword());
        assertTrue(fetch instanceof FetchDataActivity);
        // The local model has no uid until it is copied from the connection the login stored and
        // passed on in the intent.
        connection.setUid(((ConnectionInfoModel) fetch.getIntent().getSerializableExtra("connectionInfoModel")).getUid());
        return fetch;
    }

    /** Clicks the row of a list screen that shows the text and follows to the screen it opens. */
    public static Activity choose(Activity screen, String text) throws Exception {
        ListView list = screen.findViewById(R.id.list);
        // The list's adapter is set asynchronously, so choose waits up to 5 s for it.
        assertTrue(AppStart.waitUntil(() -> list.getAdapter() != null, 5000));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with equals, so they must be strings identical to the row label;
            // the first matching row is clicked.
            if (text.equals(list.getAdapter().getItem(i))) {
                // A row view is built with getView for the click, so the row does not need to be
                // laid out.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return AppStart.follow(screen, 5000);
            }
        }
        // Reaching this point means no item matched, which fails the test with the missing text.
        throw new AssertionError("no row " + text);
    }

    /** From the login: dashboard, Live TV, then the category, as a user picks them. */
    LiveTVActivity openLiveTv(String category) throws Exception {
        // The fetch screen downloads the data and gets up to 10 s to open the dashboard.
        Activity dashboard = AppStart.follow(fetch(connection), 10000);
        assertTrue(dashboard instanceof DashBoardActivity);
        Activity categories = choose(dashboard, "Live TV");
        assertTrue(categories instanceof CategoryListActivity);
        LiveTVActivity live = (LiveTVActivity) choose(categories, category);
        assertTrue(AppStart.waitUntil(() -> fragment(live) != null && fragment(live).getView() != null, 5000));
        // Not asserted: if neither state comes within 5 s, the test goes on and fails at its own
        // checks.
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
        // Works only for laid-out positions; otherwise findViewHolderForAdapterPosition gives null
        // and this throws.
        return ((TextView) grid(live).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txt_channel_name)).getText().toString();
    }

    @Test
    public void fetchStoresChannelsAndGuideThenOpensDashboard() throws Exception {
        Activity next = AppStart.follow(fetch(connection), 10000);

        assertTrue(next instanceof DashBoardActivity);
        AppDatabase db = AppDatabase.getInstance(next);
        // The demo data gives 4 live categories, 3 News channels and 4 guide entries for the
        // news1.example channel.
        assertEquals(4, db.getLiveCategories(connection.getUid()).size());
        assertEquals(3, db.getChannelsByCategory(connection.getUid(), "News").size());
        assertEquals(4, db.getEpgList("news1.example").size());
    }

    @Test
    public void categoryShowsChannelsPlaysFirstAndShowsItsGuide() throws Exception {
        LiveTVActivity live = openLiveTv("News");

        assertEquals("News", ((TextView) find(live, R.id.text_channel_category_name)).getText().toString());
        assertEquals(3, grid(live).getAdapter().getItemCount());
        assertTrue(AppStart.waitUntil(() -> find(live, R.id.ll_epg_details).getVisibility() == View.VISIBLE, 5000));
        assertEquals("News at the Hour", ((TextView) find(live, R.id.live_classic_current_epg_name)).getText().toString());
        // The first News channel, stream 101, plays on open.
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/101.ts", shadowOf(live.mainPlayerView).getVideoURIString());
    }
    static void waitForList(LiveTVActivity live, String category) throws Exception {
        // The message is built before the wait, so on failure it shows the header as it was when
        // waitForList was called.
        assertTrue(category + " != " + ((TextView) find(live, R.id.text_channel_category_name)).getText(), AppStart.waitUntil(() -> category.equals(((TextView) find(live, R.id.text_channel_category_name)).getText().toString())
                && find(live, R.id.channel_progressBar).getVisibility() == View.GONE, 5000));
    }

    static List<String> rowNames(LiveTVActivity live) throws Exception {
        // The condition never holds, so this is a 50 ms pause that lets a re-filtered or re-sorted
        // list lay out its rows first.
        AppStart.waitUntil(() -> false, 50);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid(live).getAdapter().getItemCount(); i++) {
            names.add(rowName(live, i));
        }
        return names;
    }

    /** Waits, with the main thread held, until the app's background worker has done the work queued on it so far. */
    public static void workerDone() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch opens when this task runs on the worker; with the main thread blocked in
        // await, results that earlier work posts back to it are not yet applied.
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                done.countDown();
                return null;
            }
        }.execute();
        // Fails if the worker has not run the task within 5 s.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Opens the overflow popup and clicks one of its rows. */
    public static void popupRow(Activity live, int rowId) {
        live.findViewById(R.id.live_menu).performClick();
        // Robolectric records the last popup window shown on the application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // rowId is a view id inside the popup layout, such as linear_settings or linear_refresh.
        popup.getContentView().findViewById(rowId).performClick();
    }

    @Test
    public void clickingAnotherChannelPlaysItAndClickingItAgainGoesFullScreen() throws Exception {
        LiveTVActivity live = openLiveTv("Sports");
        grid(live).findViewHolderForAdapterPosition(1).itemView.performClick();

        // The second Sports row is stream 202.
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/202.ts", shadowOf(live.mainPlayerView).getVideoURIString());
        grid(live).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(live.isFullScreen);
        live.onBackPressed();
        // Leaving full screen shows the fragment container again.
        assertEquals(View.VISIBLE, live.findViewById(R.id.fragment_container).getVisibility());
    }

    @Test
    public void chosenExternalPlayerGetsTheStream() throws Exception {
        // With a stored player package, playback goes to an external app: the started intent
        // carries that package and the stream URL (301, first Kids channel).
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("player_package_1", "org.example.player").commit();
        LiveTVActivity live = openLiveTv("Kids");

        Intent intent = shadowOf(live).getNextStartedActivity();
        assertEquals("org.example.player", intent.getPackage());
        assertEquals(connection.getDomain_url() + "/live/demo/demo123/301.ts", intent.getDataString());
    }

    @Test
    public void arrowsWrapThroughCategoriesAndEmptyFavouritesSaysSo() throws Exception {
        LiveTVActivity live = openLiveTv("News");
        find(live, R.id.iv_right_category).performClick();
        waitForList(live, "Sports");
        assertEquals(List.of("Sports One", "Football Plus", "Tennis Live"), rowNames(live));

        // Category order wraps: from Sports, left goes to News, then FAVOURITES, then Adult at the
        // other end.
        find(live, R.id.iv_left_category).performClick();
        find(live, R.id.iv_left_category).performClick();
        waitForList(live, "FAVOURITES");
        assertEquals(View.VISIBLE, find(live, R.id.live_classic_no_channel).getVisibility());
        find(live, R.id.iv_left_category).performClick();
        waitForList(live, "Adult");
        assertEquals(List.of("Night Club TV"), rowNames(live));
    }

    @Test
    public void rowTappedWhileTheNextCategoryLoadsPlaysThatRow() throws Exception {
        LiveTVActivity live = openLiveTv("News");
        find(live, R.id.iv_right_category).performClick();
        // After workerDone the grid still shows News, so row 1 is "World News", stream 102.
        workerDone();
        assertEquals("World News", rowName(live, 1));
        grid(live).findViewHolderForAdapterPosition(1).itemView.performClick();

        assertEquals(connection.getDomain_url() + "/live/demo/demo123/102.ts", shadowOf(live.mainPlayerView).getVideoURIString());
        waitForList(live, "Sports");
        assertEquals(List.of("Sports One", "Football Plus", "Tennis Live"), rowNames(live));
    }

    @Test
    public void channelWithFewerProgrammesShowsNoEarlierChannelsOnes() throws Exception {
        LiveTVActivity live = openLiveTv("News");
        // The first News channel has enough guide entries to fill the second-next label with
        // "Evening Bulletin".
        assertTrue(AppStart.waitUntil(() -> "Evening Bulletin".equals(((TextView) find(live, R.id.live_classic_sec_next_epg_name)).getText().toString()), 5000));
        find(live, R.id.iv_right_category).performClick();
        waitForList(live, "Sports");
        find(live, R.id.iv_right_category).performClick();
        waitForList(live, "Kids");
        grid(live).findViewHolderForAdapterPosition(0).itemView.performClick();

        // The Kids channel has two entries, so the second-next label must be cleared rather than
        // keep the News text.
        assertTrue(AppStart.waitUntil(() -> "Animal Friends".equals(((TextView) find(live, R.id.live_classic_current_epg_name)).getText().toString()), 5000));
        assertEquals("Bedtime Stories", ((TextView) find(live, R.id.live_classic_next_epg_name)).getText().toString());
        assertEquals("", ((TextView) find(live, R.id.live_classic_sec_next_epg_name)).getText().toString());
    }

    @Test
    public void lockedCategoryAsksForThePinAndCancelStepsOn() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("parental_control_password", "1234").commit();
        // With a parental password stored, moving into a locked category asks for the PIN: right
        // from Kids goes to Adult.
        LiveTVActivity live = openLiveTv("Kids");
        find(live, R.id.iv_right_category).performClick();

        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        // Cancel skips the locked category and moves one further, past Adult to FAVOURITES.
        pin.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForList(live, "FAVOURITES");
        find(live, R.id.iv_left_category).performClick();
        // The PIN field is the first child of the dialog's custom view container.
        pin = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) pin.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("1234");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The correct PIN lets the left arrow from FAVOURITES enter Adult.
        waitForList(live, "Adult");
    }

    @Test
    public void searchFiltersTheListAndBackRestoresIt() throws Exception {
        LiveTVActivity live = openLiveTv("News");
        // The lower-case query "world" still matches "World News".
        find(live, R.id.live_search).performClick();
        ((EditText) find(live, R.id.et_search)).setText("world");

        assertEquals(List.of("World News"), rowNames(live));
        live.onBackPressed();
        assertEquals(View.GONE, find(live, R.id.rl_search_header).getVisibility());
        assertEquals(3, grid(live).getAdapter().getItemCount());
    }

    @Test
    public void sortByNameDescendingIsAppliedAndRemembered() throws Exception {
        LiveTVActivity live = openLiveTv("News");
        popupRow(live, R.id.linear_sorting);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 4 is name descending: W > C > B for News, and the choice is kept for Sports: T
        // > S > F.
        sort.getListView().performItemClick(null, 4, 4);

        assertEquals(List.of("World News", "City News", "Business News"), rowNames(live));
        find(live, R.id.iv_right_category).performClick();
        waitForList(live, "Sports");
        assertEquals(List.of("Tennis Live", "Sports One", "Football Plus"), rowNames(live));
    }

    @Test
    public void archiveModeShowsOnlyArchivedChannels() throws Exception {
        LiveTVActivity live = openLiveTv("News");
        // Archive mode keeps only channels marked as archived; in News that is only City News.
        popupRow(live, R.id.linear_archive);
        waitForList(live, "News");

        assertEquals(List.of("City News"), rowNames(live));
    }

    @Test
    public void popupRowsOpenRefreshDashboardAndSettings() throws Exception {
        LiveTVActivity live = openLiveTv("News");
        popupRow(live, R.id.linear_home);
        assertTrue(AppStart.follow(live, 1000) instanceof DashBoardActivity);
        popupRow(live, R.id.linear_settings);
        assertTrue(AppStart.follow(live, 1000) instanceof SettingListActivity);

        // Refresh here finishes the live screen and starts the fetch screen, which then opens the
        // category list for media_type "live".
        popupRow(live, R.id.linear_refresh);
        assertTrue(live.isFinishing());
        Activity refresh = AppStart.follow(live, 1000);
        assertTrue(refresh instanceof FetchDataActivity);
        Activity back = AppStart.follow(refresh, 10000);
        assertTrue(back instanceof CategoryListActivity);
        assertEquals("live", back.getIntent().getStringExtra("media_type"));
    }

    @Test
    public void reportIssueIsMailedToTheConfiguredAddress() throws Exception {
        LiveTVActivity live = openLiveTv("News");
        popupRow(live, R.id.linear_report_app);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second issue in the list and sends it; the server records outgoing mail,
        // polled for up to 10 s.
        report.getListView().performItemClick(null, 1, 1);
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(AppStart.waitUntil(() -> !server.mails().isEmpty(), 10000));
        assertTrue(server.mails().get(0).recipients.toString().contains("support@localhost"));
        // The mail must go to the configured support recipient and carry the screen tag set by the
        // popup.
        assertTrue(server.mails().get(0).data.contains("openPopup live clasic"));
    }

    @Test
    public void castButtonCastsThePlayingChannel() throws Exception {
        LiveTVActivity live = openLiveTv("News");
        CastContext cast = CastContext.getSharedInstance(live);
        cast.getSessionManager().endCurrentSession(true); // the stand-in's session outlives a test
        // The route button opens a chooser dialog; clicking its first item starts a session.
        find(live, R.id.mediaRouteButton).performClick();
        AppStart.waitUntil(() -> false, 50);
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);

        // Cast playback uses the .m3u8 form of the stream URL where local playback uses .ts.
        String url = connection.getDomain_url() + "/live/demo/demo123/101.m3u8";
        assertTrue(AppStart.waitUntil(() -> cast.getSessionManager().getCurrentCastSession() != null
                && cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo() != null
                && url.equals(cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo().getContentId()), 10000));
        // The fragment's static flag is set while the channel is cast.
        assertTrue(LiveClassicFragment.castPlaying);
    }

    @Test
    public void dateClockAndSpeedLabelsShow() throws Exception {
        LiveTVActivity live = openLiveTv("News");

        assertEquals(View.VISIBLE, find(live, R.id.live_date).getVisibility());
        // The clock shows two-digit hours and minutes separated by a colon.
        assertTrue(((TextView) find(live, R.id.live_clock)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertTrue(AppStart.waitUntil(() -> ((TextView) find(live, R.id.text_downloadspeed)).getText().toString().startsWith("\u2193"), 5000));
    }
}
