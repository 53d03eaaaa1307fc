package app.common;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.LiveChannelModel;
import com.purple.iptv.player.models.LiveChannelWithEpgModel;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.database.AppDatabase;
import app.network.task.BackgroundTask;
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
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isAdLoaded(Object rewardedAd) {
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
        if (connection == null) {
            return null;
        }
        return connection.getDomain_url() + "/" + type + "/" + connection.getUsername() + "/"
                + connection.getPassword() + "/" + streamId + "." + ext;
    }

    public static void openExternalPlayer(Context ctx, String playerPackage, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        intent.setPackage(playerPackage);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, "Player " + playerPackage + " is not installed", Toast.LENGTH_LONG).show();
        }
    }

    /** Loads a live channel into the connected cast session. */
    public static void castStream(Context ctx, ConnectionInfoModel connection, BaseModel item) {
        if (AppFlags.castSession == null || AppFlags.castSession.getRemoteMediaClient() == null) {
            return;
        }
        LiveChannelModel channel = item instanceof LiveChannelWithEpgModel ? ((LiveChannelWithEpgModel) item).getLiveTVModel() : (LiveChannelModel) item;
        String url = channel.getStream_id().contains("http") ? channel.getStream_id()
                : buildStreamUrl(ctx, connection, "live", channel.getStream_id(), "m3u8");
        MediaInfo mediaInfo = AppUtils.buildMediaInfo(channel.getName(), channel.getCategory_name(), "", 0, url,
                "application/x-mpegurl", channel.getStream_icon(), channel.getStream_icon(), null);
        AppFlags.castSession.getRemoteMediaClient().load(new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo).setAutoplay(true).build());
    }

    /** Stores the channel's favourite flag ("add" sets it, anything else clears it) off the main thread. */
    public static void updateFavourite(String action, BaseModel item, Context ctx) {
        LiveChannelModel channel = item instanceof LiveChannelWithEpgModel ? ((LiveChannelWithEpgModel) item).getLiveTVModel() : (LiveChannelModel) item;
        boolean favourite = "add".equalsIgnoreCase(action);
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                AppDatabase.getInstance(ctx).updateLiveFavourite(channel.getConnection_id(), channel.getStream_id(), favourite);
                return null;
            }
        }.execute();
    }
}
