/*
 * Robolectric tests of the background settings page, run with native graphics so that decoded
 * images have real pixels. One test picks a server image and checks the stored URL, the image
 * shown behind the page, and the image on the dashboard at the next start. Another switches on
 * automatic change and checks that the image grid hides and that each dashboard opening shows the
 * next image from the config. The last removes the images from the config and turns off automatic
 * change, and then checks that the page offers neither. Two images count as the same when their
 * top-left pixels match.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.SettingGeneralActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.utils.AppFlags;
import stubs.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class GeneralSettingsFragment2Test {

    @After
    public void stopServer() {
        new LoginPortalFragmentTest().stopServer();
        // The chosen background is also kept in this static field, which outlives the test's
        // activities, so it is cleared before the next test.
        AppFlags.selectedBackground = null;
    }

    static RecyclerView images(SettingGeneralActivity host) {
        return view(host, R.id.recycler_background);
    }

    @Test
    public void pickedImageIsShownBehindTheSettings() throws Exception {
        Activity settings = settings(dashboard(config -> { }));
        SettingGeneralActivity host = page(settings, R.string.settings_background);
        assertTrue(shown(host) instanceof GeneralSettingsFragment2);
        assertTrue(view(host, R.id.ll_manual_change).isSelected());
        // The config offers three images, and position 1 must be bound before it can be clicked;
        // until something is picked, the page shows no background.
        assertTrue(AppStart.waitUntil(() -> images(host).findViewHolderForAdapterPosition(1) != null, 5000));
        assertEquals(3, images(host).getAdapter().getItemCount());
        assertNull(host.binding.imageBackground.getDrawable());

        images(host).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Position 1 stands for the forest image under the server's domain URL, and this full URL
        // is what gets stored.
        String forest = host.connectionInfoModel.getDomain_url() + "/images/bg_forest.png";
        assertEquals(forest, prefs().getSelectedBackground());
        assertTrue(host.backgroundChanged);
        assertTrue(AppStart.waitUntil(() -> host.binding.imageBackground.getDrawable() != null, 5000));

        SettingGeneralActivity again = page(settings, R.string.settings_background);
        assertTrue(AppStart.waitUntil(() -> again.binding.imageBackground.getDrawable() != null, 5000));
        // The dashboard opened by the next start must show the same image, compared by the
        // top-left pixel against the image decoded straight from its URL.
        assertEquals(colour(forest), background(reopenedDashboard()));
    }

    /** The dashboard as the next start opens it: the saved list enters the last connection again. */
    static Activity reopenedDashboard() throws Exception {
        // The next start is followed to the dashboard with a limit of 10000.
        Activity dashboard = AppStart.follow(LoginPortalFragmentTest.start(), 10000);
        assertTrue(dashboard instanceof DashBoardActivity);
        return dashboard;
    }

    /** The colour of the dashboard's background image once it has loaded. */
    static int background(Activity dashboard) throws Exception {
        ImageView image = dashboard.findViewById(R.id.image_background);
        assertTrue(AppStart.waitUntil(() -> image.getDrawable() != null, 5000));
        // Assumes the loaded image is a bitmap drawable, and takes its top-left pixel.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    static int colour(String url) throws IOException {
        // The stream is closed by the try block even when decoding fails.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in).getPixel(0, 0);
        }
    }

    @Test
    public void automaticChangeHidesTheImagesAndIsKept() throws Exception {
        Activity settings = settings(dashboard(config -> { }));
        SettingGeneralActivity host = page(settings, R.string.settings_background);

        // Switching on automatic change is stored at once; the grid then hides and the manual row
        // loses its selection.
        view(host, R.id.ll_auto_change).performClick();
        assertTrue(prefs().isBackgroundAutoChange());
        assertEquals(View.GONE, images(host).getVisibility());
        assertFalse(view(host, R.id.ll_manual_change).isSelected());

        SettingGeneralActivity again = page(settings, R.string.settings_background);
        assertTrue(view(again, R.id.ll_auto_change).isSelected());
        assertEquals(View.GONE, images(again).getVisibility());
        // The dashboard shows the config's images in turn, another one each time it opens.
        List<String> backgrounds = new ArrayList<>(prefs().getRemoteConfig().getImageBackArray());
        // The first reopened dashboard shows the first image and the second shows the second, so
        // each opening moves on by one.
        assertEquals(colour(backgrounds.get(0)), background(reopenedDashboard()));
        assertEquals(colour(backgrounds.get(1)), background(reopenedDashboard()));

        // Going back to manual change clears the preference and shows the grid again.
        view(again, R.id.ll_manual_change).performClick();
        assertFalse(prefs().isBackgroundAutoChange());
        assertEquals(View.VISIBLE, images(again).getVisibility());
    }

    @Test
    public void configWithoutImagesOrAutomaticChangeOffersNeither() throws Exception {
        SettingGeneralActivity host = page(settings(dashboard(config -> {
            // The hook drops the image list from the config and turns off automatic change before
            // the dashboard loads.
            config.remove("imageBackArray");
            config.addProperty("background_auto_change", false);
        })), R.string.settings_background);

        assertEquals(View.GONE, view(host, R.id.ll_auto_change).getVisibility());
        assertEquals(View.VISIBLE, view(host, R.id.ll_manual_change).getVisibility());
        // With no images the grid never gets an adapter, and the automatic row is hidden while the
        // manual row stays.
        assertNull(images(host).getAdapter());
    }
}
