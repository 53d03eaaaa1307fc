/*
 * Robolectric tests of the installed-apps page, plus static helpers that other tests also call.
 * The dashboard helper logs in as the demo user and follows the data fetch to the dashboard, and
 * settingsPage goes on from there through Settings to the row with the given text. installApp
 * registers a fake activity with a label and an intent filter in the shadow package manager, and
 * rowNames reads the name shown in each grid row. The tests check that the apps are sorted by
 * name, that clicking one launches it, and that D-pad up moves focus to the top menu only from the
 * grid's first row.
 */
package app.live.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.SettingListActivity;
import com.purple.iptv.player.activities.SettingsFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.server.IptvServer;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ExternalPlayerFragmentTest {

    /**
     * Static, yet replaced by each test's start hook and stopped by its stop hook.
     */
    static IptvServer server;

    @Before
    public void startServer() throws Exception {
        server = AppStart.startServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** From SplashActivity: log in as demo, let the data load, and open the dashboard. */
    public static DashBoardActivity dashboard() throws Exception {
        // Logging in must lead to the fetch screen first, and the dashboard is then followed from
        // it with a limit of 10000.
        Activity fetch = AppStart.logIn("demo", "demo123");
        assertTrue(fetch instanceof FetchDataActivity);
        Activity dashboard = AppStart.follow(fetch, 10000);
        assertTrue(dashboard instanceof DashBoardActivity);
        return (DashBoardActivity) dashboard;
    }

    /** The dashboard's Settings, then the settings row with the text: the page it opens. */
    static Activity settingsPage(String row) throws Exception {
        Activity settings = LiveClassicFragmentTest.choose(dashboard(), "Settings");
        assertTrue(settings instanceof SettingListActivity);
        return LiveClassicFragmentTest.choose(settings, row);
    }

    /** Installs an app on the (shadow) device whose activity answers the filter. */
    static void installApp(String packageName, String label, IntentFilter filter) {
        // Each fake app gets one activity named after its package plus ".Main"; the label is set
        // on the activity entry the shadow returns, so this is the name the device reports for the
        // app.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    static void installLauncherApp(String packageName, String label) {
        // An app matching main with the launcher category counts as installed for the page and can
        // be launched.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        installApp(packageName, label, filter);
    }

    static List<String> rowNames(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        // Every position must be laid out, because a position without a view holder makes this
        // read fail.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            names.add(((TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txt_player_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void installedAppsAreSortedByNameAndTheChosenOneOpens() throws Exception {
        installLauncherApp("org.example.zeta", "Zeta Radio");
        installLauncherApp("org.example.alpha", "Alpha Video");
        SettingsFragmentActivity page = (SettingsFragmentActivity) settingsPage("Installed apps");
        RecyclerView grid = page.findViewById(R.id.recycler_app_list);
        assertTrue(AppStart.waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null, 5000));

        List<String> names = rowNames(grid);
        // Both installed names must be shown, with Alpha before Zeta.
        assertTrue(names.indexOf("Alpha Video") >= 0 && names.indexOf("Alpha Video") < names.indexOf("Zeta Radio"));
        List<String> sorted = new ArrayList<>(names);
        // A copy of the list sorted without regard to case must equal the shown list, which checks
        // the order of every shown row and not just the two installed here.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, names);
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());

        // Clicking a row must start the launcher intent of that row's package.
        grid.findViewHolderForAdapterPosition(names.indexOf("Zeta Radio")).itemView.performClick();
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals("org.example.zeta", started.getComponent().getPackageName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void upLeavesThePhoneGridForTheTopMenuOnlyFromItsFirstRow() throws Exception {
        // Six apps fill more than one row of the five-column grid, so positions 4 and 5 both
        // exist.
        for (int i = 0; i < 6; i++) {
            installLauncherApp("org.example.app" + i, "App " + i);
        }
        SettingsFragmentActivity page = (SettingsFragmentActivity) settingsPage("Installed apps");
        RecyclerView grid = page.findViewById(R.id.recycler_app_list);
        assertTrue(AppStart.waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null, 5000));

        // The phone grid has 5 columns, so position 5 starts the second row.
        assertTrue(grid.findViewHolderForAdapterPosition(5).itemView.requestFocus());
        // The shadow activity is told which row holds focus, so that the key handler sees the
        // focused row as the current focus.
        shadowOf(page).setCurrentFocus(grid.getFocusedChild());
        // From the second row, up is not consumed by the page and the top menu does not take
        // focus.
        assertFalse(page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertFalse(page.binding.topMenu.hasFocus());

        // Position 4 is the last cell of the first row, and from there up is consumed and moves
        // focus to the top menu.
        assertTrue(grid.findViewHolderForAdapterPosition(4).itemView.requestFocus());
        shadowOf(page).setCurrentFocus(grid.getFocusedChild());
        assertTrue(page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(page.binding.topMenu.hasFocus());
    }
}
