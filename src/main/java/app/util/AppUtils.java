package app.util;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.models.RemoteConfigModel;

import java.util.List;
import java.util.Locale;

public final class AppUtils {

    private AppUtils() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /** A rate such as "1.2 MB/s" (or "Mb/s" when bits is true). */
    public static String formatSpeed(double bytesPerSec, boolean bits) {
        double value = bits ? bytesPerSec * 8 : bytesPerSec;
        String unit = bits ? "b/s" : "B/s";
        String[] prefixes = {"", "K", "M", "G"};
        int i = 0;
        while (value >= 1024 && i < prefixes.length - 1) {
            value /= 1024;
            i++;
        }
        return String.format(Locale.US, i == 0 ? "%.0f %s%s" : "%.1f %s%s", value, prefixes[i], unit);
    }

    public static String formatSpeedText(String first, String second) {
        return "\u2193 " + first + "  \u2191 " + second;
    }

    /** The channel queries join each channel with its guide when true; the guide then loads per row. */
    public static boolean isEpgListEnabled() {
        return false;
    }

    /** The remote config runs the app on Xtream accounts: any app_mode but "M3U" (also when none is stored). */
    public static boolean isXstreamMode() {
        RemoteConfigModel rc = MyApplication.getRemoteConfig();
        return rc == null || !"M3U".equalsIgnoreCase(rc.getApp_mode());
    }

    /** Settings open without a password: the remote config has no setting that locks them. */
    public static boolean canOpenSettings(RemoteConfigModel rc) {
        return true;
    }

    public static boolean isSettingsPasswordProtected(RemoteConfigModel rc) {
        return false;
    }

    public static MediaInfo buildMediaInfo(String title, String subTitle, String studio, int duration, String url,
                                           String mimeType, String imgUrl, String bigImgUrl, List<MediaTrack> tracks) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        metadata.putString(MediaMetadata.KEY_SUBTITLE, subTitle);
        metadata.putString(MediaMetadata.KEY_STUDIO, studio);
        if (imgUrl != null && !imgUrl.isEmpty()) {
            metadata.addImage(new WebImage(Uri.parse(imgUrl)));
        }
        if (bigImgUrl != null && !bigImgUrl.isEmpty()) {
            metadata.addImage(new WebImage(Uri.parse(bigImgUrl)));
        }
        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType(mimeType)
                .setMetadata(metadata)
                .setStreamDuration(duration)
                .setMediaTracks(tracks)
                .build();
    }
}
