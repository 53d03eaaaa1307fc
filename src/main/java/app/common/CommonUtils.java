/*
 * Static helpers shared by the screens. They build a server's stream addresses from a connection
 * and send them to a cast session, the in-app video view or an external player app. They also load
 * images, convert sizes, detect TV mode and show simple dialogs. buildStreamUrl is the base:
 * buildMediaUrl and liveStreamUrl give it a type and an id, and castStream uses both. castStream
 * reads the cast session held in AppFlags, and updateFavourite writes through the AppDatabase
 * singleton on a background task.
 */
package app.common;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.LiveChannel247WithEpgModel;
import com.purple.iptv.player.models.LiveChannelModel;
import com.purple.iptv.player.models.LiveChannelModel247;
import com.purple.iptv.player.models.LiveChannelWithEpgModel;
import com.purple.iptv.player.models.RemoteConfigModel;
import com.purple.iptv.player.models.SeriesInfoModel;
import com.purple.iptv.player.models.VodModel;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.database.AppDatabase;
import app.network.task.BackgroundTask;
import app.util.AppConstants;
import app.util.AppUtils;
import app.utils.AppFlags;

public final class CommonUtils {

    private CommonUtils() {
    }

    public static SimpleDateFormat getTimeFormat(Context ctx) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    public static boolean isTvDevice(Context ctx) {
        UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UI mode service counts as not a TV.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** Shows the placeholder, then the image whose address is stored under the key in the app's preferences, if any. */
    public static void loadImage(Context ctx, String key, ImageView target, int placeholderRes) {
        // The placeholder is set first, so the view shows it even when no address is stored and
        // Glide is never called.
        target.setImageResource(placeholderRes);
        // A missing key yields the empty default, which skips the load below.
        String url = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString(key, "");
        if (!url.isEmpty()) {
            // The placeholder also serves as the error image, so a failed download leaves the
            // placeholder in place.
            Glide.with(ctx).load(url).placeholder(placeholderRes).error(placeholderRes).into(target);
        }
    }

    /** Whether connections are entered through their sub-profile choice. */
    public static boolean isSubUserProfile(RemoteConfigModel rc) {
        // A null config counts as no sub-profile.
        return rc != null && rc.isSub_user_profile();
    }

    public static boolean isAdLoaded(Object rewardedAd) {
        // Only a null check; any non-null object counts as loaded.
        return rewardedAd != null;
    }

    public static void showRewardedUnlockDialog(Activity activity, String header, String text, Object rewardedAd) {
        new AlertDialog.Builder(activity)
                .setTitle(header)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The server's stream address: domain/type/username/password/streamId.ext; null without a connection. */
    public static String buildStreamUrl(Context ctx, ConnectionInfoModel connection, String type, String streamId, String ext) {
        // The null result passes on to buildMediaUrl, liveStreamUrl and castStream.
        if (connection == null) {
            return null;
        }
        // Parts are joined as they are, without encoding. With type "movie", id "42" and ext
        // "mkv", this gives D/movie/U/P/42.mkv, where D, U and P are the connection's domain,
        // username and password.
        return connection.getDomain_url() + "/" + type + "/" + connection.getUsername() + "/"
                + connection.getPassword() + "/" + streamId + "." + ext;
    }

    /** A movie's /movie/U/P/ID.ext or an episode's /series/U/P/ID.ext address. */
    public static String buildMediaUrl(Context ctx, ConnectionInfoModel connection, BaseModel item) {
        if (item instanceof VodModel) {
            return buildStreamUrl(ctx, connection, "movie", ((VodModel) item).getStream_id(), ((VodModel) item).getContainer_extension());
        }
        // Anything that is not a VodModel must be an episode, or this cast throws
        // ClassCastException.
        SeriesInfoModel.Episodes episode = (SeriesInfoModel.Episodes) item;
        return buildStreamUrl(ctx, connection, "series", episode.getId(), episode.getContainer_extension());
    }

    /** The display width in pixels. */
    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, not the context's. For example, 3 dp at density 1.5 is
        // 4.5, which Math.round makes 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void openExternalPlayer(Context ctx, String playerPackage, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        // Pinning the package sends the intent only to that app. When it is absent, startActivity
        // throws and the toast below reports it.
        intent.setPackage(playerPackage);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, "Player " + playerPackage + " is not installed", Toast.LENGTH_LONG).show();
        }
    }

    /** Loads a live or 24/7 channel, a movie or an episode into the connected cast session. */
    public static void castStream(Context ctx, ConnectionInfoModel connection, BaseModel item) {
        // Both checks are needed: a session can exist without a remote media client, and the load
        // calls below need the client.
        if (AppFlags.castSession == null || AppFlags.castSession.getRemoteMediaClient() == null) {
            return;
        }
        if (item instanceof VodModel || item instanceof SeriesInfoModel.Episodes) {
            // Exactly one of movie and episode is non-null from here on.
            VodModel movie = item instanceof VodModel ? (VodModel) item : null;
            SeriesInfoModel.Episodes episode = movie == null ? (SeriesInfoModel.Episodes) item : null;
            // The subtitle is the movie's category or, for an episode of season 2, "Season 2". The
            // same image is passed as both artwork arguments.
            MediaInfo mediaInfo = AppUtils.buildMediaInfo(movie != null ? movie.getName() : episode.getTitle(),
                    movie != null ? movie.getCategory_name() : "Season " + episode.getSeason(), "", 0,
                    buildMediaUrl(ctx, connection, item), "video/*", movie != null ? movie.getStream_icon() : episode.getMovie_image(),
                    movie != null ? movie.getStream_icon() : episode.getMovie_image(), null);
            AppFlags.castSession.getRemoteMediaClient().load(new MediaLoadRequestData.Builder()
                    .setMediaInfo(mediaInfo).setAutoplay(true).build());
            return;
        }
        if (item instanceof LiveChannel247WithEpgModel) {
            // Unwrapping first lets the 24/7 branch below handle wrapped 24/7 channels too.
            item = ((LiveChannel247WithEpgModel) item).getLiveTVModel();
        }
        if (item instanceof LiveChannelModel247) {
            // The fields a cast needs, copied onto a live channel.
            LiveChannelModel247 channel247 = (LiveChannelModel247) item;
            LiveChannelModel copy = new LiveChannelModel();
            copy.setName(channel247.getName());
            copy.setCategory_name(channel247.getCategory_name());
            copy.setStream_id(channel247.getStream_id());
            copy.setStream_icon(channel247.getStream_icon());
            item = copy;
        }
        // By now the item must be a LiveChannelWithEpgModel or a LiveChannelModel; any other type
        // throws ClassCastException here.
        LiveChannelModel channel = item instanceof LiveChannelWithEpgModel ? ((LiveChannelWithEpgModel) item).getLiveTVModel() : (LiveChannelModel) item;
        // Requests the m3u8 type, which matches the HLS MIME type given to the cast receiver.
        String url = liveStreamUrl(ctx, connection, channel.getStream_id(), "m3u8");
        MediaInfo mediaInfo = AppUtils.buildMediaInfo(channel.getName(), channel.getCategory_name(), "", 0, url,
                "application/x-mpegurl", channel.getStream_icon(), channel.getStream_icon(), null);
        AppFlags.castSession.getRemoteMediaClient().load(new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo).setAutoplay(true).build());
    }

    /** A live channel's address: its stream id when that is one already (M3U), else the account's URL of that type. */
    public static String liveStreamUrl(Context ctx, ConnectionInfoModel connection, String streamId, String type) {
        // Any stream id that contains "http" is returned unchanged. Otherwise an id "123" with
        // type "m3u8" becomes D/live/U/P/123.m3u8. A null stream id throws.
        return streamId.contains("http") ? streamId : buildStreamUrl(ctx, connection, "live", streamId, type);
    }

    /** Plays the URL in the view when a built-in player is chosen, else hands it to the chosen external player. */
    public static void playInChosenPlayer(Context ctx, VideoView view, String url) {
        String player = MyApplication.getInstance().getPrefManager().getDefaultPlayer();
        // Only these two values play in the view; any other stored value is used as the package
        // name of an external player.
        if (AppConstants.DEFAULT_PLAYER.equals(player) || AppConstants.SECOND_PLAYER.equals(player)) {
            view.setVideoURI(Uri.parse(url));
            view.start();
        } else {
            openExternalPlayer(ctx, player, url);
        }
    }

    /** Stores the live or 24/7 channel's favourite flag ("add" sets it, anything else clears it) off the main thread. */
    public static void updateFavourite(String action, BaseModel item, Context ctx) {
        // The match ignores case, so "ADD" also sets the flag. The value is fixed here, before the
        // task captures it.
        boolean favourite = "add".equalsIgnoreCase(action);
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                // 24/7 channels are checked first because they are stored in their own table.
                if (item instanceof LiveChannelModel247) {
                    LiveChannelModel247 channel247 = (LiveChannelModel247) item;
                    // The row is keyed by the channel's connection id and stream id.
                    AppDatabase.getInstance(ctx).update247Favourite(channel247.getConnection_id(), channel247.getStream_id(), favourite);
                    return null;
                }
                // Every item that is not a 24/7 channel must be a LiveChannelWithEpgModel or a
                // LiveChannelModel.
                LiveChannelModel channel = item instanceof LiveChannelWithEpgModel ? ((LiveChannelWithEpgModel) item).getLiveTVModel() : (LiveChannelModel) item;
                AppDatabase.getInstance(ctx).updateLiveFavourite(channel.getConnection_id(), channel.getStream_id(), favourite);
                return null;
            }
        }.execute();
    }
}
