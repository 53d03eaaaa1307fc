/*
 * Robolectric tests of the automatic-update settings page that the imported helpers open from the
 * dashboard's settings. The first test toggles rows, checks that each click is written to the
 * preferences at once, and checks that a reopened page shows the stored choices. The second test
 * changes the server's channel and movie data, starts the app again and checks that only the parts
 * still switched on are fetched anew. The last test empties the server's 24/7 list and checks that
 * its row disappears. The servers of both login test classes are stopped after each test.
 */
package app.live.classic;

import static app.live.classic.GeneralSettingsFragmentTest.dashboard;
import static app.live.classic.GeneralSettingsFragmentTest.page;
import static app.live.classic.GeneralSettingsFragmentTest.prefs;
import static app.live.classic.GeneralSettingsFragmentTest.settings;
import static app.live.classic.GeneralSettingsFragmentTest.shown;
import static app.live.classic.GeneralSettingsFragmentTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.pml.media.player.R;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.SettingGeneralActivity;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.LiveChannelModel;
import com.purple.iptv.player.models.VodModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class AutoUpdateSettingsFragmentTest {

    /**
     * One test starts the Xstream server and the others reach the dashboard through the imported
     * helpers, so both servers are stopped here whichever one was used.
     */
    @After
    public void stopServer() {
        new LoginPortalFragmentTest().stopServer();
        new XstreamLoginFragmentTest().stopServer();
    }

    @Test
    public void togglesAreStoredAndShownAgain() throws Exception {
        // The empty hook leaves the server config as it is, unlike the hook in the last test.
        Activity settings = settings(dashboard(config -> { }));
        SettingGeneralActivity host = page(settings, R.string.settings_auto_update);
        assertTrue(shown(host) instanceof AutoUpdateSettingsFragment);
        // With the default server data the 24/7 row is offered, while the automatic-change row
        // used by the background page stays gone here.
        assertEquals(View.VISIBLE, view(host, R.id.ll_auto_updatechannel247).getVisibility());
        assertEquals(View.GONE, view(host, R.id.ll_auto_change).getVisibility());

        // Every choice is on until the user turns it off.
        assertTrue(view(host, R.id.ll_auto_update_movie).isSelected());
        // Each click flips one choice: channels, 24/7 and EPG go off after one click, shows go off
        // and back on after two, and movies are never clicked, so they stay on.
        view(host, R.id.ll_auto_updatechannel).performClick();
        view(host, R.id.ll_auto_updatechannel247).performClick();
        view(host, R.id.ll_auto_update_epg).performClick();
        view(host, R.id.ll_auto_update_shows).performClick();
        view(host, R.id.ll_auto_update_shows).performClick();
        // No save step comes between the clicks and these reads, so each click must write its
        // preference straight away.
        assertFalse(prefs().isAutoUpdateChannels());
        assertFalse(prefs().isAutoUpdateChannels247());
        assertFalse(prefs().isAutoUpdateEpg());
        assertTrue(prefs().isAutoUpdateMovies());
        assertTrue(prefs().isAutoUpdateShows());

        // A fresh page can only show these states by reading them back from the stored
        // preferences.
        SettingGeneralActivity again = page(settings, R.string.settings_auto_update);
        assertFalse(view(again, R.id.ll_auto_updatechannel).isSelected());
        assertFalse(view(again, R.id.ll_auto_updatechannel247).isSelected());
        assertFalse(view(again, R.id.ll_auto_update_epg).isSelected());
        assertTrue(view(again, R.id.ll_auto_update_movie).isSelected());
        assertTrue(view(again, R.id.ll_auto_update_shows).isSelected());
    }

    /**
     * Rewrites a file in the Xstream server's data folder, replacing every quoted exact name with
     * the same name plus " HD", so "City News" becomes "City News HD"; a name that is only part of
     * a longer quoted string is left alone.
     */
    private static void rename(String file, String name) throws IOException {
        Path path = XstreamLoginFragmentTest.data.resolve(file);
        Files.write(path, new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace('"' + name + '"', '"' + name + " HD\"")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void enteringAgainFetchesOnlyThePartsWhoseAutomaticUpdateIsOn() throws Exception {
        XstreamLoginFragmentTest.startServer(config -> { });
        Activity settings = LiveClassicFragmentTest.choose(ExternalPlayerFragmentTest.dashboard(), "Settings");
        // Movies are on by default, so this one click turns their automatic update off before the
        // app starts again.
        view(page(settings, R.string.settings_auto_update), R.id.ll_auto_update_movie).performClick();
        rename("live_streams.json", "City News");
        rename("vod_streams.json", "Night Chase");

        // The renewed start must pass through the fetch screen to reach the dashboard; each step
        // may take up to 10000.
        Activity fetch = AppStart.follow(XstreamLoginFragmentTest.start(), 10000);
        assertTrue(fetch instanceof FetchDataActivity);
        assertTrue(AppStart.follow(fetch, 10000) instanceof DashBoardActivity);
        long uid = XstreamLoginFragmentTest.opened(fetch).getUid();
        // The channel shows its new name, so live channels were fetched again.
        assertEquals("City News HD", ((LiveChannelModel) AppDatabase.getInstance(fetch).getChannelsByCategory(uid, "News").get(0)).getName());
        List<String> movies = new ArrayList<>();
        for (BaseModel movie : AppDatabase.getInstance(fetch).getMovies(uid, "Action")) {
            movies.add(((VodModel) movie).getName());
        }
        // The movie keeps its old name although the server now says "Night Chase HD", so movies
        // were not fetched again; on failure the message lists the stored names.
        assertTrue(movies.toString(), movies.contains("Night Chase"));
    }

    @Test
    public void channels247RowIsHiddenWhenTheServerHasNone() throws Exception {
        // The hook replaces the server's 24/7 file with a comment line and an empty array before
        // the dashboard loads.
        SettingGeneralActivity host = page(settings(dashboard(config -> {
            try {
                Files.write(LoginPortalFragmentTest.data.resolve("streams_247.json"), "// none\n[]".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // The hook may not throw a checked exception, so the I/O error is rethrown
                // unchecked and fails the test.
                throw new IllegalStateException(e);
            }
        })), R.string.settings_auto_update);

        assertEquals(View.GONE, view(host, R.id.ll_auto_updatechannel247).getVisibility());
        assertEquals(View.VISIBLE, view(host, R.id.ll_auto_updatechannel).getVisibility());
    }
}
