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
import com.purple.iptv.player.activities.SettingGeneralActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class AutoUpdateSettingsFragmentTest {

    @After
    public void stopServer() {
        new LoginPortalFragmentTest().stopServer();
    }

    @Test
    public void togglesAreStoredAndShownAgain() throws Exception {
        Activity settings = settings(dashboard(config -> { }));
        SettingGeneralActivity host = page(settings, R.string.settings_auto_update);
        assertTrue(shown(host) instanceof AutoUpdateSettingsFragment);
        assertEquals(View.VISIBLE, view(host, R.id.ll_auto_updatechannel247).getVisibility());
        assertEquals(View.GONE, view(host, R.id.ll_auto_change).getVisibility());

        view(host, R.id.ll_auto_updatechannel).performClick();
        view(host, R.id.ll_auto_updatechannel247).performClick();
        view(host, R.id.ll_auto_update_epg).performClick();
        view(host, R.id.ll_auto_update_shows).performClick();
        view(host, R.id.ll_auto_update_shows).performClick();
        assertTrue(prefs().isAutoUpdateChannels());
        assertTrue(prefs().isAutoUpdateChannels247());
        assertTrue(prefs().isAutoUpdateEpg());
        assertFalse(prefs().isAutoUpdateMovies());
        assertFalse(prefs().isAutoUpdateShows());

        SettingGeneralActivity again = page(settings, R.string.settings_auto_update);
        assertTrue(view(again, R.id.ll_auto_updatechannel).isSelected());
        assertTrue(view(again, R.id.ll_auto_updatechannel247).isSelected());
        assertTrue(view(again, R.id.ll_auto_update_epg).isSelected());
        assertFalse(view(again, R.id.ll_auto_update_movie).isSelected());
        assertFalse(view(again, R.id.ll_auto_update_shows).isSelected());
    }

    @Test
    public void channels247RowIsHiddenWhenTheServerHasNone() throws Exception {
        SettingGeneralActivity host = page(settings(dashboard(config -> {
            try {
                Files.write(LoginPortalFragmentTest.data.resolve("streams_247.json"), "// none\n[]".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        })), R.string.settings_auto_update);

        assertEquals(View.GONE, view(host, R.id.ll_auto_updatechannel247).getVisibility());
        assertEquals(View.VISIBLE, view(host, R.id.ll_auto_updatechannel).getVisibility());
    }
}
