/*
 * Robolectric tests of the external-player list and of handing streams to an external player. A
 * fake video app is registered with the shadow package manager. The tests then walk the list page
 * through its empty state, a scan, adding a player and removing it through the long-press popup,
 * and check the database and the default-player preference at each step. One test picks the player
 * from the settings' video-player dialog and checks that a live channel is then started in that
 * app's package. Each test starts a stub IPTV server first and stops it afterwards. The static
 * helpers find the grid, wait for its rows, remove a row and pick a dialog entry.
 */
package app.live.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.CategoryListActivity;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.LiveTVActivity;
import com.purple.iptv.player.activities.SettingListActivity;
import com.purple.iptv.player.activities.SettingsFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.database.AppDatabase;
import app.util.AppConstants;
import stubs.server.IptvServer;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ExternalPlayerFragment2Test {

    /**
     * Set anew before each test and stopped after it.
     */
    private IptvServer server;

    @Before
    public void startServer() throws Exception {
        server = AppStart.startServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The filter answers viewing any video MIME type with the default category, so a lookup for
     * apps able to play video finds this package under the given label.
     */
    public static void installVideoPlayer(String packageName, String label) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        ExternalPlayerFragmentTest.installApp(packageName, label, filter);
    }

    public static RecyclerView grid(Activity page) {
        return page.findViewById(R.id.recycler_external_player);
    }

    /** Waits for the grid to show the rows and returns their names. */
    public static List<String> shownRows(Activity page) throws Exception {
        // Position 0 must be bound as well as the adapter set, because rowNames reads a view
        // holder for every position; an empty grid never passes and fails after 5000.
        assertTrue(AppStart.waitUntil(() -> grid(page).getVisibility() == View.VISIBLE && grid(page).getAdapter() != null
                && grid(page).findViewHolderForAdapterPosition(0) != null, 5000));
        return ExternalPlayerFragmentTest.rowNames(grid(page));
    }

    static void waitForEmptyList(Activity page) throws Exception {
        // The page shows this view instead of the grid when no player is saved.
        assertTrue(AppStart.waitUntil(() -> page.findViewById(R.id.linear_no_external_player_added).getVisibility() == View.VISIBLE, 5000));
    }

    /** Long-presses the saved player's row and picks Remove in its menu. */
    static void remove(Activity page, int row) {
        // The long press opens the row's menu as a popup window, which is taken from the shadow
        // application as its latest popup.
        grid(page).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView menu = popup.getContentView().findViewById(R.id.recycler_popup);
        // The popup's list is measured and laid out by hand at 500 by 500, because a RecyclerView
        // only creates view holders once it has been laid out.
        menu.measure(0, 0);
        menu.layout(0, 0, 500, 500);
        // The first menu entry must be the remove text, and clicking it must close the popup.
        assertEquals(page.getString(R.string.external_player_remove), ((TextView) menu.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        menu.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(popup.isShowing());
    }

    /** Picks the entry of the dialog that shows a choice list. */
    public static void pick(String entry) {
        // Only the most recent dialog is searched, and it must be an AlertDialog built from a
        // choice list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i).toString())) {
                // The click uses the row view the adapter builds for that position, with the
                // position also given as the id; only the first entry whose text matches is
                // clicked.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Reached when no entry's text equals the wanted one, so a missing choice fails the test.
        throw new AssertionError("no entry " + entry);
    }

    @Test
    public void scansAddsAndRemovesExternalPlayers() throws Exception {
        installVideoPlayer("org.example.player", "Example Player");
        SettingsFragmentActivity page = (SettingsFragmentActivity) ExternalPlayerFragmentTest.settingsPage("External players");
        // Nothing is saved yet, so the page opens on its empty state under the "External players"
        // title.
        waitForEmptyList(page);
        assertEquals("External players", page.header.textTitle.getText().toString());

        // Tapping the empty state starts a scan; the grid then lists the installed video app and
        // the header switches to "Add a player".
        page.findViewById(R.id.linear_no_external_player_added).performClick();
        assertEquals(List.of("Example Player"), shownRows(page));
        assertEquals("Add a player", page.header.textTitle.getText().toString());
        // Back from the scan returns to the saved list instead of closing the activity.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        waitForEmptyList(page);

        page.header.btnAdd.performClick();
        shownRows(page);
        // Picking the scanned player saves its package and brings the page back to the saved list,
        // which now holds that one player.
        grid(page).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(AppStart.waitUntil(() -> "External players".equals(page.header.textTitle.getText().toString()), 5000));
        assertEquals(List.of("Example Player"), shownRows(page));
        assertEquals("org.example.player", AppDatabase.getInstance(page).getExternalPlayers().get(0).getPlayer_package_name());

        // Removing the only row must empty both the grid and the database table.
        remove(page, 0);
        waitForEmptyList(page);
        assertTrue(AppDatabase.getInstance(page).getExternalPlayers().isEmpty());
    }

    @Test
    public void playerPickedAndChosenGetsTheLiveStreamUntilRemoved() throws Exception {
        installVideoPlayer("org.example.player", "Example Player");
        DashBoardActivity dashboard = ExternalPlayerFragmentTest.dashboard();
        SettingListActivity settings = (SettingListActivity) LiveClassicFragmentTest.choose(dashboard, "Settings");
        ListView rows = settings.findViewById(R.id.list);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> names = (ArrayAdapter<String>) rows.getAdapter();
        // The row is found by the position of its text in the adapter; no view is passed, and 0 is
        // given as the id.
        rows.performItemClick(null, names.getPosition(settings.getString(R.string.settings_video_player)), 0);
        assertTrue(AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        // Choosing "Add a player" in the dialog opens the player page in selection mode, where
        // clicking a scanned player saves it and finishes the page.
        pick("Add a player");
        SettingsFragmentActivity page = (SettingsFragmentActivity) AppStart.follow(settings, 5000);
        assertTrue(page.playerSelection);
        shownRows(page);
        grid(page).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(AppStart.waitUntil(page::isFinishing, 5000));

        // The old dialog is cleared so that the wait below only ends when a new dialog is shown.
        ShadowDialog.reset();
        // The finished page's result is handed back as canceled with no data; the settings page
        // still shows the player dialog again, and it now lists the saved player.
        shadowOf(settings).receiveResult(page.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        // Picking the player stores its package as the default player.
        pick("Example Player");
        assertEquals("org.example.player", MyApplication.getInstance().getPrefManager().getDefaultPlayer());

        Activity categories = LiveClassicFragmentTest.choose(dashboard, "Live TV");
        assertTrue(categories instanceof CategoryListActivity);
        LiveTVActivity live = (LiveTVActivity) LiveClassicFragmentTest.choose(categories, "Kids");
        // Opening a live channel in the "Kids" category must start an activity, and its intent
        // must target the chosen package and carry a stream URL with the expected path.
        assertTrue(AppStart.waitUntil(() -> shadowOf(live).peekNextStartedActivity() != null, 5000));
        Intent handedOn = shadowOf(live).getNextStartedActivity();
        assertEquals("org.example.player", handedOn.getPackage());
        assertTrue(handedOn.getDataString().endsWith("/live/demo/demo123/301.ts"));

        Activity players = LiveClassicFragmentTest.choose(settings, "External players");
        assertEquals(List.of("Example Player"), shownRows(players));
        // Removing the player that is the default resets the preference to the app's built-in
        // player.
        remove(players, 0);
        waitForEmptyList(players);
        assertEquals(AppConstants.DEFAULT_PLAYER, MyApplication.getInstance().getPrefManager().getDefaultPlayer());
    }

    @Test
    public void scanWithoutVideoAppsSaysNoPlayerFound() throws Exception {
        // No video app is installed in this test.
        SettingsFragmentActivity page = (SettingsFragmentActivity) ExternalPlayerFragmentTest.settingsPage("External players");
        waitForEmptyList(page);
        page.findViewById(R.id.linear_no_external_player_added).performClick();

        // An empty scan shows the no-player message and hides both the grid and the progress bar.
        assertTrue(AppStart.waitUntil(() -> page.findViewById(R.id.text_no_player_found).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, grid(page).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
    }
}
