package com.purple.iptv.player.activities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.LiveChannelModel;
import com.purple.iptv.player.models.LiveChannelWithEpgModel;
import com.purple.iptv.player.models.SubscriptionModel;
import com.purple.iptv.player.views.PlayerVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.CommonUtils;
import app.database.AppDatabase;
import app.live.classic.LiveClassicFragment;
import app.live.classic.LiveClassicFragment2;
import app.live.classic.LiveFullScreenFragment;
import app.live.classic.LiveFullScreenFragment2;
import app.network.task.BackgroundTask;
import app.util.AppConstants;
import app.utils.AppFlags;

/** Live TV: the classic channel list over the built-in player, which can also fill the screen. */
public class LiveTVActivity extends AppCompatActivity {

    public static final String FAVOURITES = "FAVOURITES";

    public ConnectionInfoModel connectionInfoModel;
    public BaseModel currentlyPlayingModel;
    public String currentCategoryName;
    /** Kept empty: every fragment then loads its category from the database. */
    public Map<String, List<BaseModel>> categoryChannelMap = new HashMap<>();
    public List<LiveChannelModel> categoryList;
    public boolean isFullScreen;
    public String popupTitle;
    public SubscriptionModel subscriptionModel = new SubscriptionModel();
    public Object rewardedAd;
    public PlayerVideoView mainPlayerView;
    /** True for the radio stations (media_type "radio"); the full-screen overlay then lists them. */
    public boolean isRadio;
    /** From the extras isfromsearch / isFromEpg; handed on when the player is switched. */
    public boolean isFromSearch;
    public boolean isFromEpg;
    /** Set by whoever wants the full-screen overlay to open the catch-up list; the overlay clears it. */
    public static boolean openCatchUpOnStart;

    /** P2P statistics for the full-screen overlay: download and upload as text, peers as an Integer. */
    public interface P2pListener {
        void onDownload(Object... stats);

        void onPeers(Object... stats);

        void onUpload(Object... stats);
    }

    /** The full-screen overlay while isFullScreen, else null. */
    private Fragment fullScreenFragment;
    /** The player of the playing stream, once prepared: its tracks feed the subtitle and options dialogs. */
    private MediaPlayer mediaPlayer;

    private LiveClassicFragment classicFragment;
    private LiveClassicFragment2 radioFragment;
    private final SessionManagerListener<CastSession> castListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            AppFlags.castSession = session;
            if (radioFragment != null && radioFragment.isAdded()) {
                radioFragment.updateCastButtons();
            }
            // Posted, so that the list's own session listener has taken the session first.
            mainPlayerView.post(() -> {
                if (currentlyPlayingModel != null) {
                    playChannel(unwrap(currentlyPlayingModel));
                }
            });
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            AppFlags.castSession = null;
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            AppFlags.castSession = null;
            if (radioFragment != null && radioFragment.isAdded()) {
                radioFragment.updateCastButtons();
            }
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            AppFlags.castSession = session;
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            AppFlags.castSession = null;
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_tv);
        mainPlayerView = findViewById(R.id.video_view);
        connectionInfoModel = (ConnectionInfoModel) getIntent().getSerializableExtra("connectionInfoModel");
        currentlyPlayingModel = (BaseModel) getIntent().getSerializableExtra("currentPlayingChannel");
        currentCategoryName = getIntent().getStringExtra("currentlySelectedGroupName");
        popupTitle = getIntent().getStringExtra("media_type") == null ? "live" : getIntent().getStringExtra("media_type");
        isRadio = "radio".equals(popupTitle);
        isFromSearch = getIntent().getBooleanExtra("isfromsearch", false);
        isFromEpg = getIntent().getBooleanExtra("isFromEpg", false);
        mainPlayerView.setOnPreparedListener(player -> mediaPlayer = player);
        CastContext.getSharedInstance(this).getSessionManager().addSessionManagerListener(castListener, CastSession.class);
        new BackgroundTask<Void, List<LiveChannelModel>>() {
            @Override
            public List<LiveChannelModel> doInBackground(Void... voids) {
                return loadCategories(LiveTVActivity.this, connectionInfoModel, isRadio);
            }

            @Override
            public void onPostExecute(List<LiveChannelModel> categories) {
                categoryList = categories;
                if (currentCategoryName == null && categories != null && categories.size() > 1) {
                    currentCategoryName = categories.get(1).getCategory_name();
                }
                changeScreenMode("live_fullscreen".equals(getIntent().getStringExtra("media_type")) ? 1 : 0);
                // A channel handed in (currentPlayingChannel: the guide, a player switch) plays at once.
                if (currentlyPlayingModel != null) {
                    playChannel(unwrap(currentlyPlayingModel));
                }
            }
        }.execute();
    }

    /** The favourites entry followed by the connection's live (or radio) categories. */
    static List<LiveChannelModel> loadCategories(Context context, ConnectionInfoModel connection, boolean radio) {
        List<LiveChannelModel> categories = new ArrayList<>();
        LiveChannelModel favourites = new LiveChannelModel();
        favourites.setCategory_name(FAVOURITES);
        categories.add(favourites);
        AppDatabase db = AppDatabase.getInstance(context);
        categories.addAll(radio ? db.getRadioCategories(connection.getUid()) : db.getLiveCategories(connection.getUid()));
        return categories;
    }

    @Override
    protected void onDestroy() {
        CastContext.getSharedInstance(this).getSessionManager().removeSessionManagerListener(castListener, CastSession.class);
        super.onDestroy();
    }

    public static boolean isChannelWithEpg(BaseModel model) {
        return model instanceof LiveChannelWithEpgModel;
    }

    private static LiveChannelModel unwrap(BaseModel model) {
        return isChannelWithEpg(model) ? ((LiveChannelWithEpgModel) model).getLiveTVModel() : (LiveChannelModel) model;
    }

    /** Index in categoryList of currentCategoryName, worked out anew on each call; -1 when absent. */
    public int getCurrentCategoryIndex() {
        if (categoryList == null || currentCategoryName == null) {
            return -1;
        }
        for (int i = 0; i < categoryList.size(); i++) {
            if (currentCategoryName.equals(categoryList.get(i).getCategory_name())) {
                return i;
            }
        }
        return -1;
    }

    /** Index in the list of the playing channel, compared by stream id; -1 when absent. */
    public int getCurrentChannelIndex(List<BaseModel> channels) {
        if (channels == null || currentlyPlayingModel == null) {
            return -1;
        }
        String streamId = unwrap(currentlyPlayingModel).getStream_id();
        for (int i = 0; i < channels.size(); i++) {
            if (unwrap(channels.get(i)).getStream_id().equals(streamId)) {
                return i;
            }
        }
        return -1;
    }

    /** Casts the channel while a cast session is connected; else plays it here or in the chosen external player. */
    public void playChannel(LiveChannelModel channel) {
        if (currentlyPlayingModel == null) {
            currentlyPlayingModel = channel;
        }
        String url = CommonUtils.liveStreamUrl(this, connectionInfoModel, channel.getStream_id(), "ts");
        if (AppFlags.castSession != null && AppFlags.castSession.isConnected() && classicFragment != null) {
            classicFragment.playOnCast(url);
            return;
        }
        CommonUtils.playInChosenPlayer(this, mainPlayerView, url);
    }

    /** 1: the full-screen overlay over the player; 0: the channel (or radio station) list shows again. */
    public void changeScreenMode(int mode) {
        isFullScreen = mode == 1;
        fullScreenFragment = isFullScreen ? newFullScreenFragment() : null;
        classicFragment = isFullScreen || isRadio ? null : LiveClassicFragment.newInstance(null, null);
        radioFragment = !isFullScreen && isRadio ? LiveClassicFragment2.newInstance(null, null) : null;
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                isFullScreen ? fullScreenFragment : isRadio ? radioFragment : classicFragment).commit();
    }

    /** The one place where the overlay is chosen: the simpler one when the settings ask for it. */
    private Fragment newFullScreenFragment() {
        if (MyApplication.getInstance().getPrefManager().isSimpleOverlay()) {
            return LiveFullScreenFragment2.newInstance(null, null);
        }
        return LiveFullScreenFragment.newInstance(null, null);
    }

    /**
     * True when the second built-in engine is the chosen live player; after a player switch, the
     * engine the switch asked for (isswitchtovlc: back to the default one).
     */
    public boolean isExoPlayer() {
        return isExoPlayer(getIntent());
    }

    /** isExoPlayer for the live screen started with this intent; also used by LiveTVActivity247. */
    static boolean isExoPlayer(Intent intent) {
        if (intent.getBooleanExtra("isswitchplayer", false)) {
            return !intent.getBooleanExtra("isswitchtovlc", false);
        }
        return AppConstants.SECOND_PLAYER.equals(MyApplication.getInstance().getPrefManager().getDefaultPlayer());
    }

    /** No P2P engine here reports statistics, so the listener is never called. */
    public void setP2pListener(P2pListener listener) {
    }

    /** The second engine's options: its audio tracks. */
    public void openExoOptions() {
        showTracks(this, mediaPlayer, "Audio", MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, false);
    }

    /** The subtitle tracks of the stream, and Off. */
    public void showSubtitleOptions() {
        showTracks(this, mediaPlayer, "Subtitles", MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, true);
    }

    /** The player's tracks of that type (with Off when withOff) in a dialog; a choice selects it. Also used by LiveTVActivity247. */
    static void showTracks(Context context, MediaPlayer mediaPlayer, String title, int type, boolean withOff) {
        List<String> labels = new ArrayList<>();
        List<Integer> tracks = new ArrayList<>();
        if (withOff) {
            labels.add("Off");
            tracks.add(-1);
        }
        MediaPlayer.TrackInfo[] info = mediaPlayer == null ? new MediaPlayer.TrackInfo[0] : mediaPlayer.getTrackInfo();
        for (int i = 0; i < info.length; i++) {
            if (info[i].getTrackType() == type || (withOff && info[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)) {
                labels.add(info[i].getLanguage());
                tracks.add(i);
            }
        }
        new AlertDialog.Builder(context).setTitle(title).setItems(labels.toArray(new String[0]), (dialog, which) -> {
            if (tracks.get(which) >= 0) {
                mediaPlayer.selectTrack(tracks.get(which));
                return;
            }
            for (int track : tracks) {
                if (track >= 0) {
                    mediaPlayer.deselectTrack(track);
                }
            }
        }).show();
    }

    /** Both built-in engines play in the same view here, so they share its aspect modes. */
    public void changeSecondaryAspectRatio() {
        mainPlayerView.autochnageaspectratio();
    }

    public void onCastPlaybackStarted() {
        mainPlayerView.pause();
    }

    public void onCastDisconnected() {
        if (currentlyPlayingModel != null) {
            playChannel(unwrap(currentlyPlayingModel));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isFullScreen && radioFragment != null && radioFragment.handleKeyEvent(keyCode, event)) {
            return true;
        }
        if (!isFullScreen && classicFragment != null && classicFragment.handleKeyDown(keyCode, event)) {
            return true;
        }
        boolean overlayShown = fullScreenFragment != null && fullScreenFragment.getView() != null;
        if (overlayShown && fullScreenFragment instanceof LiveFullScreenFragment && keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            ((LiveFullScreenFragment) fullScreenFragment).showCatchUp();
            return true;
        }
        if (overlayShown && fullScreenFragment instanceof LiveFullScreenFragment
                && ((LiveFullScreenFragment) fullScreenFragment).onKeyDown(keyCode, event)) {
            return true;
        }
        if (overlayShown && fullScreenFragment instanceof LiveFullScreenFragment2 && keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            ((LiveFullScreenFragment2) fullScreenFragment).startCatchUp();
            return true;
        }
        if (overlayShown && fullScreenFragment instanceof LiveFullScreenFragment2
                && ((LiveFullScreenFragment2) fullScreenFragment).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (fullScreenFragment instanceof LiveFullScreenFragment && fullScreenFragment.getView() != null
                && ((LiveFullScreenFragment) fullScreenFragment).onBackPressed()) {
            return;
        }
        if (fullScreenFragment instanceof LiveFullScreenFragment2 && fullScreenFragment.getView() != null
                && ((LiveFullScreenFragment2) fullScreenFragment).handleBackPressed()) {
            return;
        }
        if (isFullScreen) {
            changeScreenMode(0);
        } else if (radioFragment != null) {
            if (!radioFragment.handleBackPress()) {
                super.onBackPressed();
            }
        } else if (classicFragment == null || !classicFragment.hideSearchIfVisible()) {
            super.onBackPressed();
        }
    }
}
