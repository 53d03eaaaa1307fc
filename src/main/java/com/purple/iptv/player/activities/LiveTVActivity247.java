package com.purple.iptv.player.activities;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.pml.media.player.R;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.LiveChannel247WithEpgModel;
import com.purple.iptv.player.models.LiveChannelModel247;
import com.purple.iptv.player.models.SubscriptionModel;
import com.purple.iptv.player.views.PlayerVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.CommonUtils;
import app.database.AppDatabase;
import app.network.task.BackgroundTask;
import app.ui.liveclassic.LiveClassicFragment;
import app.ui.liveclassic.LiveFullScreenFragment;
import app.utils.AppFlags;

/** 24/7 channels: the classic channel list over the built-in player, which can also fill the screen under its overlay. */
public class LiveTVActivity247 extends AppCompatActivity {

    public ConnectionInfoModel connectionInfoModel;
    public BaseModel currentChannel;
    public String currentCategory;
    /** Kept empty: the list then loads each category from the database. */
    public Map<String, List<BaseModel>> channelListMap = new HashMap<>();
    public List<LiveChannelModel247> groupList;
    public SubscriptionModel appConfig = new SubscriptionModel();
    public Object rewardedAd;
    public String mediaType = "24_7";
    public PlayerVideoView vlcVideoView;
    /** Always false here: the overlay's radio path reads only channelListMap. */
    public boolean isRadio;
    /** From the extras isfromsearch / isFromEpg; handed on when the player is switched. */
    public boolean isFromSearch;
    public boolean isFromEpg;

    /** P2P statistics for the full-screen overlay: download and upload as text, peers as an Integer. */
    public interface P2PStatsListener {
        void onDownload(Object... stats);

        void onPeers(Object... stats);

        void onUpload(Object... stats);
    }

    /** The player of the playing stream, once prepared: its tracks feed the subtitle and options dialogs. */
    private MediaPlayer mediaPlayer;
    private boolean isFullScreen;
    private LiveClassicFragment classicFragment;
    /** The full-screen overlay while isFullScreen, else null. */
    private LiveFullScreenFragment fullScreenFragment;
    // Posted, so that the list's own session listener has taken the session first.
    private final SessionManagerListener<CastSession> castListener = MovieSeriesActivity.castListener(() -> vlcVideoView.post(() -> {
        if (currentChannel != null) {
            playLiveChannel(unwrap(currentChannel));
        }
    }));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_tv);
        vlcVideoView = findViewById(R.id.video_view);
        connectionInfoModel = (ConnectionInfoModel) getIntent().getSerializableExtra("connectionInfoModel");
        currentChannel = (BaseModel) getIntent().getSerializableExtra("currentPlayingChannel");
        currentCategory = getIntent().getStringExtra("currentlySelectedGroupName");
        isFromSearch = getIntent().getBooleanExtra("isfromsearch", false);
        isFromEpg = getIntent().getBooleanExtra("isFromEpg", false);
        vlcVideoView.setOnPreparedListener(player -> mediaPlayer = player);
        CastContext.getSharedInstance(this).getSessionManager().addSessionManagerListener(castListener, CastSession.class);
        new BackgroundTask<Void, List<LiveChannelModel247>>() {
            @Override
            public List<LiveChannelModel247> doInBackground(Void... voids) {
                return loadCategories(LiveTVActivity247.this, connectionInfoModel);
            }

            @Override
            public void onPostExecute(List<LiveChannelModel247> categories) {
                groupList = categories;
                if (currentCategory == null && categories.size() > 1) {
                    currentCategory = categories.get(1).getCategory_name();
                }
                // After a player switch the channel handed on plays again, now on the other engine.
                if (currentChannel != null) {
                    playLiveChannel(unwrap(currentChannel));
                }
                switchPlayerMode("live_fullscreen".equals(getIntent().getStringExtra("media_type")) ? 1 : 0);
            }
        }.execute();
    }

    /** The favourites entry followed by the connection's 24/7 categories. */
    static List<LiveChannelModel247> loadCategories(Context context, ConnectionInfoModel connection) {
        List<LiveChannelModel247> categories = new ArrayList<>();
        LiveChannelModel247 favourites = new LiveChannelModel247();
        favourites.setCategory_name(LiveTVActivity.FAVOURITES);
        categories.add(favourites);
        categories.addAll(AppDatabase.getInstance(context).get247Categories(connection.getUid()));
        return categories;
    }

    @Override
    protected void onDestroy() {
        CastContext.getSharedInstance(this).getSessionManager().removeSessionManagerListener(castListener, CastSession.class);
        super.onDestroy();
    }

    public static boolean isChannelWithEpg(BaseModel model) {
        return model instanceof LiveChannel247WithEpgModel;
    }

    private static LiveChannelModel247 unwrap(BaseModel model) {
        return isChannelWithEpg(model) ? ((LiveChannel247WithEpgModel) model).getLiveTVModel() : (LiveChannelModel247) model;
    }

    /** Index in groupList of currentCategory, worked out anew on each call; -1 when absent. */
    public int getCurrentCategoryIndex() {
        if (groupList == null || currentCategory == null) {
            return -1;
        }
        for (int i = 0; i < groupList.size(); i++) {
            if (currentCategory.equals(groupList.get(i).getCategory_name())) {
                return i;
            }
        }
        return -1;
    }

    /** Index in the list of the playing channel, compared by stream id; -1 when absent. */
    public int getCurrentChannelIndex(List<BaseModel> channels) {
        if (channels == null || currentChannel == null) {
            return -1;
        }
        String streamId = unwrap(currentChannel).getStream_id();
        for (int i = 0; i < channels.size(); i++) {
            if (unwrap(channels.get(i)).getStream_id().equals(streamId)) {
                return i;
            }
        }
        return -1;
    }

    /** Casts the channel while a cast session is connected; else plays it here or in the chosen external player. */
    public void playLiveChannel(LiveChannelModel247 channel) {
        if (currentChannel == null) {
            currentChannel = channel;
        }
        String url = CommonUtils.liveStreamUrl(this, connectionInfoModel, channel.getStream_id(), "ts");
        if (AppFlags.castSession != null && AppFlags.castSession.isConnected() && classicFragment != null) {
            classicFragment.playOnCast(url);
            return;
        }
        CommonUtils.playInChosenPlayer(this, vlcVideoView, url);
    }

    /** 1: the player fills the screen under the full-screen overlay; 0: the channel list shows again. */
    public void switchPlayerMode(int mode) {
        isFullScreen = mode == 1;
        fullScreenFragment = isFullScreen ? LiveFullScreenFragment.newInstance(null, null) : null;
        classicFragment = isFullScreen ? null : LiveClassicFragment.newInstance(null, null);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                isFullScreen ? fullScreenFragment : classicFragment).commit();
    }

    /**
     * True when the second built-in engine is the chosen live player; after a player switch, the
     * engine the switch asked for (isswitchtovlc: back to the default one).
     */
    public boolean isExoPlayer() {
        return LiveTVActivity.isExoPlayer(getIntent());
    }

    /** No P2P engine here reports statistics, so the listener is never called. */
    public void setP2PStatsListener(P2PStatsListener listener) {
    }

    /** The second engine's options: its audio tracks. */
    public void showExoPlayerOptions() {
        LiveTVActivity.showTracks(this, mediaPlayer, "Audio", MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, false);
    }

    /** The subtitle tracks of the stream, and Off. */
    public void showSubtitleTracks() {
        LiveTVActivity.showTracks(this, mediaPlayer, "Subtitles", MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, true);
    }

    /** Both built-in engines play in the same view here, so they share its aspect modes. */
    public void changeExoAspectRatio() {
        vlcVideoView.autochnageaspectratio();
    }

    public void onCastStarted() {
        vlcVideoView.pause();
    }

    public void onCastDisconnected() {
        if (currentChannel != null) {
            playLiveChannel(unwrap(currentChannel));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isFullScreen && classicFragment != null && classicFragment.handleKeyEvent(keyCode, event)) {
            return true;
        }
        boolean overlayShown = fullScreenFragment != null && fullScreenFragment.getView() != null;
        if (overlayShown && keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            fullScreenFragment.showCatchUp();
            return true;
        }
        if (overlayShown && fullScreenFragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (fullScreenFragment != null && fullScreenFragment.getView() != null && fullScreenFragment.handleBackPressed()) {
            return;
        }
        if (isFullScreen) {
            switchPlayerMode(0);
        } else if (classicFragment == null || !classicFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }
}
