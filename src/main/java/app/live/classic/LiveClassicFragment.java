/*
 * Runs the classic live-TV screen inside LiveTVActivity: one category's channel list at a time, an
 * info bar with the focused channel's current and upcoming programmes, search, sorting, a popup
 * menu and cast playback. Channel rows come from the activity's categoryChannelMap or the database
 * through loadChannelsForCategory into the shared channelList. sortChannels and showChannels then
 * build a fresh ChannelAdapter, whose clicks go to handleChannelClick or handleCastChannelClick.
 * Row selection calls showChannelInfo, which waits on a delay before updateEpgInfoBar reads
 * programme data off the main thread. Much state lives on the activity (currentCategoryName,
 * currentlyPlayingModel, categoryList), and this fragment both reads and rewrites it.
 * liveTvActivity must be set in onCreate, and bindViews must finish before the first showCategory call.
 */
package app.live.classic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.LiveTVActivity;
import com.purple.iptv.player.activities.SettingListActivity;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.EPGModel;
import com.purple.iptv.player.models.LiveChannelModel;
import com.purple.iptv.player.models.LiveChannelWithEpgModel;
import com.purple.iptv.player.models.RemoteConfigModel;
import com.purple.iptv.player.views.LiveVerticalGridView;
import com.purple.iptv.player.views.SearchEditTextView;
import com.purple.iptv.player.views.WDate;
import com.purple.iptv.player.views.WDigitalClock;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.common.CommonUtils;
import app.common.DialogHelper;
import app.common.DialogListeners.ConfirmListener;
import app.common.DialogListeners.PopupItemListener;
import app.database.AppDatabase;
import app.util.AppConstants;
import app.utils.AppFlags;
import app.util.AppUtils;
import app.utils.SpeedListener;
import app.utils.SpeedMonitor;
import app.vod.adapter.ChannelAdapter;
import lib.report.ReportIssueHelper;
import app.network.task.BackgroundTask;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.MediaQueueItem;

public class LiveClassicFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back into
     * firstParam and secondParam.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so every instance shares it; onCreate overwrites it with
     * FetchDataActivity.isConnectionSupported for the current connection.
     */
    public static boolean fromFetchData = false;
    private static final String LOG_TAG = "LiveClassicFragment";
    /**
     * Channels of the category on screen, in the current sort order. loadChannelsForCategory fills
     * it on a background thread; sorting, search reset, the player-view tap and key handling read
     * it on the main thread. Search results are always shown from new lists, so this one keeps the
     * whole category.
     */
    public List<BaseModel> channelList = new ArrayList<>();
    /**
     * URL last prepared by playOnCast: the .ts to .m3u8 rewrite followed by redirect resolution.
     */
    public String castUrl = "";
    /**
     * True after the parental-control dialog for a FAVOURITES channel is cancelled, false after it
     * is confirmed. handleChannelClick reads it to decide whether to ask again before playing.
     */
    public boolean parentalPending = false;

    public ConnectionInfoModel connectionInfo;
    private String firstParam;
    private String secondParam;
    private LiveTVActivity liveTvActivity;
    /**
     * Stays null on TV devices or when cast setup throws in bindViews; onResume checks it before passing
     * on the session listener.
     */
    private CastContext castContext;
    /**
     * Taken from castContext in bindViews and replaced whenever the session listener reports a
     * connected session. loadRemoteMedia and playOnCast do nothing while it is null.
     */
    private CastSession castSession;
    private SessionManagerListener<CastSession> sessionListener;

    private TextView downloadSpeedText;
    /**
     * Created anew by every startSpeedMonitoring call; the lifecycle overrides attach and detach
     * speedListener on whichever instance is current.
     */
    private SpeedMonitor speedMonitor;
    private RelativeLayout channelLayout;
    private LinearLayout liveLayout;
    private RelativeLayout channelTopLayout;
    private TextView categoryNameText;
    private ImageView leftCategoryButton, rightCategoryButton;
    private LiveVerticalGridView channelGrid;
    private WDate dateView;
    private WDigitalClock clockView;
    private TextView channelNameText;
    private TextView p2pIndicatorText;
    private View p2pView;
    private LinearLayout epgDetailsLayout;
    private TextView currentEpgTimeText, currentEpgNameText, currentEpgDescText;
    private ProgressBar epgProgressBar;
    private TextView nextEpgTimeText, nextEpgNameText, secondNextEpgTimeText, secondNextEpgNameText;
    private TextView noEpgText;
    private TextView noChannelText;
    private ProgressBar channelProgressBar;
    private FrameLayout castFrame;
    /**
     * Built by playOnCast from the playing channel. While it is null, loadRemoteMedia returns
     * early, so a session that connects before any cast attempt loads nothing.
     */
    public MediaInfo mediaInfo;
    private ImageView castOnButton, castOffButton;
    private ImageView searchButton, aspectButton, menuButton;
    private RelativeLayout searchHeaderLayout;
    private ImageView searchBackButton;
    private SearchEditTextView searchEditText;
    private ImageView searchCancelButton;
    private ChannelAdapter channelAdapter;
    /**
     * Adapter position of the row last reported by the grid's selection listener. handleKeyDown
     * treats 0 as the top row, where DPAD_UP leaves the list for the search controls.
     */
    public int selectedPosition;
    /**
     * Categories the current arrow move has skipped, so a list where every category is skipped
     * ends the move after one round instead of recursing for ever.
     */
    private int skippedCategories = 0;
    /**
     * Remote config read once in onCreate; handleChannelClick and handleCastChannelClick use it to
     * decide whether a click is saved as a recent channel.
     */
    private RemoteConfigModel remoteConfig;

    private View playerView;
    /**
     * At most one popup exists: showPopupMenu dismisses the previous window before building a new
     * one, and every item dismisses it before acting.
     */
    private PopupWindow popupMenu;
    public HashMap<String, String> extraHeaders;
    public ProgressDialog progressDialog;
    public MediaRouteButton mediaRouteButton;

    /**
     * Static flag, set once playOnCast has queued media and cleared when a cast session ends or
     * fails to start or resume. While it is true, taps on the player view are ignored.
     */
    public static boolean castPlaying = false;

    /**
     * Formats programme start and end times. Its time zone is set from preferences in onCreate and again
     * before every EPG update, so a changed zone applies without recreating the fragment.
     */
    private SimpleDateFormat timeFormat;
    /**
     * SpeedMonitor calls this with upload and download rates. The text change is posted through
     * runOnUiThread so the view is touched on the main thread. Both rates are formatted every
     * time, but the label changes only while the date-and-speed preference is on.
     */
    private SpeedListener speedListener = new SpeedListener() {
        @Override
        public void onSpeedUpdate(double download, double upload) {
            liveTvActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String downloadText = AppUtils.formatSpeed(download, false);
                    String uploadText = AppUtils.formatSpeed(upload, false);
                    if (
                            (MyApplication.getInstance()).getPrefManager().isShowDateAndSpeed()
                    ) {
                        downloadSpeedText.setText(AppUtils.formatSpeedText(downloadText, uploadText));
                    }

                }
            });
        }
    };

    /**
     * Main-looper handler that setP2pIndicator uses to schedule resetBackgroundTask.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Puts p2pView back on its dimmed drawable; setP2pIndicator posts it 15 seconds after
     * switching to the bright one.
     */
    public Runnable resetBackgroundTask = new Runnable() {
        @Override
        public void run() {
            p2pView.setBackground(liveTvActivity.getResources().getDrawable(R.drawable.bg_p2p_alpha));
        }
    };
    /**
     * Latest channel passed to showChannelInfo. updateEpgInfoBar reads it only when the delayed
     * task fires, so during fast scrolling only the last row passed in has its EPG loaded.
     */
    private BaseModel pendingModel = null;
    /**
     * Main-looper handler for the 300 ms delayed EPG refresh; showChannelInfo removes the pending
     * task before posting a new one.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Bridges the delayed post in showChannelInfo to updateEpgInfoBar.
     */
    @SuppressLint("StaticFieldLeak")
    public Runnable updateInfoTask = new Runnable() {
        @Override
        public void run() {
            updateEpgInfoBar();
        }
    };

    /**
     * Packs both strings into a Bundle under ARG_PARAM1 and ARG_PARAM2, passes it to setArguments and
     * returns the new fragment.
     */
    public static LiveClassicFragment newInstance(String param1, String param2) {
        LiveClassicFragment fragment = new LiveClassicFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Caches the host activity, its connection, the saved remote config and a time format set to
     * the preferred time zone. The cast means this fragment only works inside LiveTVActivity, and
     * every later method uses liveTvActivity without a null check. When getArguments() returns null, both
     * params stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        liveTvActivity = (LiveTVActivity) getActivity();
        connectionInfo = liveTvActivity.connectionInfoModel;
        fromFetchData = FetchDataActivity.isConnectionSupported(connectionInfo);
        remoteConfig = (MyApplication.getInstance()).getPrefManager().getRemoteConfig();
        timeFormat = CommonUtils.getTimeFormat(liveTvActivity);
        timeFormat.setTimeZone(TimeZone.getTimeZone(MyApplication.getInstance().getPrefManager().getTimeZoneId()));
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }

    }

    /**
     * All views are bound before startSpeedMonitoring, because that call runs showCategory at
     * once, and showCategory writes to categoryNameText and the channel grid.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_live_classic, container, false);
        bindViews(fragmentView);

        startSpeedMonitoring();
        return fragmentView;
    }

    /**
     * Handles the request that checkStoragePermission makes with code 1. Whether or not access is
     * granted, the current category is shown afterwards, so the list loads either way and only the
     * log line differs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e(LOG_TAG, "onRequestPermissionsResult: permission done");
            } else {
                Log.e(LOG_TAG, "onRequestPermissionsResult: permission not  done");
            }

            showCategory(liveTvActivity.currentCategoryName);
        }
    }

    /**
     * When a monitor exists, speedListener is removed from it and the monitor's stop is then
     * called.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.speedMonitor != null) {
            this.speedMonitor.removeListener(this.speedListener);
            this.speedMonitor.stop();
        }
    }

    /**
     * Unregisters sessionListener from the session manager and speedListener from the existing
     * monitor, the counterparts of the adds in onResume; no new monitor is created here.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (castContext != null && sessionListener != null) {
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        }

        if (this.speedMonitor != null) {
            this.speedMonitor.removeListener(this.speedListener);
        }
    }

    /**
     * When cast setup succeeded, sessionListener goes to the session manager with the session
     * class before the superclass call; speedListener is registered afterwards.
     */
    @Override
    public void onResume() {
        if (castContext != null && sessionListener != null) {
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
        }
        super.onResume();

        if (this.speedMonitor != null) {
            this.speedMonitor.addListener(this.speedListener);
        }
    }

    /**
     * On API 23 and later, asks for WRITE_EXTERNAL_STORAGE with request code 1 when it is not yet
     * granted, and onRequestPermissionsResult then shows the category. Otherwise the category is
     * shown at once, so showCategory runs once per call, after the permission step.
     */
    public void checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(liveTvActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            } else {

                showCategory(liveTvActivity.currentCategoryName);
            }
        } else {
            showCategory(liveTvActivity.currentCategoryName);
        }
    }

    /**
     * Looks up every view and sends clicks on the category arrows, search controls, menu, cast
     * buttons and player view to onClick. It also sets up the route button, the search listener,
     * the aspect button and the date visibility.
     */
    private void bindViews(View fragmentView) {
        Log.e(LOG_TAG, "bindViews: ");
        channelLayout = fragmentView.findViewById(R.id.ll_channel);
        liveLayout = fragmentView.findViewById(R.id.ll_live);
        channelTopLayout = fragmentView.findViewById(R.id.rl_channel_top);
        categoryNameText = fragmentView.findViewById(R.id.text_channel_category_name);
        leftCategoryButton = fragmentView.findViewById(R.id.iv_left_category);
        rightCategoryButton = fragmentView.findViewById(R.id.iv_right_category);
        channelGrid = fragmentView.findViewById(R.id.recycler_channels);
        channelProgressBar = fragmentView.findViewById(R.id.channel_progressBar);
        noChannelText = fragmentView.findViewById(R.id.live_classic_no_channel);
        dateView = fragmentView.findViewById(R.id.live_date);
        clockView = fragmentView.findViewById(R.id.live_clock);
        channelNameText = fragmentView.findViewById(R.id.live_classic_channel_name);
        p2pIndicatorText = fragmentView.findViewById(R.id.p2pindicator);
        p2pView = fragmentView.findViewById(R.id.view_p2p);
        epgDetailsLayout = fragmentView.findViewById(R.id.ll_epg_details);
        currentEpgTimeText = fragmentView.findViewById(R.id.live_classic_current_epg_time);
        currentEpgNameText = fragmentView.findViewById(R.id.live_classic_current_epg_name);
        currentEpgDescText = fragmentView.findViewById(R.id.live_classic_current_epg_description);
        epgProgressBar = fragmentView.findViewById(R.id.live_classic_epg_progress);
        playerView = fragmentView.findViewById(R.id.player_view);
        downloadSpeedText = fragmentView.findViewById(R.id.text_downloadspeed);

        nextEpgTimeText = fragmentView.findViewById(R.id.live_classic_next_epg_time);
        nextEpgNameText = fragmentView.findViewById(R.id.live_classic_next_epg_name);
        secondNextEpgTimeText = fragmentView.findViewById(R.id.live_classic_sec_next_epg_time);
        secondNextEpgNameText = fragmentView.findViewById(R.id.live_classic_sec_next_epg_name);
        noEpgText = fragmentView.findViewById(R.id.live_classic_no_epg);

        castFrame = fragmentView.findViewById(R.id.frame_cast);
        castOnButton = fragmentView.findViewById(R.id.btn_cast_on);
        castOffButton = fragmentView.findViewById(R.id.btn_cast_off);

        searchButton = fragmentView.findViewById(R.id.live_search);
        aspectButton = fragmentView.findViewById(R.id.mAspect);
        menuButton = fragmentView.findViewById(R.id.live_menu);
        searchHeaderLayout = fragmentView.findViewById(R.id.rl_search_header);
        searchBackButton = fragmentView.findViewById(R.id.iv_search_back);
        searchEditText = fragmentView.findViewById(R.id.et_search);
        searchCancelButton = fragmentView.findViewById(R.id.btn_search_cancel);

        leftCategoryButton.setOnClickListener(this);
        rightCategoryButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        castOnButton.setOnClickListener(this);
        castOffButton.setOnClickListener(this);
        searchBackButton.setOnClickListener(this);
        searchCancelButton.setOnClickListener(this);
        playerView.setOnClickListener(this);

        mediaRouteButton = fragmentView.findViewById(R.id.mediaRouteButton);
        CastButtonFactory.setUpMediaRouteButton(liveTvActivity, mediaRouteButton);

        // Casting is offered only on non-TV devices. setupCastListener runs first so that
        // sessionListener exists before the cast objects are fetched. Any exception here hides the
        // route button and leaves castContext or castSession null.
        if (!CommonUtils.isTvDevice(liveTvActivity)) {
            mediaRouteButton.setVisibility(View.VISIBLE);
            try {
                setupCastListener();
                castContext = CastContext.getSharedInstance(liveTvActivity);
                castSession = castContext.getSessionManager().getCurrentCastSession();
            } catch (Exception e) {
                e.printStackTrace();
                mediaRouteButton.setVisibility(View.GONE);
            }
        } else {
            mediaRouteButton.setVisibility(View.GONE);
        }

        // Each search change filters channelList and redraws the grid with the matches;
        // channelList itself is never narrowed.
        searchEditText.setSearchListener(new SearchEditTextView.SearchListener() {
            @Override
            public void onSearch(CharSequence text) {

                filterChannels(text.toString());
            }
        });

        setupAspectButton();

        // R.id.live_date is the same view as dateView. It is shown only while the date-and-speed
        // preference is on, the same preference speedListener checks before writing the speed
        // text.
        boolean showDate = MyApplication.getInstance().getPrefManager().isShowDateAndSpeed();
        View dateLayout = fragmentView.findViewById(R.id.live_date);

        if (showDate) {
            dateLayout.setVisibility(View.VISIBLE);
        } else {
            dateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Visibility follows the aspect-button preference. A tap changes the aspect ratio of the
     * secondary player while the activity reports it active, and of the main player view
     * otherwise.
     */
    private void setupAspectButton() {
        aspectButton.setVisibility(MyApplication.getInstance().getPrefManager().isShowAspectButton() ? View.VISIBLE : View.GONE);
        aspectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (liveTvActivity.isExoPlayer()) {
                    liveTvActivity.changeSecondaryAspectRatio();
                } else {
                    liveTvActivity.mainPlayerView.autochnageaspectratio();
                }
            }
        });
    }

    /**
     * Handles clicks from the views wired in bindViews; the aspect button has its own listener and
     * never arrives here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // onCastClick has an empty body, so this case has no effect.
            case R.id.btn_cast_on:
                onCastClick();
                break;
            case R.id.btn_cast_off:

                // The cast-off button only ever offers a rewarded unlock dialog. The user must not
                // be subscribed, a rewarded ad must exist with in-app status on, and the ad must
                // be loaded; in every other case the click does nothing.
                if (!(liveTvActivity.subscriptionModel.isIs_subscribed())) {
                    if (liveTvActivity.rewardedAd != null && liveTvActivity.subscriptionModel.getSub_in_app_status()) {
                        if (CommonUtils.isAdLoaded(liveTvActivity.rewardedAd)) {
                            CommonUtils.showRewardedUnlockDialog(liveTvActivity, liveTvActivity.getString(R.string.str_rewarded_unlock_cast_header), liveTvActivity.getString(R.string.str_rewarded_unlock_cast_text), liveTvActivity.rewardedAd);
                            break;
                        }
                    }
                }
                break;
            // Both arrows move to the neighbouring entry of the activity's categoryList and load
            // that entry's channels.
            case R.id.iv_left_category:
                showPreviousCategory();
                break;
            case R.id.iv_right_category:
                showNextCategory();
                break;
            // Swaps the category header for the search header and puts focus in the search field.
            case R.id.live_search:

                channelTopLayout.setVisibility(View.INVISIBLE);
                searchHeaderLayout.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                break;
            // Back clears the query, shows the full channelList again and restores the category
            // header. Cancel only clears and redisplays, leaving the search header open.
            case R.id.iv_search_back:

                searchEditText.setText("");
                showChannels(channelList);
                channelTopLayout.setVisibility(View.VISIBLE);
                searchHeaderLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_search_cancel:

                searchEditText.setText("");
                showChannels(channelList);
                break;
            // The popup's sort entry opens a sort dialog, and the chosen position goes straight to
            // sortChannels as the sort type.
            case R.id.live_menu:

                showPopupMenu(view, new PopupItemListener() {
                    @Override
                    public void onPopupItemSelected(Dialog dialog, int position) {

                        sortChannels(position);
                    }
                }, liveTvActivity.popupTitle);

                break;
            // A tap on the player view acts like a click on the playing channel in channelList,
            // which handleChannelClick turns into a screen-mode change or external playback.
            // Nothing happens while casting or when no channel is playing.
            case R.id.player_view:

                if (castPlaying) {
                    return;
                }
                LiveChannelModel liveChannelModel;
                if (liveTvActivity.currentlyPlayingModel != null) {
                    // Rows are either plain LiveChannelModel or LiveChannelWithEpgModel wrappers.
                    // This unwrapping pattern, used throughout the file, reduces either kind to
                    // its LiveChannelModel.
                    liveChannelModel = LiveTVActivity.isChannelWithEpg(liveTvActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTvActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTvActivity.currentlyPlayingModel;

                    if (liveChannelModel != null) {
                        // The position comes from getCurrentChannelIndex over the full channelList,
                        // even when a search result is on screen.
                        handleChannelClick(channelList, LiveTVActivity.isChannelWithEpg(liveTvActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTvActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTvActivity.currentlyPlayingModel, liveTvActivity.getCurrentChannelIndex(channelList), AppConstants.DEFAULT_PLAYER);
                    }
                }
                break;
        }
    }

    /**
     * Builds the listener that onResume passes back to the cast context. Started and resumed sessions
     * become castSession and trigger loadRemoteMedia at position 0 with autoplay. Ended sessions
     * and failed starts or resumes clear castPlaying and notify the activity; the starting,
     * ending, resuming and suspended callbacks do nothing.
     */
    private void setupCastListener() {

        sessionListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionEnded(CastSession session, int error) {
                onSessionDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onSessionConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onSessionDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String s) {
                onSessionConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onSessionDisconnected();
            }

            @Override
            public void onSessionStarting(CastSession session) {

            }

            @Override
            public void onSessionEnding(CastSession session) {

            }

            @Override
            public void onSessionResuming(CastSession session, String s) {

            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }


            private void onSessionConnected(CastSession session) {
                castSession = session;
                Log.e(LOG_TAG, "onApplicationConnected: called");
                loadRemoteMedia(0, true);
            }

            // Clearing castPlaying lets taps on the player view through again.
            private void onSessionDisconnected() {
                Log.e(LOG_TAG, "onApplicationDisconnected: called");
                castPlaying = false;
                liveTvActivity.onCastDisconnected();
            }

        };

    }

    private void onCastClick() {
    }

    /**
     * Reloads the current category first, then creates and starts a new SpeedMonitor in ALL mode.
     * It runs on view creation and again when archive mode is toggled from the popup, so each
     * toggle also replaces speedMonitor.
     */
    private void startSpeedMonitoring() {
        showCategory(liveTvActivity.currentCategoryName);
        if (speedMonitor != null) {
            speedMonitor.stop();
        }
        speedMonitor = new SpeedMonitor(SpeedMonitor.SpeedMode.ALL);
        speedMonitor.addListener(speedListener);
        speedMonitor.start();
    }

    /**
     * A null category leaves the header and list untouched. Otherwise the header text is set at
     * once and the channels load asynchronously.
     */
    private void showCategory(String category) {
        AppUtils.log("key123_currentlyPlayingModel", String.valueOf(category));
        if (null == category) {
            return;
        }
        categoryNameText.setText(category);
        loadChannelsForCategory(category);
    }

    /**
     * Moves to the previous entry of the activity's categoryList, wrapping from the first index to
     * the last; with 5 entries, index 0 goes to index 4. Archive entries are skipped, and so are
     * names without "24" while SHOW_24_ONLY is on; a skip recurses to try one further
     * back, and a round that skips every entry ends on the one it started from, opening nothing.
     * Nothing happens when the list is null or the current index is -1.
     */
    private void showPreviousCategory() {

        if (liveTvActivity.categoryList == null || liveTvActivity.getCurrentCategoryIndex() == -1) {
            return;
        }
        int currentPosition = liveTvActivity.getCurrentCategoryIndex();
        LiveChannelModel previousCategory;
        if (currentPosition == 0) {
            previousCategory = liveTvActivity.categoryList.get(liveTvActivity.categoryList.size() - 1);
        } else {
            previousCategory = liveTvActivity.categoryList.get(currentPosition - 1);
        }

        // currentCategoryName is written before any check, so it changes even for entries that are
        // then skipped or held behind the parental-control dialog.
        liveTvActivity.currentCategoryName = previousCategory.getCategory_name();

        if (!previousCategory.isArchive()) {

            if (previousCategory.getCategory_name().contains("24") || !AppConstants.SHOW_24_ONLY) {

                // Protected entries go through checkParentalControl with "left", so a cancelled
                // dialog keeps stepping backward.
                if (previousCategory.isParental_control()) {
                    checkParentalControl("left", previousCategory);
                } else {
                    showCategory(previousCategory.getCategory_name());
                }

            } else if (++skippedCategories < liveTvActivity.categoryList.size()) {
                showPreviousCategory();
            }
        } else if (++skippedCategories < liveTvActivity.categoryList.size()) {
            showPreviousCategory();
        }
        skippedCategories = 0;
    }

    /**
     * direction is either "left" or "right"; with any other value, a cancel does nothing. A null
     * or unprotected entry moves on in that direction without a dialog. A confirmed dialog shows
     * the entry's category, and a cancelled one moves on in the same direction.
     */
    private void checkParentalControl(String direction, LiveChannelModel channel) {
        if (channel == null || !channel.isParental_control()) {
            if (direction.equals("left")) {
                showPreviousCategory();
            } else if (direction.equals("right")) {
                showNextCategory();
            }
            return;
        }

        DialogHelper.showParentalControlDialog(liveTvActivity, new ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                showCategory(channel.getCategory_name());
            }

            @Override
            public void onCancel(Dialog dialog) {
                if (direction.equals("left")) {
                    showPreviousCategory();
                } else if (direction.equals("right")) {
                    showNextCategory();
                }
            }
        });
    }

    /**
     * Mirror of showPreviousCategory, stepping forward. The last index wraps to 0; with 5 entries,
     * index 4 goes to index 0. The archive, "24" and parental rules are the same, with direction
     * "right".
     */
    private void showNextCategory() {
        AppUtils.log("right123_", "onRightClick");
        AppUtils.log("right123_", String.valueOf(liveTvActivity.categoryList));
        if (liveTvActivity.categoryList == null || liveTvActivity.getCurrentCategoryIndex() == -1) {
            return;
        }
        int currentPosition = liveTvActivity.getCurrentCategoryIndex();
        LiveChannelModel nextCategory;
        if (currentPosition == liveTvActivity.categoryList.size() - 1) {
            nextCategory = liveTvActivity.categoryList.get(0);
        } else {
            nextCategory = liveTvActivity.categoryList.get(currentPosition + 1);
        }

        liveTvActivity.currentCategoryName = nextCategory.getCategory_name();

        if (!nextCategory.isArchive()) {

            if (nextCategory.getCategory_name().contains("24") || !AppConstants.SHOW_24_ONLY) {

                if (nextCategory.isParental_control()) {
                    checkParentalControl("right", nextCategory);
                } else {
                    showCategory(nextCategory.getCategory_name());
                }

            } else if (++skippedCategories < liveTvActivity.categoryList.size()) {
                showNextCategory();
            }
        } else if (++skippedCategories < liveTvActivity.categoryList.size()) {
            showNextCategory();
        }
        skippedCategories = 0;
    }

    /**
     * Shows the spinner, fills channelList in the background, then sorts it, may start the first
     * channel, and renders the list. With a null connection nothing is queried, and the previous
     * channelList is sorted and shown again.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadChannelsForCategory(String category) {
        new BackgroundTask<Void, Void>() {


            @Override
            public void onPreExecute() {
                super.onPreExecute();
                channelProgressBar.setVisibility(View.VISIBLE);
                noChannelText.setVisibility(View.GONE);
            }

            @Override
            public Void doInBackground(Void... voids) {
                if (connectionInfo != null) {
                    // A list the activity already holds for this category in categoryChannelMap
                    // replaces channelList directly, with no database query.
                    if (liveTvActivity.categoryChannelMap != null && liveTvActivity.categoryChannelMap.containsKey(category)) {
                        Log.e(LOG_TAG, "doInBackground: from map");
                        channelList = liveTvActivity.categoryChannelMap.get(category);
                    } else {

                        Log.e(LOG_TAG, "doInBackground: from db.........0:" + MyApplication.getInstance().getPrefManager().isArchiveMode());
                        // Otherwise one of eight queries is chosen by three switches: archive mode
                        // picks the Archive variants, the filter preference picks the Filtered
                        // variants called with false, and AppUtils.isEpgListEnabled picks the Epg
                        // variants. Every branch adds the rows to a new list, so the list the grid's
                        // adapter or the activity's categoryChannelMap holds is not emptied on this
                        // thread.
                        channelList = new ArrayList<>();
                        if (!(MyApplication.getInstance()).getPrefManager().isArchiveMode()) {
                            Log.e(LOG_TAG, "doInBackground: from db...........1:" + (MyApplication.getInstance()).getPrefManager().isChannelFilterEnabled());

                            if (!(MyApplication.getInstance()).getPrefManager().isChannelFilterEnabled()) {
                                Log.e(LOG_TAG, "doInBackground: from db...........2:" + category);

                                if (AppUtils.isEpgListEnabled()) {
                                    if (channelList == null) {
                                        channelList = new ArrayList<>();
                                    }
                                    if (!channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(liveTvActivity).getEpgChannelsByCategory(connectionInfo.getUid(), category));
                                } else {
                                    if (channelList == null) {
                                        channelList = new ArrayList<>();
                                    }
                                    if (!channelList.isEmpty()) {
                                        channelList.clear();
                                    }

                                    channelList.addAll(AppDatabase.getInstance(liveTvActivity).getChannelsByCategory(connectionInfo.getUid(), category));
                                }
                                Log.e(LOG_TAG, "doInBackground: channelList :" + channelList.size());
                            } else {
                                Log.e(LOG_TAG, "doInBackground: from db...........3:" + category);

                                if (AppUtils.isEpgListEnabled()) {
                                    if (channelList == null) {
                                        channelList = new ArrayList<>();
                                    }
                                    if (!channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(liveTvActivity).getFilteredEpgChannelsByCategory(connectionInfo.getUid(), category, false));
                                } else {

                                    if (channelList == null) {
                                        channelList = new ArrayList<>();
                                    }
                                    if (!channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(liveTvActivity).getFilteredChannelsByCategory(connectionInfo.getUid(), category, false));
                                }
                            }
                        } else {
                            Log.e(LOG_TAG, "doInBackground: from db...........4:" + MyApplication.getInstance().getPrefManager().isChannelFilterEnabled());

                            if (!(MyApplication.getInstance()).getPrefManager().isChannelFilterEnabled()) {
                                Log.e(LOG_TAG, "doInBackground: from db...........5:" + category);

                                if (AppUtils.isEpgListEnabled()) {
                                    if (channelList == null) {
                                        channelList = new ArrayList<>();
                                    }
                                    if (!channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(liveTvActivity).getArchiveEpgChannelsByCategory(connectionInfo.getUid(), category));
                                } else {
                                    if (channelList == null) {
                                        channelList = new ArrayList<>();
                                    }
                                    if (!channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(liveTvActivity).getArchiveChannelsByCategory(connectionInfo.getUid(), category));
                                }
                            } else {
                                Log.e(LOG_TAG, "doInBackground: from db...........6:" + category);

                                if (AppUtils.isEpgListEnabled()) {
                                    if (channelList == null) {
                                        channelList = new ArrayList<>();
                                    }
                                    if (!channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(liveTvActivity).getFilteredArchiveEpgChannelsByCategory(connectionInfo.getUid(), category, false));
                                } else {
                                    if (channelList == null) {
                                        channelList = new ArrayList<>();
                                    }
                                    if (!channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(liveTvActivity).getFilteredArchiveChannelsByCategory(connectionInfo.getUid(), category, false));
                                }
                            }

                        }
                    }
                }

                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                channelProgressBar.setVisibility(View.GONE);
                // The saved sort type is applied before display; sortChannels also writes it back
                // to preferences.
                sortChannels((MyApplication.getInstance()).getPrefManager().getChannelSortOrder());

                if (channelList != null && channelList.size() > 0) {
                    // When nothing is playing yet, the first channel becomes currentlyPlayingModel
                    // and starts. In FAVOURITES a protected first channel waits for the
                    // parental-control dialog; a cancel sets parentalPending and leaves the
                    // channel selected but not played.
                    if (liveTvActivity.currentlyPlayingModel == null) {
                        Log.e(LOG_TAG, "onPostExecute: play auto first default");
                        liveTvActivity.currentlyPlayingModel = channelList.get(0);


                        if ((LiveTVActivity.isChannelWithEpg(liveTvActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTvActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTvActivity.currentlyPlayingModel).isParental_control() && liveTvActivity.currentCategoryName.equalsIgnoreCase("FAVOURITES")) {
                            DialogHelper.showParentalControlDialog(liveTvActivity, new ConfirmListener() {
                                @Override
                                public void onConfirm(Dialog dialog) {
                                    parentalPending = false;

                                    liveTvActivity.playChannel(LiveTVActivity.isChannelWithEpg(liveTvActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTvActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTvActivity.currentlyPlayingModel);
                                }

                                @Override
                                public void onCancel(Dialog dialog) {
                                    parentalPending = true;
                                }
                            });
                        } else {
                            liveTvActivity.playChannel(LiveTVActivity.isChannelWithEpg(liveTvActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTvActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTvActivity.currentlyPlayingModel);
                        }
                    }
                }
                // Runs after every load, so an empty result switches the screen to the no-channel
                // text.
                showChannels(channelList);
            }
        }.execute();
    }

    /**
     * Sort types are 1 for channel number ascending, 3 for name ignoring case, and 4 for name
     * ignoring case in reverse. Any other value compares all rows as equal, and since
     * Collections.sort is stable the order is kept. For example, numbers 12 and 5 give 12 − 5 = 7
     * under type 1, so 5 sorts first. The type is saved before sorting; an empty list is neither
     * saved nor sorted, and any exception from the comparator is swallowed.
     */
    private void sortChannels(int sortBy) {
        if (channelList != null && channelList.size() > 0) {
            saveSortOrder(sortBy);
            try {
                Collections.sort(channelList, new Comparator<BaseModel>() {
                    @Override
                    public int compare(BaseModel item, BaseModel t1) {
                        switch (sortBy) {
                            case 1:
                                // The row kind is decided from item alone, so both rows are cast
                                // to the same type; the long difference is cast to int for its
                                // sign.
                                return LiveTVActivity.isChannelWithEpg(item) ? (int) (((LiveChannelWithEpgModel) item).getLiveTVModel().getNum() - ((LiveChannelWithEpgModel) t1).getLiveTVModel().getNum()) : (int) (((LiveChannelModel) item).getNum() - ((LiveChannelModel) t1).getNum());
                            case 3:
                                return LiveTVActivity.isChannelWithEpg(item) ? ((LiveChannelWithEpgModel) item).getLiveTVModel().getName().compareToIgnoreCase(((LiveChannelWithEpgModel) t1).getLiveTVModel().getName()) : ((LiveChannelModel) item).getName().compareToIgnoreCase(((LiveChannelModel) t1).getName());
                            case 4:
                                return LiveTVActivity.isChannelWithEpg(item) ? ((LiveChannelWithEpgModel) t1).getLiveTVModel().getName().compareToIgnoreCase(((LiveChannelWithEpgModel) item).getLiveTVModel().getName()) : ((LiveChannelModel) t1).getName().compareToIgnoreCase(((LiveChannelModel) item).getName());
                        }
                        return 0;
                    }
                });
            } catch (Exception ignored) {

            }
            if (channelAdapter != null) {
                channelAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Persists the type so the next loadChannelsForCategory applies it.
     */
    private void saveSortOrder(int sortBy) {
        (MyApplication.getInstance()).getPrefManager().setChannelSortOrder(sortBy);
    }

    /**
     * Matches channel names by case-insensitive substring; an empty query matches every channel,
     * and null names never match. The first row decides whether every row is read as a wrapper or
     * a plain model. The result goes to showChannels as a new list, so channelList stays whole for
     * the search reset.
     */
    private void filterChannels(String query) {
        if (channelList == null || channelList.isEmpty()) {
            return;
        }

        if (LiveTVActivity.isChannelWithEpg(channelList.get(0))) {
            List<BaseModel> filteredList = new ArrayList<>();
            for (int i = 0; i < channelList.size(); i++) {
                LiveChannelWithEpgModel channel = (LiveChannelWithEpgModel) channelList.get(i);
                String name = channel.getLiveTVModel().getName();
                if (name != null && name.toLowerCase().contains(query.toLowerCase())) {
                    filteredList.add(channel);
                }
            }

            // showChannels moves focus to the grid, so focus goes back to the search field while
            // the search header is open.
            showChannels(new ArrayList<>(filteredList));
            if (searchHeaderLayout.getVisibility() == View.VISIBLE) {
                searchEditText.requestFocus();
            }
        } else {
            List<BaseModel> filteredList = new ArrayList<>();
            for (int i = 0; i < channelList.size(); i++) {
                LiveChannelModel channel = (LiveChannelModel) channelList.get(i);
                String name = channel.getName();
                if (name != null && name.toLowerCase().contains(query.toLowerCase())) {
                    filteredList.add(channel);
                }
            }

            showChannels(new ArrayList<>(filteredList));
            if (searchHeaderLayout.getVisibility() == View.VISIBLE) {
                searchEditText.requestFocus();
            }
        }
    }

    /**
     * Builds a new ChannelAdapter over the given list on each call, marking currentlyPlayingModel.
     * A normal click goes to handleChannelClick and refreshes the info bar; a click that names a
     * player goes to handleCastChannelClick. Adapter positions index into channels, which may be a
     * search result rather than channelList. A null or empty list hides the grid and focuses the
     * no-channel text, which handleKeyDown treats like a channel row.
     */
    private void showChannels(List<BaseModel> channels) {
        // One-element array, so the anonymous selection listener can reassign the last selected
        // row view; a captured local must be effectively final.
        final View[] lastSelectedView = {null};
        if (channels == null || channels.size() <= 0) {
            channelGrid.setVisibility(View.GONE);
            noChannelText.setVisibility(View.VISIBLE);
            noChannelText.requestFocus();
            return;
        }
        channelGrid.setVisibility(View.VISIBLE);
        noChannelText.setVisibility(View.GONE);
        channelAdapter = new ChannelAdapter(liveTvActivity, channels, liveTvActivity.currentlyPlayingModel, true, new ChannelAdapter.ChannelAdapterListener() {
            @Override
            public void onChannelClick(RecyclerView.ViewHolder holder, LiveChannelModel channel, int position) {

                handleChannelClick(channels, channel, position, AppConstants.DEFAULT_PLAYER);
                showChannelInfo(channels.get(position));
            }

            @Override
            public void onItemFocused(int position) {
            }

            @Override
            public void onItemLongClicked(int position) {
            }

            @Override
            public void onChannelPlay(RecyclerView.ViewHolder holder, LiveChannelModel channel, int position, String player, boolean isCastClick) {
                handleCastChannelClick(channels, channel, position, player, isCastClick);

            }
        }, connectionInfo);

        // On TV the grid is a single non-looping column; elsewhere a one-column GridLayoutManager
        // is set.
        if (CommonUtils.isTvDevice(liveTvActivity)) {
            channelGrid.setNumColumns(1);
            channelGrid.setLoop(false);
        } else {
            channelGrid.setLayoutManager(new GridLayoutManager(liveTvActivity, 1));
        }
        channelGrid.setPreserveFocusAfterLayout(true);
        channelGrid.setAdapter(channelAdapter);
        // Selection starts on the playing channel when it is in this list; -1 leaves the grid's
        // default.
        int index = liveTvActivity.getCurrentChannelIndex(channels);
        if (index != -1) {
            channelGrid.setSelectedPosition(index);
            channelGrid.scrollToPosition(index);
        }

        // Keeps only the focused row marked as selected
        channelGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelected(parent, child, position, subposition);
                try {

                    if (lastSelectedView[0] != null) {
                        lastSelectedView[0].setSelected(false);
                    }
                    lastSelectedView[0] = ((ChannelAdapter.ChannelViewHolder) child).itemView;
                    lastSelectedView[0].setSelected(true);

                    // Selection changes also drive the info bar and selectedPosition, so keyboard
                    // focus and the shown programme data stay on the same row.
                    showChannelInfo(channels.get(position));
                    selectedPosition = position;
                } catch (Exception excp) {
                    excp.printStackTrace();
                }
            }
        });

        channelGrid.requestFocus();
        // The info bar first shows the playing channel; the selection listener may replace it once
        // a row reports selection.
        showChannelInfo(LiveTVActivity.isChannelWithEpg(liveTvActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTvActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTvActivity.currentlyPlayingModel);
    }

    /**
     * Sets the channel name at once, hides both EPG views and restarts a 300 ms delay before
     * updateEpgInfoBar. Each call cancels the earlier pending task, so while scrolling only the
     * row still shown 300 ms later has its EPG loaded. A null channel keeps the old name but
     * clears pendingModel, so the update then does nothing and the EPG views stay hidden.
     */
    @SuppressLint("StaticFieldLeak")
    private void showChannelInfo(BaseModel channel) {
        if (channel != null) {
            LiveChannelModel channelData = LiveTVActivity.isChannelWithEpg(channel) ? ((LiveChannelWithEpgModel) channel).getLiveTVModel() : (LiveChannelModel) channel;
            channelNameText.setText(channelData.getName());
            channelNameText.setSelected(true);
        }
        pendingModel = channel;
        epgDetailsLayout.setVisibility(View.INVISIBLE);
        noEpgText.setVisibility(View.INVISIBLE);
        handler.removeCallbacks(updateInfoTask);
        handler.postDelayed(updateInfoTask, 300);

    }

    /**
     * Takes pendingModel once, when the task fires. A wrapper row brings its own programme list;
     * for a plain channel the rows are read in the background from the database by its EPG channel
     * id.
     */
    private void updateEpgInfoBar() {

        Log.e(LOG_TAG, "......................setlivetvinfo............: ");
        BaseModel infoModel = pendingModel;
        if (infoModel != null) {
            new BackgroundTask<Void, Void>() {

                public LiveChannelWithEpgModel channelWithEpg = null;

                @Override
                public Void doInBackground(Void... voids) {
                    if (LiveTVActivity.isChannelWithEpg(infoModel)) {
                        channelWithEpg = (LiveChannelWithEpgModel) infoModel;
                    } else {
                        LiveChannelModel liveChannelModel = (LiveChannelModel) infoModel;
                        Log.e(LOG_TAG, "setLiveTVInfoBar: liveTVModel" + liveChannelModel.toString());
                        channelWithEpg = new LiveChannelWithEpgModel();
                        channelWithEpg.setEpg_list(AppDatabase.getInstance(liveTvActivity).getEpgList(liveChannelModel.getEpg_channel_id()));
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // The time zone is read again here so that a preference change since onCreate
                    // applies.
                    timeFormat.setTimeZone(TimeZone.getTimeZone(MyApplication.getInstance().getPrefManager().getTimeZoneId()));
                    boolean found = false;
                    if (channelWithEpg != null) {
                        if (channelWithEpg.getEpg_list() != null && channelWithEpg.getEpg_list().size() > 0) {

                            noEpgText.setVisibility(View.GONE);
                            epgDetailsLayout.setVisibility(View.VISIBLE);

                            // Programmes are sorted by start time. The first three whose end time
                            // is still in the future fill the current, next and second-next slots,
                            // and the loop stops after the third; slots it does not reach are
                            // cleared first so no earlier channel's programme stays on screen.
                            Collections.sort(channelWithEpg.getEpg_list(), (item, t1) -> (int) (item.getStart_time() - t1.getStart_time()));
                            nextEpgNameText.setText("");
                            nextEpgTimeText.setText("");
                            secondNextEpgNameText.setText("");
                            secondNextEpgTimeText.setText("");
                            int currentEpgIndex = 0;
                            for (int i = 0; i < channelWithEpg.getEpg_list().size(); i++) {
                                EPGModel epg = channelWithEpg.getEpg_list().get(i);
                                // Finished programmes are skipped without advancing
                                // currentEpgIndex, so slot 0 holds the earliest programme not yet
                                // over.
                                if (epg.getEnd_time() > (System.currentTimeMillis())) {
                                    found = true;
                                    if (currentEpgIndex == 0) {
                                        currentEpgNameText.setText(epg.getProgramme_title());
                                        currentEpgDescText.setText(epg.getProgramme_desc());
                                        currentEpgTimeText.setText(String.format("%s - %s", timeFormat.format(epg.getStart_time()), timeFormat.format(epg.getEnd_time())));

                                        // The bar's maximum is the programme length and its
                                        // progress is the time since the start, both in
                                        // milliseconds, since end times are compared with
                                        // System.currentTimeMillis. A 20:00–21:00 programme viewed
                                        // at 20:15 gives a maximum of 3,600,000 and progress of
                                        // 900,000, a quarter full.
                                        long startTime = epg.getStart_time();
                                        long endTime = epg.getEnd_time();
                                        long duration = endTime - startTime;

                                        long elapsedTime = System.currentTimeMillis() - startTime;


                                        epgProgressBar.setMax((int) duration);
                                        epgProgressBar.setProgress((int) elapsedTime);

                                    } else if (currentEpgIndex == 1) {
                                        nextEpgNameText.setText(epg.getProgramme_title());
                                        nextEpgTimeText.setText(String.format("%s - %s", timeFormat.format(epg.getStart_time()), timeFormat.format(epg.getEnd_time())));
                                    } else if (currentEpgIndex == 2) {
                                        secondNextEpgNameText.setText(epg.getProgramme_title());
                                        secondNextEpgTimeText.setText(String.format("%s - %s", timeFormat.format(epg.getStart_time()), timeFormat.format(epg.getEnd_time())));
                                        break;
                                    }

                                    currentEpgIndex++;
                                }
                            }
                            // When every programme has ended, all slot texts are cleared and the
                            // no-EPG text replaces the details below.
                            if (!found) {
                                currentEpgNameText.setText("");
                                currentEpgDescText.setText("");
                                currentEpgTimeText.setText("");
                                nextEpgNameText.setText("");
                                nextEpgTimeText.setText("");
                                secondNextEpgNameText.setText("");
                                secondNextEpgTimeText.setText("");
                            }
                        }
                    }
                    // Also reached with a missing or empty list, so every case with nothing
                    // upcoming ends on the no-EPG text.
                    if (!found) {

                        noEpgText.setVisibility(View.VISIBLE);
                        epgDetailsLayout.setVisibility(View.GONE);
                    }
                }
            }.execute();

        }
    }

    /**
     * Follows 301, 302 and 303 responses itself, one hop per recursive call, and returns the first
     * URL that answers with any other status. A Location starting with / is resolved against the
     * current URL's protocol and authority, keeping the same host and port. Any exception,
     * including a missing Location header, is printed and the URL reached so far is returned. It
     * does network I/O, so playOnCast calls it off the main thread.
     */
    public static URL resolveRedirects(URL url) {

        try {

            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setInstanceFollowRedirects(false);

            // Browser-style User-Agent and Accept-Language headers go with every hop.
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Safari/537.36");
            conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8");

            conn.connect();

            // Redirects are followed by hand, one hop per call
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_SEE_OTHER || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_MOVED_TEMP) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location.startsWith("/")) {
                    location = url.getProtocol() + "://" + url.getAuthority() + location;
                }

                // Each redirect target is fetched with the same settings before its own status is
                // checked.
                return resolveRedirects(new URL(location));
            }
            conn.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }

        return url;
    }

    /**
     * Builds the overflow menu from layout_popup_header as a focusable PopupWindow whose width
     * comes from a dimension resource, anchored below the given view. Every item dismisses the
     * window before it acts.
     */
    private void showPopupMenu(View anchor, PopupItemListener popItemListener, String popTitle) {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        LayoutInflater inflater = (LayoutInflater) liveTvActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_popup_header, null);

        LinearLayout linearHome = layout.findViewById(R.id.linear_home);
        LinearLayout linearSorting = layout.findViewById(R.id.linear_sorting);
        LinearLayout linearRefreshApiData = layout.findViewById(R.id.linear_refresh_data);
        LinearLayout linearRefreshEpgApiData = layout.findViewById(R.id.linear_refresh_epg_data);
        LinearLayout linearSettings = layout.findViewById(R.id.linear_settings);
        LinearLayout linearLogout = layout.findViewById(R.id.linear_logout);
        LinearLayout linearClose = layout.findViewById(R.id.linear_close);
        LinearLayout linearArchive = layout.findViewById(R.id.linear_archive);
        LinearLayout linearRefresh = layout.findViewById(R.id.linear_refresh);
        TextView txtrefrshwhat = layout.findViewById(R.id.txtrefrshwhat);
        LinearLayout linearReportApp = layout.findViewById(R.id.linear_report_app);

        RemoteConfigModel rm = MyApplication.getRemoteConfig();

        // Report issue appears only when isReportIssueConfigured finds every email and SMTP field
        // set.
        if (isReportIssueConfigured(rm)) {
            linearReportApp.setVisibility(View.VISIBLE);
        } else {
            linearReportApp.setVisibility(View.GONE);
        }

        linearReportApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupMenu != null) {
                    popupMenu.dismiss();
                }
                new ReportIssueHelper().reportIssue(liveTvActivity, connectionInfo, "openPopup live clasic");
            }
        });


        txtrefrshwhat.setText(liveTvActivity.getString(R.string.refresh_channels));
        linearArchive.setVisibility(View.VISIBLE);
        linearRefresh.setVisibility(View.VISIBLE);

        // Flips the archive-mode preference and reloads through startSpeedMonitoring, whose
        // showCategory call makes loadChannelsForCategory use the matching queries, unless the
        // category's list is already in categoryChannelMap.
        linearArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupMenu != null) {
                    popupMenu.dismiss();
                }

                if ((MyApplication.getInstance()).getPrefManager().isArchiveMode()) {
                    (MyApplication.getInstance()).getPrefManager().setArchiveMode(false);
                } else {
                    (MyApplication.getInstance()).getPrefManager().setArchiveMode(true);
                }


                startSpeedMonitoring();
            }
        });

        // Refresh restarts FetchDataActivity for live data with this connection and finishes the
        // host activity, which also ends this fragment.
        linearRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupMenu != null) {
                    popupMenu.dismiss();
                }

                Intent intent = new Intent(liveTvActivity, FetchDataActivity.class);
                intent.putExtra("connectionInfoModel", connectionInfo);
                intent.putExtra("fromMain", true);
                intent.putExtra("isrefresh", true);
                intent.putExtra("media_type", "live");
                liveTvActivity.startActivity(intent);
                liveTvActivity.finish();
            }
        });

        linearSorting.setVisibility(View.VISIBLE);
        // Created after the item listeners; those read popupMenu only when clicked, so they
        // dismiss this new window.
        popupMenu = new PopupWindow(layout, (int) liveTvActivity.getResources().getDimension(R.dimen.popup_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // The connection is captured when the popup is built and used by the home and settings
        // items.
        ConnectionInfoModel popupConnection = connectionInfo;
        linearHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMenu != null) {
                    popupMenu.dismiss();
                }

                if (popupConnection != null) {
                    Intent intent = new Intent(liveTvActivity, DashBoardActivity.class);
                    intent.putExtra("connectionInfoModel", popupConnection);
                    liveTvActivity.startActivity(intent);
                }
            }
        });

        // The sort dialog is shown only when a listener was supplied; onClick always supplies one
        // that calls sortChannels.
        linearSorting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMenu != null) {
                    popupMenu.dismiss();
                }
                if (popItemListener != null) {
                    DialogHelper.showSortDialog(liveTvActivity, popItemListener, popTitle);
                }
            }
        });


        // A preference can hide Settings. When it is shown, remote config decides between opening
        // it directly, asking for the settings password, or a no-permission toast.
        if (((MyApplication.getInstance()).getPrefManager()).isSettingsHidden()) {
            linearSettings.setVisibility(View.GONE);
        } else {
            linearSettings.setVisibility(View.VISIBLE);
        }
        linearSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMenu != null) {
                    popupMenu.dismiss();
                }

                if (AppUtils.canOpenSettings(rm)) {
                    Intent intent = new Intent(liveTvActivity, SettingListActivity.class);
                    intent.putExtra("connectionInfoModel", popupConnection);
                    liveTvActivity.startActivity(intent);
                } else {
                    if (AppUtils.isSettingsPasswordProtected(rm)) {
                        DialogHelper.showSettingsPasswordDialog(liveTvActivity, new ConfirmListener() {
                            @Override
                            public void onConfirm(Dialog dialog) {
                                Intent intent = new Intent(liveTvActivity, SettingListActivity.class);
                                intent.putExtra("connectionInfoModel", popupConnection);
                                liveTvActivity.startActivity(intent);
                            }

                            @Override
                            public void onCancel(Dialog dialog) {
                            }
                        });
                    } else {
                        Toast.makeText(liveTvActivity, liveTvActivity.getResources().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
        linearClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMenu != null) {
                    popupMenu.dismiss();
                }
            }
        });
        if (popupMenu != null && anchor != null) {
            popupMenu.showAsDropDown(anchor, 0, 0);
        }
    }

    /**
     * Adds the channel's connection id and stream id to the recent list in the database off the
     * main thread; nothing follows on completion.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveRecentChannel(LiveChannelModel channel) {
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                AppDatabase.getInstance(liveTvActivity).addRecentChannel(channel.getConnection_id(), channel.getStream_id());
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Opens a channel in the given external player. A stream id containing "http" is used as the
     * URL as it is; otherwise CommonUtils.buildStreamUrl builds a live .ts URL from the connection. A null URL
     * opens nothing. Unlike liveTvActivity.playChannel, this never changes currentlyPlayingModel.
     */
    private void playChannel(LiveChannelModel channel, String playerType) {
        String streamUrl;
        if (channel.getStream_id().contains("http")) {
            streamUrl = channel.getStream_id();
        } else {
            streamUrl = CommonUtils.buildStreamUrl(liveTvActivity, connectionInfo, "live", channel.getStream_id(), "ts");
        }

        if (streamUrl != null) {
            CommonUtils.openExternalPlayer(liveTvActivity, playerType, streamUrl);
        }
    }

    /**
     * Loads mediaInfo into the cast session's remote client at the given position, with autoplay
     * as given. It returns quietly when there is no session, no client or no mediaInfo.
     */
    private void loadRemoteMedia(int position, boolean autoPlay) {
        Log.e(LOG_TAG, "loadRemoteMedia: called 1");
        if (castSession == null) {
            return;
        } else {
            Log.e(LOG_TAG, "loadRemoteMedia: called 2");
        }
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        if (mediaInfo == null) {
            Log.e(LOG_TAG, "loadRemoteMedia: mediaInfo is null");
            return;
        }
        Log.e(LOG_TAG, "loadRemoteMedia: called 3");
        // The callback passed to registerCallback calls unregisterCallback with itself when its onStatusUpdated runs.
        remoteMediaClient.registerCallback(new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                Log.e(LOG_TAG, "loadRemoteMedia: called 4");
                remoteMediaClient.unregisterCallback(this);
            }
        });
        Log.e(LOG_TAG, "loadRemoteMedia: called 5");

        remoteMediaClient.load(new MediaLoadRequestData.Builder().setMediaInfo(mediaInfo)
                .setAutoplay(autoPlay)
                .setCurrentTime(position)
                .build());
    }

    /**
     * First saves a recent channel when remote config has recent play on and default play off.
     * When the playing channel is clicked again (same stream id), a pending playback is handed
     * off. Otherwise the activity switches to screen mode 1 if internal was both preferred and
     * requested or external is preferred, and any other preference opens the preferred player
     * externally. Any other channel becomes currentlyPlayingModel and plays in the activity for an
     * internal request, or opens externally for any other playerType.
     */
    private void handleChannelClick(List<BaseModel> channels, LiveChannelModel channel, int position, String playerType) {
        Log.e(LOG_TAG, "onChannelClick: package_name:" + playerType);
        Log.e(LOG_TAG, "onChannelClick: remoteConfigModel:" + remoteConfig);
        if (channel == null) {
            return;
        }
        Log.e(LOG_TAG, "onChannelClick: package_name 1");

        if (remoteConfig != null) {
            Log.e(LOG_TAG, "onChannelClick: package_name 2");
            Log.e(LOG_TAG, "onChannelClick: rm is not null");
            System.out.print("onChannelClick: remoteConfigModel" + remoteConfig);
            if (remoteConfig.isRecent_play()) {
                if (!remoteConfig.isDefault_play()) {
                    Log.e(LOG_TAG, "onChannelClick: set  recent");
                    saveRecentChannel(channel);
                } else {
                    Log.e(LOG_TAG, "onChannelClick: set not recent");
                }
            } else {
                Log.e(LOG_TAG, "onChannelClick: set not recent");
            }
        } else {
            Log.e(LOG_TAG, "onChannelClick: rm is  null");
        }
        // Channels are matched by stream id, so the same stream reached from another category or a
        // search result counts as the playing channel.
        if (liveTvActivity.currentlyPlayingModel != null && channel.getStream_id().equals(LiveTVActivity.isChannelWithEpg(liveTvActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTvActivity.currentlyPlayingModel).getLiveTVModel().getStream_id() : ((LiveChannelModel) liveTvActivity.currentlyPlayingModel).getStream_id())) {
            Log.e(LOG_TAG, "onChannelClick: package_name 3");
            String player = MyApplication.getInstance().getPrefManager().getDefaultPlayer();
            if (AppFlags.castSession != null) {
                Log.e(LOG_TAG, "onChannelClick: package_name 4");
                CommonUtils.castStream(liveTvActivity, connectionInfo, channel);
            } else if ((player.equals(AppConstants.DEFAULT_PLAYER) && playerType.equals(AppConstants.DEFAULT_PLAYER)) || player.equals(AppConstants.SECOND_PLAYER)) {
                Log.e(LOG_TAG, "onChannelClick: package_name 5");
                // In FAVOURITES a protected channel needs the parental-control dialog before mode
                // 1, and confirming also restarts playback in the activity.
                if (parentalPending && channel.isParental_control() && liveTvActivity.currentCategoryName.equalsIgnoreCase("FAVOURITES")) {
                    DialogHelper.showParentalControlDialog(liveTvActivity, new ConfirmListener() {
                        @Override
                        public void onConfirm(Dialog dialog) {
                            parentalPending = false;
                            liveTvActivity.playChannel(channel);
                            liveTvActivity.changeScreenMode(1);
                        }

                        @Override
                        public void onCancel(Dialog dialog) {
                            parentalPending = true;
                        }
                    });
                } else if (channel.isParental_control() && liveTvActivity.currentCategoryName.equalsIgnoreCase("FAVOURITES")) {
                    DialogHelper.showParentalControlDialog(liveTvActivity, new ConfirmListener() {
                        @Override
                        public void onConfirm(Dialog dialog) {
                            parentalPending = false;
                            liveTvActivity.playChannel(channel);
                            liveTvActivity.changeScreenMode(1);
                        }

                        @Override
                        public void onCancel(Dialog dialog) {
                            parentalPending = true;
                        }
                    });
                } else {
                    liveTvActivity.changeScreenMode(1);
                }
            } else {
                Log.e(LOG_TAG, "onChannelClick: package_name 6");
                // Reached when the preferred live player is neither internal nor external, or
                // internal is preferred but another type was requested.
                playChannel(channel, player);
            }
        } else {
            Log.e(LOG_TAG, "onChannelClick: package_name 7");
            if (playerType.equals(AppConstants.DEFAULT_PLAYER)) {
                Log.e(LOG_TAG, "onChannelClick: package_name 8");
                // The row from channels is stored rather than channel, so a wrapper keeps its EPG
                // data as currentlyPlayingModel.
                liveTvActivity.currentlyPlayingModel = channels.get(position);
                // Outside FAVOURITES the activity's category follows the channel. Inside, it stays
                // FAVOURITES, and the parental-control dialog appears only if an earlier one was
                // cancelled.
                if (!liveTvActivity.currentCategoryName.equalsIgnoreCase("FAVOURITES")) {
                    Log.e(LOG_TAG, "onChannelClick: package_name 9");
                    liveTvActivity.currentCategoryName = channel.getCategory_name();
                    liveTvActivity.playChannel(!LiveTVActivity.isChannelWithEpg(liveTvActivity.currentlyPlayingModel) ? (LiveChannelModel) liveTvActivity.currentlyPlayingModel : ((LiveChannelWithEpgModel) liveTvActivity.currentlyPlayingModel).getLiveTVModel());
                } else if (parentalPending && channel.isParental_control()) {
                    DialogHelper.showParentalControlDialog(liveTvActivity, new ConfirmListener() {
                        @Override
                        public void onConfirm(Dialog dialog) {
                            parentalPending = false;
                            liveTvActivity.playChannel(LiveTVActivity.isChannelWithEpg(liveTvActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTvActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTvActivity.currentlyPlayingModel);
                        }

                        @Override
                        public void onCancel(Dialog dialog) {
                            parentalPending = true;
                        }
                    });
                } else {
                    liveTvActivity.playChannel(!LiveTVActivity.isChannelWithEpg(liveTvActivity.currentlyPlayingModel) ? (LiveChannelModel) liveTvActivity.currentlyPlayingModel : ((LiveChannelWithEpgModel) liveTvActivity.currentlyPlayingModel).getLiveTVModel());
                }
            } else {
                Log.e(LOG_TAG, "onChannelClick: package_name 10");
                playChannel(channel, playerType);
            }
        }
    }

    /**
     * Handles clicks that name a player. For the playing channel, a non-cast click goes to screen
     * mode 1 when the preferred player is internal or external and to the preferred player
     * otherwise, while a cast click opens the given playerType. Another channel with internal or
     * external playerType plays in the activity with no parental check; any other type opens
     * externally.
     */
    private void handleCastChannelClick(List<BaseModel> channels, LiveChannelModel channel, int position, String playerType, boolean isCastClick) {
        Log.e(LOG_TAG, "onChannelClick: package_name:" + playerType);
        Log.e(LOG_TAG, "onChannelClick: remoteConfigModel:" + remoteConfig);
        if (channel == null) {
            return;
        }
        Log.e(LOG_TAG, "onChannelClick: package_name 1");

        if (remoteConfig != null) {
            Log.e(LOG_TAG, "onChannelClick: package_name 2");
            Log.e(LOG_TAG, "onChannelClick: rm is not null");
            System.out.print("onChannelClick: remoteConfigModel" + remoteConfig);
            if (remoteConfig.isRecent_play()) {
                if (!remoteConfig.isDefault_play()) {
                    Log.e(LOG_TAG, "onChannelClick: set  recent");
                    saveRecentChannel(channel);
                } else {
                    Log.e(LOG_TAG, "onChannelClick: set not recent");
                }
            } else {
                Log.e(LOG_TAG, "onChannelClick: set not recent");
            }
        } else {
            Log.e(LOG_TAG, "onChannelClick: rm is  null");
        }
        if (liveTvActivity.currentlyPlayingModel != null && channel.getStream_id().equals(LiveTVActivity.isChannelWithEpg(liveTvActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTvActivity.currentlyPlayingModel).getLiveTVModel().getStream_id() : ((LiveChannelModel) liveTvActivity.currentlyPlayingModel).getStream_id())) {
            Log.e(LOG_TAG, "onChannelClick: package_name 3");
            String player = MyApplication.getInstance().getPrefManager().getDefaultPlayer();
            if (AppFlags.castSession != null) {
                Log.e(LOG_TAG, "onChannelClick: package_name 4");
                CommonUtils.castStream(liveTvActivity, connectionInfo, channel);
            } else if ((player.equals(AppConstants.DEFAULT_PLAYER) || player.equals(AppConstants.SECOND_PLAYER)) && !isCastClick) {
                Log.e(LOG_TAG, "onChannelClick: package_name 5");
                liveTvActivity.changeScreenMode(1);
            } else if (!isCastClick) {
                Log.e(LOG_TAG, "onChannelClick: package_name 6");
                playChannel(channel, player);
            } else {
                playChannel(channel, playerType);
            }
        } else {
            Log.e(LOG_TAG, "onChannelClick: package_name 7");
            // Unlike handleChannelClick, an external playerType here also becomes
            // currentlyPlayingModel and plays through the activity.
            if (playerType.equals(AppConstants.DEFAULT_PLAYER) || playerType.equals(AppConstants.SECOND_PLAYER)) {
                Log.e(LOG_TAG, "onChannelClick: package_name 8");
                liveTvActivity.currentlyPlayingModel = channels.get(position);
                if (!liveTvActivity.currentCategoryName.equalsIgnoreCase("FAVOURITES")) {
                    Log.e(LOG_TAG, "onChannelClick: package_name 9");
                    liveTvActivity.currentCategoryName = channel.getCategory_name();
                }

                liveTvActivity.playChannel(!LiveTVActivity.isChannelWithEpg(liveTvActivity.currentlyPlayingModel) ? (LiveChannelModel) liveTvActivity.currentlyPlayingModel : ((LiveChannelWithEpgModel) liveTvActivity.currentlyPlayingModel).getLiveTVModel());
            } else {
                Log.e(LOG_TAG, "onChannelClick: package_name 10");
                playChannel(channel, playerType);
            }
        }
    }

    /**
     * Returns true when the key is consumed, and only ACTION_DOWN events count. Left and right on
     * a channel row or the no-channel text switch to the previous or next category. Up from row 0
     * moves focus to the search field when the search header is open, or to the search button
     * otherwise.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        AppUtils.log("keycode12as3_", String.valueOf(keyCode));
        AppUtils.log("keycode12as3_getCurrentFocus", String.valueOf(liveTvActivity.getCurrentFocus()));
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (liveTvActivity.getCurrentFocus() != null) {
                    if (liveTvActivity.getCurrentFocus().getId() == R.id.ll_live_channel_item || liveTvActivity.getCurrentFocus().getId() == R.id.live_classic_no_channel) {
                        showPreviousCategory();
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (liveTvActivity.getCurrentFocus() != null) {
                    if (liveTvActivity.getCurrentFocus().getId() == R.id.ll_live_channel_item || liveTvActivity.getCurrentFocus().getId() == R.id.live_classic_no_channel) {
                        showNextCategory();
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (liveTvActivity.getCurrentFocus() != null) {

                    // selectedPosition is the last row the selection listener reported, so a value
                    // of 0 means up leaves the list.
                    if (selectedPosition == 0) {

                        if (liveTvActivity.getCurrentFocus().getId() == R.id.ll_live_channel_item || liveTvActivity.getCurrentFocus().getId() == R.id.live_classic_no_channel) {

                            if (searchHeaderLayout.getVisibility() == View.VISIBLE) {
                                searchEditText.requestFocus();
                            } else {
                                searchButton.requestFocus();
                            }
                            return true;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Closes an open search header, restores the category header and the full channelList, and
     * returns true so the caller can consume a back press; returns false when search is not open.
     */
    public boolean hideSearchIfVisible() {
        if (searchHeaderLayout != null && searchHeaderLayout.getVisibility() == View.VISIBLE) {
            searchHeaderLayout.setVisibility(View.GONE);
            channelTopLayout.setVisibility(View.VISIBLE);
            searchEditText.setText("");
            showChannels(channelList);
            return true;
        }
        return false;
    }

    /**
     * True only when the from and to addresses, SMTP server, port, user name and password are all
     * non-null and non-empty. It is static and needs no fragment state.
     */
    public static boolean isReportIssueConfigured(RemoteConfigModel remoteConfigModel) {
        return remoteConfigModel != null && remoteConfigModel.getReport_issue_from_email() != null && !remoteConfigModel.getReport_issue_from_email().equals("") && remoteConfigModel.getReport_issue_to_email() != null && !remoteConfigModel.getReport_issue_to_email().equals("") && remoteConfigModel.getSmtp_server() != null && !remoteConfigModel.getSmtp_server().equals("") && remoteConfigModel.getSmtp_port() != null && !remoteConfigModel.getSmtp_port().equals("") && remoteConfigModel.getSmtp_username() != null && !remoteConfigModel.getSmtp_username().equals("") && remoteConfigModel.getSmtp_pass() != null && !remoteConfigModel.getSmtp_pass().equals("") && remoteConfigModel.getSmtp_port() != null && !remoteConfigModel.getSmtp_port().equals("");
    }

    /**
     * Runs only when castSession.isConnected() or castSession.isConnecting() is true. In the background a ".ts" ending
     * the URL becomes ".m3u8", so a path ending 42.ts ends 42.m3u8, and the result goes through
     * resolveRedirects; a malformed URL keeps the rewritten string. Back on the main thread,
     * mediaInfo is built with the HLS MIME type. If castSession.isConnected() holds, a session fetched again
     * from the cast context gets a one-item queue, castPlaying is set, and the activity is told
     * playback started.
     */
    @SuppressLint("StaticFieldLeak")
    public void playOnCast(String url) {

        Log.e(LOG_TAG, "playoncast: called url is:" + "");
        if (castSession != null && (castSession.isConnected() || castSession.isConnecting())) {
            Log.e(LOG_TAG, "playoncast: 1");
            new BackgroundTask<Void, Void>() {
                @Override
                public Void doInBackground(Void... voids) {
                    castUrl = url.replaceAll("\\.ts$", ".m3u8");
                    Log.e(LOG_TAG, "playoncast: 2 beforeurl" + "");
                    try {
                        castUrl = resolveRedirects(new URL(castUrl)).toString();
                        Log.e(LOG_TAG, "playoncast onCreate: after url" + castUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @SuppressLint("StaticFieldLeak")
                @Override
                public void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    Log.e(LOG_TAG, "playoncast: 3");
                    // Reads currentlyPlayingModel after the background step, so a channel change
                    // in between pairs the new channel's name and icon with the earlier URL.
                    LiveChannelModel channel = LiveTVActivity.isChannelWithEpg(liveTvActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTvActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTvActivity.currentlyPlayingModel;
                    mediaInfo = AppUtils.buildMediaInfo(
                            channel.getName(),
                            channel.getCategory_name(),
                            "",
                            333,
                            castUrl,
                            "application/x-mpegurl",
                            channel.getStream_icon(),
                            channel.getStream_icon(),
                            null
                    );
                    if (mediaInfo != null) {
                        if (castSession != null && castSession.isConnected()) {
                            Log.e(LOG_TAG, "playoncast: 4");
                            if (castSession != null) {
                                if (!castSession.isConnected()) {
                                    castSession.isConnecting();
                                }
                            }
                            // A one-element queue holding only this channel's media.
                            MediaQueueItem[] items = new MediaQueueItem[1];
                            items[0] = new MediaQueueItem.Builder(mediaInfo)
                                    .setAutoplay(true)
                                    .setPreloadTime(20.0)
                                    .build();
                            // The session is fetched again here rather than reusing castSession,
                            // and the queue is sent only if this fresh session's isConnected() is true.
                            CastSession session = CastContext.getSharedInstance(liveTvActivity).getSessionManager().getCurrentCastSession();
                            if (session != null && session.isConnected()) {
                                RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();

                                remoteMediaClient.queueLoad(items, 0, 0, null);
                                // From here on, taps on the player view are ignored until a
                                // session ends or fails.
                                castPlaying = true;
                                liveTvActivity.onCastPlaybackStarted();
                            } else {
                                Log.e(LOG_TAG, "playoncast: 5");
                                Log.w(LOG_TAG, "showQueuePopup(): not connected to a cast device");
                            }


                        } else {
                            Log.e(LOG_TAG, "playoncast: 6");
                        }
                    } else {
                        Log.e(LOG_TAG, "playoncast onPostExecute: meadiainfo is null");
                    }


                }
            }.execute();


        } else {
            Log.e(LOG_TAG, "playoncast: cast not connected");
        }
    }

    /**
     * Shows or hides the P2P label and view together. Showing also lights p2pView with bg_p2p and
     * restarts the 15-second timer back to bg_p2p_alpha, so repeated calls keep it lit until 15
     * seconds after the last one. Hiding leaves any pending reset to run on the hidden view.
     */
    public void setP2pIndicator(boolean p2pIndicator) {
        Log.e(LOG_TAG, "enabledisablep2pindicator: '" + p2pIndicator);
        if (p2pIndicator) {
            p2pIndicatorText.setVisibility(View.VISIBLE);
            p2pView.setVisibility(View.VISIBLE);
        } else {
            p2pIndicatorText.setVisibility(View.INVISIBLE);
            p2pView.setVisibility(View.INVISIBLE);
        }

        if (!p2pIndicator) {
            return;
        }
        p2pView.setBackground(liveTvActivity.getResources().getDrawable(R.drawable.bg_p2p));

        // The earlier pending reset is removed before the new one is posted, so only one reset is
        // ever queued.
        uiHandler.removeCallbacks(resetBackgroundTask);
        uiHandler.postDelayed(resetBackgroundTask, 15000);
    }
}
