package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.VideoPlayerActivity;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.PlayerModel;
import com.purple.iptv.player.models.RemoteConfigModel;
import com.purple.iptv.player.models.SeriesInfoModel;
import com.purple.iptv.player.models.VodModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.common.CommonUtils;
import app.database.AppDatabase;
import app.network.task.BackgroundTask;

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

    public static String formatSpeedText(String download, String upload) {
        return "\u2193 " + download + "  \u2191 " + upload;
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

    /** The 24/7 full-screen list keeps ascending order: no setting reverses it. */
    public static boolean isDescendingSort() {
        return false;
    }

    /** Settings open without a password: the remote config has no setting that locks them. */
    public static boolean canOpenSettings(RemoteConfigModel rc) {
        return true;
    }

    public static boolean isSettingsPasswordProtected(RemoteConfigModel rc) {
        return false;
    }

    /** The address trimmed and without trailing "/"; an already clean address stays as it is. */
    public static String normalizeUrl(String url) {
        String clean = url == null ? "" : url.trim();
        while (clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }
        return clean;
    }

    /** apiUrl?username=U&amp;password=P, URL-encoded ("&amp;" instead of "?" when apiUrl has a query). */
    public static String buildLoginUrl(String apiUrl, String username, String password) {
        try {
            return apiUrl + (apiUrl.contains("?") ? "&" : "?") + "username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A VPN list is configured: the VPN settings page has servers to offer. */
    public static boolean hasVpnConfig(RemoteConfigModel rc) {
        return rc != null && !rc.getVpn_url().isEmpty();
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

    /** The day of the moment ("yyyy-MM-dd" in the device time zone), to compare days. */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    /** The date text re-written from one pattern to another; the text itself when it does not parse. */
    public static String convertDateFormat(String value, String fromPattern, String toPattern) {
        try {
            return new SimpleDateFormat(toPattern, Locale.US).format(new SimpleDateFormat(fromPattern, Locale.US).parse(value));
        } catch (ParseException | NullPointerException e) {
            return value;
        }
    }

    /** The URL with the parameters appended as a query string, URL-encoded, in the map's order. */
    public static String buildUrl(String base, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(base).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /** Whether profiles hang under a parent profile; here each profile is a connection of its own (SubProfileActivity). */
    public static boolean hasParentProfile(Context context) {
        return false;
    }

    /**
     * Plays a movie or an episode and keeps it in the connection's recents (an episode under its
     * series): the in-app player for "" or a built-in player id, else the external player's package.
     */
    public static void playStream(Context ctx, ConnectionInfoModel connection, BaseModel item, String playerPackage, Bundle extras, boolean resume) {
        String url = CommonUtils.buildMediaUrl(ctx, connection, item);
        boolean movie = item instanceof VodModel;
        String recentId = movie ? ((VodModel) item).getStream_id() : ((SeriesInfoModel.Episodes) item).getSeries_id();
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                AppDatabase.getInstance(ctx).addRecent(connection.getUid(), recentId, movie ? "movie" : "series");
                return null;
            }
        }.execute();
        if (playerPackage == null || playerPackage.isEmpty() || AppConstants.DEFAULT_PLAYER.equals(playerPackage)
                || AppConstants.SECOND_PLAYER.equals(playerPackage)) {
            PlayerModel playerModel = new PlayerModel();
            playerModel.setMedia_name(movie ? ((VodModel) item).getName() : ((SeriesInfoModel.Episodes) item).getTitle());
            playerModel.setMedia_url(url);
            playerModel.setWhat(playerPackage);
            Intent intent = new Intent(ctx, VideoPlayerActivity.class);
            intent.putExtra("player_model", playerModel);
            ctx.startActivity(intent);
        } else {
            CommonUtils.openExternalPlayer(ctx, playerPackage, url);
        }
    }
}
