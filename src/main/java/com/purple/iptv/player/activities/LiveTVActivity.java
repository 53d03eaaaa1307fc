package com.purple.iptv.player.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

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
    public boolean isRadio;
    public String popupTitle;
    public SubscriptionModel subscriptionModel = new SubscriptionModel();
    public Object rewardedAd;
    public PlayerVideoView mainPlayerView;

    private LiveClassicFragment classicFragment;
    private LiveClassicFragment2 radioFragment;
    private final SessionManagerListener<CastSession> castListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            AppFlags.castSession = session;
            if (radioFragment != null) {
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
            if (radioFragment != null) {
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
        CastContext.getSharedInstance(this).getSessionManager().addSessionManagerListener(castListener, CastSession.class);
        new BackgroundTask<Void, List<LiveChannelModel>>() {
            @Override
            public List<LiveChannelModel> doInBackground(Void... voids) {
                return isRadio ? loadRadioCategories(LiveTVActivity.this, connectionInfoModel)
                        : loadCategories(LiveTVActivity.this, connectionInfoModel);
            }

            @Override
            public void onPostExecute(List<LiveChannelModel> categories) {
                categoryList = categories;
                if (currentCategoryName == null && categories != null && categories.size() > 1) {
                    currentCategoryName = categories.get(1).getCategory_name();
                }
                if (isRadio) {
                    radioFragment = LiveClassicFragment2.newInstance(null, null);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, radioFragment).commit();
                    return;
                }
                classicFragment = LiveClassicFragment.newInstance(null, null);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, classicFragment).commit();
            }
        }.execute();
    }

    /** The favourites entry followed by the connection's live categories. */
    static List<LiveChannelModel> loadCategories(Context context, ConnectionInfoModel connection) {
        List<LiveChannelModel> categories = new ArrayList<>();
        LiveChannelModel favourites = new LiveChannelModel();
        favourites.setCategory_name(FAVOURITES);
        categories.add(favourites);
        categories.addAll(AppDatabase.getInstance(context).getLiveCategories(connection.getUid()));
        return categories;
    }

    /** The favourites entry followed by the connection's radio categories. */
    static List<LiveChannelModel> loadRadioCategories(Context context, ConnectionInfoModel connection) {
        List<LiveChannelModel> categories = new ArrayList<>();
        LiveChannelModel favourites = new LiveChannelModel();
        favourites.setCategory_name(FAVOURITES);
        categories.add(favourites);
        categories.addAll(AppDatabase.getInstance(context).getRadioCategories(connection.getUid()));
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
        String url = channel.getStream_id().contains("http") ? channel.getStream_id()
                : CommonUtils.buildStreamUrl(this, connectionInfoModel, "live", channel.getStream_id(), "ts");
        if (AppFlags.castSession != null && AppFlags.castSession.isConnected() && classicFragment != null) {
            classicFragment.playOnCast(url);
            return;
        }
        String player = MyApplication.getInstance().getPrefManager().getDefaultPlayer();
        if (AppConstants.DEFAULT_PLAYER.equals(player) || AppConstants.SECOND_PLAYER.equals(player)) {
            mainPlayerView.setVideoURI(Uri.parse(url));
            mainPlayerView.start();
        } else {
            CommonUtils.openExternalPlayer(this, player, url);
        }
    }

    /** 1: the player fills the screen; 0: the channel list shows again. */
    public void changeScreenMode(int mode) {
        isFullScreen = mode == 1;
        findViewById(R.id.fragment_container).setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
    }

    /** True when the second built-in engine is the chosen live player. */
    public boolean isExoPlayer() {
        return AppConstants.SECOND_PLAYER.equals(MyApplication.getInstance().getPrefManager().getDefaultPlayer());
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
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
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
