/*
 * Runs a full-screen live TV overlay on top of a LiveTVActivity host. It loads the channels of one
 * category (or the radio channels) in background tasks, lists them in a vertical grid, and fills
 * an info bar with the selected channel's name, logo, favourite and lock state and up to three EPG
 * rows. Remote keys reach it through onKeyDown: digits start a typed channel-number lookup,
 * up/down browse channelList and play after a 2 s delay, left/right change category and center
 * opens the list or confirms. Playback state is shared with the host through
 * activity.currentlyPlayingModel, currentCategoryName and categoryChannelMap, and playing is always
 * handed to the activity or an external player. Every overlay records itself in focusedView and
 * re-arms scheduleHideTimer so a handler-posted runnable can close it, while a separate catch-up
 * panel fetches the playing channel's archived shows and opens VideoPlayerActivity with a
 * timeshift URL.
 */
package app.live.classic;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.LiveTVActivity;
import com.purple.iptv.player.activities.SettingsFragmentActivity;
import com.purple.iptv.player.activities.VideoPlayerActivity;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.CatchupShowModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.EPGModel;
import com.purple.iptv.player.models.LiveChannelModel;
import com.purple.iptv.player.models.LiveChannelWithEpgModel;
import com.purple.iptv.player.models.PlayerModel;
import com.purple.iptv.player.models.mode_code.ModelServerinfo;
import com.purple.iptv.player.views.LiveVerticalGridView;
import com.purple.iptv.player.views.WDate;
import com.purple.iptv.player.views.WDigitalClock;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import app.database.AppDatabase;
import app.event.ChannelFavouriteEvent;
import app.event.FavouritesChangedEvent;
import app.common.CommonUtils;
import app.common.DialogHelper;
import app.common.DialogListeners;
import app.util.AppConstants;
import app.util.AppUtils;
import app.utils.SpeedListener;
import app.utils.SpeedMonitor;
import app.vod.adapter.CatchUpAdapter;
import app.vod.adapter.ChannelAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.network.callback.HttpCallback;
import lib.report.ReportIssueHelper;
import app.network.task.BackgroundTask;
import app.network.task.HttpRequestTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

import org.jetbrains.annotations.Nullable;

/**
 * One onClick switch serves every overlay button registered in bindViews. onKeyDown and
 * onBackPressed are plain public methods, not overrides, so they run only when code outside the
 * fragment calls them and uses their boolean result.
 */
public class LiveFullScreenFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys under which newInstance stores its two strings; onCreate reads them back from getArguments() into
     * mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "LiveFullScreenFragment";

    private String mParam1;
    private String mParam2;

    /**
     * Assigned once in onCreate by casting getActivity(). Nearly every method dereferences it, so none of them may
     * run before onCreate has assigned it.
     */
    private LiveTVActivity activity;
    /**
     * Reference taken from activity.connectionInfoModel in onCreate. It supplies the uid for every
     * database query and the credentials for stream URLs, while the catch-up code reads
     * activity.connectionInfoModel directly.
     */
    private ConnectionInfoModel connectionInfo;

    private RelativeLayout channelLayout, channelTopLayout, channelByNumberLayout, catchUpLayout, catchUpChannelTop;
    private TextView p2pInfoText, p2pUploadText, p2pDownloadText, p2pPeersText, channelCategoryName, catchUpChannelName;
    private ImageView leftCategoryButton, rightCategoryButton, favouriteButton, lockButton, aspectButton, reportButton;
    private ImageView switchPlayerButton, recordingButton, exoOptionsButton;
    private LiveVerticalGridView channelRecycler, catchUpRecycler;
    private View channelInfoView, spaceLeft, spaceRight, p2pView, channelByNumberView;
    private ProgressBar channelProgress, epgProgress, catchUpProgress;
    private TextView noChannelText, channelNotFoundText;
    private TextView channelByNumberText;
    private TextView catchUpNoChannelText;
    private WDate liveDate;
    private WDigitalClock liveClock;
    private TextView channelNameText, aspectRatioText, p2pIndicatorText;
    private TextView downloadSpeedText, liveFullChannelNo;
    private ImageView channelLogo, openChannelListButton, subtitleButton;
    private LinearLayout epgDetails;
    private TextView currentEpgTime, currentEpgName, currentEpgDescription, nextEpgTime, nextEpgName, secNextEpgTime, secNextEpgName, noEpgText;
    private View playerView;
    /**
     * Built in onCreate with the time zone from preferences, so EPG start and end times follow that
     * setting rather than the device zone.
     */
    private SimpleDateFormat timeFormat;

    /**
     * Replaced by a new instance on every setupChannelAdapter call and null until the first
     * non-empty list arrives. hideInfoRunnable and sortChannelList null-check it for that reason.
     */
    public ChannelAdapter channelAdapter;
    /**
     * Channels of the category on screen. The loaders either assign the list cached in
     * activity.categoryChannelMap or fill a new one. After a cache hit it is the very
     * object held in that map, so set and sort on it change the cached entry as well.
     */
    private List<BaseModel> channelList = new ArrayList<>();
    /**
     * Position in channelList the overlay treats as current. Up/down move it with wrap-around, and
     * hideChannelInfo and setupChannelAdapter resync it to the playing channel.
     * channelSwitchRunnable plays it when it differs from the activity's own index.
     */
    private int currentChannelIndex = 0;
    /**
     * Position whose details the info bar shows and that the favourite, lock, record and report
     * buttons act on. It is -1 after a lookup by number, or when the playing channel is not in the
     * list, and those buttons then do nothing.
     */
    private int selectedChannelIndex = 0;
    /**
     * True only while a lock press on a locked channel runs again after its parental PIN was
     * confirmed, so that run lifts the lock.
     */
    private boolean unlockConfirmed = false;
    /**
     * Categories the current arrow move has passed over, so a list where every category is skipped
     * ends the move after one round instead of recursing for ever.
     */
    private int skippedCategories = 0;
    /**
     * Created and started in initLiveState and stopped in onDestroy. Its listener is attached in
     * onResume and detached in onPause, so speed updates reach the label only in between.
     */
    private SpeedMonitor p2pManager;
    /**
     * Digits typed since the number panel opened. submitChannelNumber resets it to empty, and
     * onNumberKey treats an empty buffer as the start of a new entry.
     */
    public String channelNumberInput = "";
    private Handler mHandler = new Handler();
    /**
     * Static, so the value outlives this fragment instance. It is set to true before the single
     * fallback request in onError, so a second failure falls through to the error display, and it
     * is reset whenever a response arrives or that error display is reached.
     */
    public static boolean catchUpRequested = false;
    /**
     * URL of the last catch-up request. onError reuses it as the base of the query-string retry,
     * and an empty value prevents that retry.
     */
    public String catchUpApiUrl = "";


    public static final boolean DEBUG = false;

    /**
     * Panel that hideInfoRunnable hides when the timer fires. Every path that shows a panel sets
     * this before calling scheduleHideTimer; otherwise the timer would hide a different panel, or
     * none.
     */
    private View focusedView = null;
    public Handler hideHandler = new Handler();
    /**
     * Fires 15 s after the latest scheduleHideTimer call. When the channel list was the focused
     * panel, the info bar beneath it goes too, and in every case the adapter's row selection is
     * cleared.
     */
    public Runnable hideInfoRunnable = new Runnable() {
        @Override
        public void run() {
            if (focusedView != null) {
                focusedView.setVisibility(View.GONE);
            }
            if (focusedView != null && channelLayout == focusedView) {
                channelInfoView.setVisibility(View.GONE);
            }
            if (channelAdapter != null) {
                channelAdapter.clearSelection();
            }
        }
    };

    /**
     * Receives download and upload figures from SpeedMonitor. Each figure is formatted and the
     * text is applied inside runOnUiThread, so the TextView is only touched on the main thread
     * whatever thread the monitor calls from.
     */
    private SpeedListener p2pListener = new SpeedListener() {

        @Override
        public void onSpeedUpdate(final double download, final double upload) {

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    String down = AppUtils.formatSpeed(download, false);
                    String up = AppUtils.formatSpeed(upload, false);
                    downloadSpeedText.setText(AppUtils.formatSpeedText(down, up));

                }
            });
        }
    };
    /**
     * Main-looper handler for the P2P indicator fade. p2pHideRunnable only swaps the background to
     * bg_p2p_alpha; the indicator stays visible.
     */
    public Handler p2pHandler = new Handler(Looper.getMainLooper());
    public Runnable p2pHideRunnable = new Runnable() {
        @Override
        public void run() {
            p2pView.setBackground(activity.getResources().getDrawable(R.drawable.bg_p2p_alpha));
        }
    };

    /**
     * Channel most recently passed to showChannelInfo. updateInfoBar reads it only when the
     * delayed runnable runs, so during rapid selection changes only the last channel's EPG is
     * loaded.
     */
    private BaseModel currentModel = null;
    public Handler infoHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted through infoHandler by showChannelInfo, which removes any pending copy first, so the
     * EPG query runs 300 ms after the last selection change.
     */
    @SuppressLint("StaticFieldLeak")
    public Runnable infoBarRunnable = () -> updateInfoBar();

    public Handler channelHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs 2 s after the last up/down step, as posted by scheduleChannelSwitch. It plays the
     * channel at currentChannelIndex only when the activity reports a different index for its
     * playing channel, so browsing back to the playing channel before the delay ends restarts
     * nothing.
     */
    public Runnable channelSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            if (channelList != null) {
                if (!(activity.getCurrentChannelIndex(channelList) == currentChannelIndex) && !channelList.isEmpty()) {
                    // LiveChannelWithEpgModel entries are unwrapped with getLiveTVModel because
                    // playChannel takes a plain LiveChannelModel. The same unwrap pattern recurs
                    // throughout the file.
                    playChannel(channelList, LiveTVActivity.isChannelWithEpg(channelList.get(currentChannelIndex)) ?
                            ((LiveChannelWithEpgModel) channelList.get(currentChannelIndex)).getLiveTVModel() : (LiveChannelModel) channelList.get(currentChannelIndex), currentChannelIndex, AppConstants.DEFAULT_PLAYER);
                }
            }
        }
    };

    /**
     * Serves both the listing request from showCatchUp and its own fallback retry. onResponse
     * rebuilds catchUpShows and onSuccess passes whatever it holds to showCatchUpList. If no
     * response was parsed, that is null, which showCatchUpList shows as "No Shows Found.".
     */
    public HttpCallback catchUpCallback = new HttpCallback() {

        private ArrayList<CatchupShowModel> catchUpShows;

        @Override
        public void onSuccess() {

            // Both spinner and message are hidden here. showCatchUpList shows the message again if
            // the parsed list is empty or null.
            catchUpProgress.setVisibility(View.GONE);
            catchUpNoChannelText.setVisibility(View.GONE);
            showCatchUpList(catchUpShows);
        }

        @Override
        public void onResponse(final String response) {

            // A fresh list for every response, so the retry's results never append to those of an
            // earlier request.
            catchUpShows = new ArrayList<>();

            try {

                // Cleared on any response, so the next failing request may retry once again.
                catchUpRequested = false;
                JSONObject jsonObject = new JSONObject(response);
                // Only the epg_listings array is read. A response without it yields an empty list
                // and the "No Shows Found." state.
                if (jsonObject.has("epg_listings")) {

                    JSONArray array = jsonObject.getJSONArray("epg_listings");
                    for (int i = 0; i < array.length(); i++) {

                        JSONObject object = array.getJSONObject(i);
                        // An entry is kept only when has_archive is a JSON integer equal to 1.
                        // Because of the instanceof check, a string "1" or a boolean true is
                        // skipped.
                        if (object.has("has_archive") && object.get("has_archive") instanceof Integer) {
                            if ((object.getInt("has_archive")) == 1) {
                                CatchupShowModel catchupShowModel = new CatchupShowModel();
                                // The stream id is taken from activity.currentlyPlayingModel at
                                // parse time, not from the response, so every show is tagged with
                                // the channel playing when the response arrives.
                                catchupShowModel.setStream_id((LiveTVActivity.isChannelWithEpg(activity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) activity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) activity.currentlyPlayingModel).getStream_id());
                                if (object.has("id")) {
                                    catchupShowModel.setId(object.getString("id"));
                                }
                                if (object.has("epg_id")) {
                                    catchupShowModel.setEpg_id(object.getString("epg_id"));
                                }
                                if (object.has("title")) {
                                    // Title and description arrive Base64-encoded and are decoded
                                    // to UTF-8 text before storing. The other fields are copied as
                                    // plain strings or ints.
                                    byte[] data = Base64.decode(object.getString("title"), Base64.DEFAULT);
                                    String text = new String(data, StandardCharsets.UTF_8);
                                    catchupShowModel.setProgramTitle(text);
                                }
                                if (object.has("lang")) {
                                    catchupShowModel.setLang(object.getString("lang"));
                                }
                                if (object.has("description")) {
                                    byte[] data = Base64.decode(object.getString("description"), Base64.DEFAULT);
                                    String text = new String(data, StandardCharsets.UTF_8);
                                    catchupShowModel.setDescription(text);
                                }
                                if (object.has("channel_id")) {
                                    catchupShowModel.setChannel_id(object.getString("channel_id"));
                                }
                                if (object.has("now_playing")) {
                                    catchupShowModel.setNow_playing(object.getInt("now_playing"));
                                }
                                if (object.has("has_archive")) {
                                    catchupShowModel.setHas_archive(object.getInt("has_archive"));
                                }
                                if (object.has("end")) {
                                    catchupShowModel.setEnd(object.getString("end"));
                                }
                                if (object.has("start")) {
                                    catchupShowModel.setStart(object.getString("start"));
                                }
                                if (object.has("stop_timestamp")) {
                                    catchupShowModel.setStop_timestamp(object.getString("stop_timestamp"));
                                }
                                // A show is added only inside this branch, so one without
                                // start_timestamp is dropped. The value is in seconds and is
                                // multiplied by 1000 for milliseconds, e.g. 1700000000 becomes
                                // 1700000000000.
                                if (object.has("start_timestamp")) {
                                    String startTs = object.getString("start_timestamp");
                                    catchupShowModel.setStart_timestamp(startTs);
                                    long timeInMillis = Long.parseLong(startTs) * 1000L;
                                    String catchupDate = AppUtils.formatDate(timeInMillis);
                                    AppUtils.log("catch121_date_string", String.valueOf(catchupDate));
                                    String todayDate = AppUtils.formatDate(System.currentTimeMillis());
                                    // The show is kept only when AppUtils.formatDate gives the
                                    // same string for its start as for the current time. A null
                                    // result for the start drops it.
                                    if (catchupDate != null && catchupDate.equals(todayDate)) {
                                        catchUpShows.add(catchupShowModel);
                                    }
                                }
                            }
                        }
                    }
                    Collections.reverse(catchUpShows);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStream(@Nullable InputStream inputStream) {

        }

        @Override
        public void onStart() {

            catchUpProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public HashMap<String, String> getHeaders() {

            return null;
        }

        // On request code 5 a single retry is made: the same fields go as query parameters on
        // catchUpApiUrl as a REQUEST_GET, guarded by catchUpRequested. Any other failure, or
        // a failure after the retry, shows the no-shows text and arms the hide timer on the
        // catch-up panel.
        @Override
        public void onError(String url, int requestCode) {

            catchUpProgress.setVisibility(View.GONE);
            if (requestCode == 5) {
                if (!catchUpRequested) {
                    if (catchUpApiUrl != null && (!catchUpApiUrl.equalsIgnoreCase(""))) {
                        catchUpRequested = true;
                        // LinkedHashMap keeps insertion order, so the query string lists username,
                        // password, action and stream_id in that order.
                        HashMap<String, String> hashMap = new LinkedHashMap<>();
                        hashMap.put("username", FetchDataActivity.getUsername(false, activity.connectionInfoModel));
                        hashMap.put("password", FetchDataActivity.getPassword(false, activity.connectionInfoModel));
                        hashMap.put("action", "get_simple_data_table");
                        hashMap.put("stream_id", (LiveTVActivity.isChannelWithEpg(activity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) activity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) activity.currentlyPlayingModel).getStream_id());
                        String finalUrl = AppUtils.buildUrl(catchUpApiUrl, hashMap);
                        // The retry uses this same callback object, so its result goes through the
                        // same onResponse, onSuccess and onError handlers as the first request.
                        new HttpRequestTask(activity, HttpRequestTask.REQUEST_GET, finalUrl, null, LiveFullScreenFragment.this.catchUpCallback).execute();
                        return;
                    }
                }
            }
            catchUpProgress.setVisibility(View.GONE);
            // This chain has ended, so the next request may retry once again.
            catchUpRequested = false;
            catchUpNoChannelText.setVisibility(View.VISIBLE);
            // The catch-up panel becomes the panel the hide timer closes, so the error state
            // disappears after 15 s.
            focusedView = catchUpLayout;
            scheduleHideTimer();
        }

        // Supplies the same four fields as the retry's query string, built with MultipartBody.Builder.
        // It dereferences activity.currentlyPlayingModel, which showCatchUp checks for null
        // before starting the request.
        @Override
        public RequestBody getRequestBody() {

            MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("username", FetchDataActivity.getUsername(false, activity.connectionInfoModel))
                    .addFormDataPart("password", FetchDataActivity.getPassword(false, activity.connectionInfoModel))
                    .addFormDataPart("action", "get_simple_data_table")
                    .addFormDataPart("stream_id", (LiveTVActivity.isChannelWithEpg(activity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) activity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) activity.currentlyPlayingModel).getStream_id())
                    .build();
            return requestBody;
        }
    };


    public LiveFullScreenFragment() {
        // Required empty public constructor
    }

    /**
     * Puts both strings in a Bundle under the ARG_PARAM keys and passes it to setArguments. onCreate reads them
     * back through getArguments().
     */
    public static LiveFullScreenFragment newInstance(String param1, String param2) {
        LiveFullScreenFragment fragment = new LiveFullScreenFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resolves the host by casting getActivity() to LiveTVActivity, copies its connection and builds
     * timeFormat in the preferred time zone. A host of any other type throws ClassCastException
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (LiveTVActivity) getActivity();
        connectionInfo = activity.connectionInfoModel;
        timeFormat = CommonUtils.getTimeFormat(activity);
        timeFormat.setTimeZone(TimeZone.getTimeZone(MyApplication.getInstance().getPrefManager().getTimeZoneId()));
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Closes one overlay per call, in this priority: channel list, catch-up panel, info bar,
     * number panel. Closing the list brings the info bar back with a fresh timer. Returns false
     * only when nothing was open, signalling that the press was not consumed.
     */
    public boolean onBackPressed() {
        // The pending hide is cancelled first so it cannot fire on a panel this call has just
        // changed.
        hideHandler.removeCallbacks(hideInfoRunnable);
        if (channelLayout.getVisibility() == View.VISIBLE) {
            channelLayout.setVisibility(View.GONE);
            // The list is closing, so the spacers come back around the info bar.
            setSpaceVisible(true);
            channelInfoView.setVisibility(View.VISIBLE);
            focusedView = channelInfoView;
            scheduleHideTimer();
            return true;
        }
        if (catchUpLayout.getVisibility() == View.VISIBLE) {
            catchUpLayout.setVisibility(View.GONE);
            return true;
        }
        if (channelInfoView.getVisibility() == View.VISIBLE) {
            // hideChannelInfo also resets currentChannelIndex to the playing channel, discarding
            // any browsing that was never confirmed.
            hideChannelInfo();
            return true;
        }
        if (channelByNumberLayout.getVisibility() == View.VISIBLE) {
            channelByNumberLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Loads the category the activity is currently on and opens catch-up at once if the activity's
     * openCatchUpOnStart flag is set. It then starts the speed monitor. It must run after
     * bindViews, because openChannelList writes to those views, and a null currentCategoryName loads
     * nothing.
     */
    private void initLiveState() {
        openChannelList(activity.currentCategoryName);
        if (LiveTVActivity.openCatchUpOnStart) {
            showCatchUp();
        }
        // onPause and onResume null-check p2pManager because it exists only from this point on.
        p2pManager = new SpeedMonitor(SpeedMonitor.SpeedMode.ALL);
        p2pManager.start();
    }

    /**
     * Looks up every view in the inflated layout and wires click handling; all view fields stay
     * null until this runs. The buttons go to this.onClick, while the ExoPlayer options button
     * gets its own listener and is hidden when another player is active.
     */
    private void bindViews(View view) {

        channelLayout = view.findViewById(R.id.ll_channel);
        channelInfoView = view.findViewById(R.id.rl_info);

        p2pInfoText = view.findViewById(R.id.textp2pinfo);
        p2pUploadText = view.findViewById(R.id.textp2pupload);
        p2pDownloadText = view.findViewById(R.id.textp2pdownload);
        p2pPeersText = view.findViewById(R.id.textp2ppeers);

        channelTopLayout = view.findViewById(R.id.rl_channel_top);
        channelCategoryName = view.findViewById(R.id.text_channel_category_name);
        leftCategoryButton = view.findViewById(R.id.iv_left_category);
        rightCategoryButton = view.findViewById(R.id.iv_right_category);

        favouriteButton = view.findViewById(R.id.iv_full_fav);
        lockButton = view.findViewById(R.id.iv_full_lock);
        aspectButton = view.findViewById(R.id.iv_full_aspect);
        reportButton = view.findViewById(R.id.iv_full_report);
        switchPlayerButton = view.findViewById(R.id.iv_switch_player);
        recordingButton = view.findViewById(R.id.iv_full_recording);
        exoOptionsButton = view.findViewById(R.id.iv_full_exo_options);

        spaceRight = view.findViewById(R.id.space_right);
        spaceLeft = view.findViewById(R.id.space_left);

        channelRecycler = view.findViewById(R.id.recycler_channels);
        channelProgress = view.findViewById(R.id.channel_progressBar);
        noChannelText = view.findViewById(R.id.live_classic_no_channel);

        liveDate = view.findViewById(R.id.live_date);
        liveClock = view.findViewById(R.id.live_clock);
        channelNameText = view.findViewById(R.id.live_classic_channel_name);
        aspectRatioText = view.findViewById(R.id.txt_aspect_ratio);
        p2pIndicatorText = view.findViewById(R.id.p2pindicator);
        p2pView = view.findViewById(R.id.view_p2p);
        downloadSpeedText = view.findViewById(R.id.text_downloadspeed);
        liveFullChannelNo = view.findViewById(R.id.live_full_channel_no);
        channelLogo = view.findViewById(R.id.live_full_channel_logo);
        epgDetails = view.findViewById(R.id.ll_epg_details);
        currentEpgTime = view.findViewById(R.id.live_classic_current_epg_time);
        currentEpgName = view.findViewById(R.id.live_classic_current_epg_name);
        currentEpgDescription = view.findViewById(R.id.live_classic_current_epg_description);
        epgProgress = view.findViewById(R.id.live_classic_epg_progress);
        playerView = view.findViewById(R.id.player_view);
        nextEpgTime = view.findViewById(R.id.live_classic_next_epg_time);
        nextEpgName = view.findViewById(R.id.live_classic_next_epg_name);
        secNextEpgTime = view.findViewById(R.id.live_classic_sec_next_epg_time);
        secNextEpgName = view.findViewById(R.id.live_classic_sec_next_epg_name);
        noEpgText = view.findViewById(R.id.live_classic_no_epg);
        openChannelListButton = view.findViewById(R.id.open_channel_list);

        channelByNumberLayout = view.findViewById(R.id.rl_channel_by_number);
        channelByNumberText = view.findViewById(R.id.tv_channel_by_number);
        channelByNumberView = view.findViewById(R.id.view_channel_by_number);
        channelNotFoundText = view.findViewById(R.id.text_channel_by_number_not_found);

        catchUpLayout = view.findViewById(R.id.ll_catch_up);
        catchUpChannelTop = view.findViewById(R.id.rl_catch_up_channel_top);
        catchUpChannelName = view.findViewById(R.id.text_catch_up_channel_name);
        catchUpRecycler = view.findViewById(R.id.recycler_catch_up_channels);
        catchUpProgress = view.findViewById(R.id.catch_up_channel_progressBar);
        catchUpNoChannelText = view.findViewById(R.id.live_catch_up_no_channel);
        subtitleButton = view.findViewById(R.id.btn_subtitle);

        if (activity.isExoPlayer()) {
            exoOptionsButton.setVisibility(View.VISIBLE);
            exoOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openExoOptions();
                }
            });
        } else {
            exoOptionsButton.setVisibility(View.GONE);
        }

        leftCategoryButton.setOnClickListener(this);
        rightCategoryButton.setOnClickListener(this);
        playerView.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        openChannelListButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        aspectButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        switchPlayerButton.setOnClickListener(this);
        recordingButton.setOnClickListener(this);
    }

    /**
     * Inflates the layout, then in this order binds views, starts loading (which writes into those
     * views) and registers the activity's P2P callbacks, which also write into bound views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_live_full_screen, container, false);
        bindViews(view);
        initLiveState();
        registerP2pCallbacks();
        return view;
    }

    /**
     * Stops the speed monitor and removes the pending P2P fade, channel switch and hide runnables,
     * so none of them runs on this fragment's views after this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        p2pManager.stop();
        p2pHandler.removeCallbacks(p2pHideRunnable);
        channelHandler.removeCallbacks(channelSwitchRunnable);
        hideHandler.removeCallbacks(hideInfoRunnable);
    }

    /**
     * Handles only ACTION_DOWN; false means the key was not consumed. Digits start or extend
     * number entry, up and down step through channels, left and right change category only when a
     * channel row or the empty-list text has focus, and center or enter opens the list or confirms
     * a switch.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppUtils.log("channel_by_num", String.valueOf(keyCode));
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_0:
                return onNumberKey(keyCode);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return onLeftClick();
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return onRightClick();
            case KeyEvent.KEYCODE_DPAD_UP:
                return moveToPreviousChannel();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return moveToNextChannel();
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return onCenterClick();
        }

        return false;
    }

    /**
     * Swaps the list and info bar for the catch-up panel and requests the playing channel's
     * listings. With code login the URL comes from FetchDataActivity.getApiUrl, otherwise it is
     * the domain URL with /player_api.php appended, and it is kept in catchUpApiUrl for the retry.
     * openCatchUpOnStart is cleared even when no channel is playing and nothing is requested.
     */
    public void showCatchUp() {
        LiveTVActivity.openCatchUpOnStart = false;
        if (activity.currentlyPlayingModel != null) {
            catchUpLayout.setVisibility(View.VISIBLE);
            channelLayout.setVisibility(View.GONE);
            channelInfoView.setVisibility(View.GONE);
            catchUpChannelName.setText((LiveTVActivity.isChannelWithEpg(activity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) activity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) activity.currentlyPlayingModel).getName());
            String apiUrl = activity.connectionInfoModel.getDomain_url() + "/player_api.php";
            String url = FetchDataActivity.isCodeLogin(activity.connectionInfoModel) ? FetchDataActivity.getApiUrl(false, activity.connectionInfoModel) : apiUrl;
            AppUtils.log("catch121_url", String.valueOf(url));
            catchUpApiUrl = url;
            // REQUEST_POST is passed with a null fourth argument; the form fields live in the
            // callback's getRequestBody.
            new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, url, null, catchUpCallback).execute();
        }
    }

    /**
     * Detaches p2pListener, so speed samples stop touching the label. The null check covers a
     * call made before initLiveState has created the monitor.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (p2pManager != null) {
            p2pManager.removeListener(p2pListener);
        }
    }

    /**
     * Attaches the listener detached in onPause, so the label follows the speed while shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (p2pManager != null) {
            p2pManager.addListener(p2pListener);
        }
    }

    /**
     * Dispatches every overlay button. Cases that end in break fall through to the shared tail at
     * the bottom, which shows the info bar and re-arms its hide timer, while cases that return
     * skip it. The category arrows, aspect, recording, a permitted report and closing the channel
     * list use the tail.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_left_category:
                moveToPreviousCategory();
                scheduleHideTimer();
                break;
            case R.id.iv_right_category:
                moveToNextCategory();
                scheduleHideTimer();
                break;
            // Tapping the video acts only while the channel list is hidden, toggling the info bar.
            // Opening it copies currentChannelIndex into selectedChannelIndex so the bar and its
            // buttons refer to the channel the overlay treats as current.
            case R.id.player_view:
                Log.e(TAG, "onClick: player_view......1:");
                if (channelLayout.getVisibility() == View.GONE) {
                    Log.e(TAG, "onClick: player_view......2:");
                    if (channelInfoView.getVisibility() == View.GONE) {
                        Log.e(TAG, "onClick: player_view......3:");
                        setSpaceVisible(!(channelLayout.getVisibility() == View.VISIBLE));
                        channelInfoView.setVisibility(View.VISIBLE);
                        focusedView = channelInfoView;
                        scheduleHideTimer();
                        // An empty or null list still shows the bar, but with whatever content it
                        // last held.
                        if (!(channelList == null || channelList.isEmpty())) {
                            Log.e(TAG, "onClick: player_view......4:");
                            try {
                                Log.e(TAG, "onClick: currentSelectedIndex :" + activity.getCurrentChannelIndex(channelList));
                                Log.e(TAG, "onClick: local_currentSelectedChannel :" + currentChannelIndex);
                                Log.e(TAG, "onClick: current_channelList :" + channelList.size());
                                selectedChannelIndex = currentChannelIndex;
                                showChannelInfo(channelList.get(selectedChannelIndex));
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "onClick: player_view......5:");
                                return;
                            }
                        }
                        Log.e(TAG, "onClick: player_view......6:");
                        return;
                    }
                    Log.e(TAG, "onClick: player_view......7:");
                    channelInfoView.setVisibility(View.GONE);
                    focusedView = null;
                    return;
                }
                return;
            case R.id.open_channel_list:
                // Toggle: a visible list is hidden, the spacers come back and the shared tail
                // shows the info bar. Otherwise the adapter is rebuilt from channelList so the
                // playing channel is preselected, and the list becomes the panel the hide timer
                // closes.
                if (channelLayout.getVisibility() != View.GONE && channelLayout.getVisibility() != View.INVISIBLE) {
                    spaceLeft.setVisibility(View.VISIBLE);
                    spaceRight.setVisibility(View.VISIBLE);
                    channelLayout.setVisibility(View.GONE);
                    break;
                } else {
                    if (channelList != null) {
                        setupChannelAdapter(channelList);
                    }
                    setSpaceVisible(false);
                    channelLayout.setVisibility(View.VISIBLE);
                    focusedView = channelLayout;
                    scheduleHideTimer();
                    return;
                }
            case R.id.btn_subtitle:
                activity.showSubtitleOptions();
                return;
            // Restarts LiveTVActivity with the other player. isswitchtovlc is true while ExoPlayer
            // is in use, and the connection, category and playing channel are passed so the new
            // instance receives the same channel. The current activity then finishes.
            case R.id.iv_switch_player:
                Intent intent = new Intent(activity, LiveTVActivity.class);
                intent.putExtra("isswitchplayer", true);
                intent.putExtra("isfromsearch", activity.isFromSearch);
                intent.putExtra("isFromEpg", activity.isFromEpg);
                intent.putExtra("isswitchtovlc", activity.isExoPlayer());
                intent.putExtra("connectionInfoModel", connectionInfo);
                intent.putExtra("currentlySelectedGroupName", activity.currentCategoryName);
                intent.putExtra("currentPlayingChannel", activity.currentlyPlayingModel);
                intent.putExtra("media_type", "live_fullscreen");
                activity.startActivity(intent);
                activity.finish();
                return;
            // Players other than ExoPlayer change aspect through activity.mainPlayerView, ExoPlayer
            // through the activity. Every inner path ends in break, so both reach the shared tail.
            case R.id.iv_full_aspect:
                if (!activity.isExoPlayer()) {
                    activity.mainPlayerView.autochnageaspectratio();
                    if (channelLayout.getVisibility() != View.VISIBLE) {
                        break;
                    }
                } else {
                    activity.changeSecondaryAspectRatio();
                    if (channelLayout.getVisibility() != View.VISIBLE) {
                        break;
                    }
                }
                break;
            // Toggles favourite on the channel at selectedChannelIndex. It persists the change via
            // CommonUtils.updateFavourite, flips the model flag, writes the element back and
            // refreshes the bar. It then passes a ChannelFavouriteEvent and a
            // FavouritesChangedEvent to EventBus.getDefault().post.
            case R.id.iv_full_fav:
                try {

                    if (channelList != null && selectedChannelIndex != -1) {

                        LiveChannelModel selectedChannel = LiveTVActivity.isChannelWithEpg(channelList.get(selectedChannelIndex)) ? ((LiveChannelWithEpgModel)
                                channelList.get(selectedChannelIndex)).getLiveTVModel() : (LiveChannelModel) channelList.get(selectedChannelIndex);
                        if (!(selectedChannel.isFavourite())) {
                            CommonUtils.updateFavourite("add", selectedChannel, activity);
                            selectedChannel.setFavourite(true);
                            if (LiveTVActivity.isChannelWithEpg(channelList.get(selectedChannelIndex))) {
                                LiveChannelWithEpgModel liveTVModel = (LiveChannelWithEpgModel) channelList.get(selectedChannelIndex);
                                channelList.set(selectedChannelIndex, liveTVModel);
                                showChannelInfo(liveTVModel);
                            } else {
                                channelList.set(selectedChannelIndex, selectedChannel);
                                showChannelInfo(selectedChannel);
                            }
                            EventBus.getDefault().post(new ChannelFavouriteEvent(true, 0, selectedChannel));
                        } else {
                            CommonUtils.updateFavourite("remove", selectedChannel, activity);
                            selectedChannel.setFavourite(false);
                            if (LiveTVActivity.isChannelWithEpg(channelList.get(selectedChannelIndex))) {
                                LiveChannelWithEpgModel liveTVModel = (LiveChannelWithEpgModel) channelList.get(selectedChannelIndex);
                                channelList.set(selectedChannelIndex, liveTVModel);
                                showChannelInfo(liveTVModel);
                            } else {
                                channelList.set(selectedChannelIndex, selectedChannel);
                                showChannelInfo(selectedChannel);
                            }
                            EventBus.getDefault().post(new ChannelFavouriteEvent(false, 0, selectedChannel));
                        }
                        setSpaceVisible(!(channelLayout.getVisibility() == View.VISIBLE));
                        channelInfoView.setVisibility(View.VISIBLE);
                        focusedView = channelInfoView;
                        scheduleHideTimer();
                        EventBus.getDefault().post(new FavouritesChangedEvent());

                    } else {
                        Log.e(TAG, "onClick:iv_full_fav: current_channelList is null or -1 pos==>" + selectedChannelIndex);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            // With a parental password set, this toggles the channel's parental_control flag and
            // stores the same value for the channel's whole category in the database on a
            // background task. Without a password it starts SettingsFragmentActivity with req_name
            // REQ_PARENTAL_CONTROL and req_tag 3 through startActivity instead.
            // Lifting a lock asks for that password first.
            case R.id.iv_full_lock:
                try {
                    if (channelList != null && selectedChannelIndex != -1) {
                        if (MyApplication.getInstance().getPrefManager().getParentalControlPassword() != null) {

                            BaseModel baseModel;
                            if (LiveTVActivity.isChannelWithEpg(channelList.get(selectedChannelIndex))) {
                                LiveChannelModel liveChannelModel = ((LiveChannelWithEpgModel) channelList.get(selectedChannelIndex)).getLiveTVModel();
                                baseModel = liveChannelModel;
                            } else {
                                baseModel = (LiveChannelModel) channelList.get(selectedChannelIndex);
                            }
                            LiveChannelModel selectedChannel = (LiveChannelModel) baseModel;
                            if (!(selectedChannel.isParental_control())) {
                                selectedChannel.setParental_control(true);

                                // Copied into a final local so the anonymous background task can
                                // capture it.
                                final LiveChannelModel channelModel = selectedChannel;
                                new BackgroundTask<Void, Void>() {
                                    @Override
                                    public Void doInBackground(Void... voids) {

                                        AppDatabase.getInstance(activity).setCategoryParentalControl(activity.connectionInfoModel.getUid(), channelModel.getCategory_id(), true);
                                        return null;
                                    }
                                }.execute();
                            } else if (!unlockConfirmed) {
                                // Lifting a lock takes the parental PIN; once it is confirmed
                                // this press runs again and lifts it.
                                DialogHelper.showParentalControlDialog(activity, new DialogListeners.ConfirmListener() {
                                    @Override
                                    public void onCancel(Dialog dialog) {

                                    }

                                    @Override
                                    public void onConfirm(Dialog dialog) {

                                        unlockConfirmed = true;
                                        onClick(v);
                                        unlockConfirmed = false;
                                    }
                                });
                                return;
                            } else {
                                selectedChannel.setParental_control(false);

                                final LiveChannelModel channelModel = selectedChannel;
                                new BackgroundTask<Void, Void>() {
                                    @Override
                                    public Void doInBackground(Void... voids) {

                                        AppDatabase.getInstance(activity).setCategoryParentalControl(activity.connectionInfoModel.getUid(), channelModel.getCategory_id(), false);
                                        return null;
                                    }
                                }.execute();

                            }

                            // The live screen's kept categories take the new flag too, so the
                            // arrows ask for the PIN of a category locked here.
                            for (LiveChannelModel category : activity.categoryList) {
                                if (String.valueOf(selectedChannel.getCategory_id()).equals(category.getCategory_id())) {
                                    category.setParental_control(selectedChannel.isParental_control());
                                }
                            }

                            // The bar is refreshed from the list element, which for a wrapper is
                            // the object whose inner model was just changed.
                            if (LiveTVActivity.isChannelWithEpg(channelList.get(selectedChannelIndex))) {
                                LiveChannelWithEpgModel liveTVModel = (LiveChannelWithEpgModel) channelList.get(selectedChannelIndex);
                                channelList.set(selectedChannelIndex, liveTVModel);
                                showChannelInfo(liveTVModel);
                            } else {
                                channelList.set(selectedChannelIndex, selectedChannel);
                                showChannelInfo(selectedChannel);
                            }

                            setSpaceVisible(!(channelLayout.getVisibility() == View.VISIBLE));
                            channelInfoView.setVisibility(View.VISIBLE);
                            focusedView = channelInfoView;
                            scheduleHideTimer();

                        } else {
                            Intent intent1 = new Intent(activity, SettingsFragmentActivity.class);
                            intent1.putExtra("connectionInfoModel", connectionInfo);
                            intent1.putExtra("req_name", AppConstants.REQ_PARENTAL_CONTROL);
                            intent1.putExtra("req_tag", 3);
                            startActivity(intent1);
                        }

                    } else {
                        Log.e(TAG, "onClick:iv_full_lock: current_channelList is null or -1 pos==>" + selectedChannelIndex);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            // Recording is offered only when the remote config's recording value equals "true",
            // ignoring case. A stream id containing "http" is used as the URL as it is; otherwise
            // an m3u8 URL is built from the connection.
            case R.id.iv_full_recording:
                try {
                    if (channelList != null && selectedChannelIndex != -1) {
                        if (MyApplication.getRemoteConfig() != null && MyApplication.getRemoteConfig().getRecording() != null) {
                            if (MyApplication.getRemoteConfig().getRecording().equalsIgnoreCase("true")) {
                                LiveChannelModel liveTVModel = LiveTVActivity.isChannelWithEpg(channelList.get(selectedChannelIndex)) ? ((LiveChannelWithEpgModel) channelList.get(selectedChannelIndex)).getLiveTVModel() : (LiveChannelModel) channelList.get(selectedChannelIndex);
                                String streamUrl = liveTVModel.getStream_id().contains("http") ? liveTVModel.getStream_id() : CommonUtils.buildStreamUrl(activity, connectionInfo, "live", liveTVModel.getStream_id(), "m3u8");
                                ChannelAdapter.startRecording(liveTVModel, liveTVModel.getName(), streamUrl, connectionInfo, activity);
                            } else {
                                Toast.makeText(activity, "Oops!! This feature is currently unavailable.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "Oops!! This feature is currently unavailable.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, "Something went wrong.", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Gated by LiveClassicFragment.isReportIssueConfigured on the remote config. Without permission a
            // toast appears and the shared tail is skipped.
            case R.id.iv_full_report:
                if (LiveClassicFragment.isReportIssueConfigured(MyApplication.getRemoteConfig())) {
                    if (channelList != null && selectedChannelIndex != -1) {
                        LiveChannelModel liveTVModel = LiveTVActivity.isChannelWithEpg(channelList.get(selectedChannelIndex)) ? ((LiveChannelWithEpgModel) channelList.get(selectedChannelIndex)).getLiveTVModel() : (LiveChannelModel) channelList.get(selectedChannelIndex);
                        ReportIssueHelper dialog = new ReportIssueHelper();
                        dialog.showReport(liveTVModel, connectionInfo, activity);
                    } else {
                        Log.e(TAG, "onClick:iv_full_report: current_channelList is null or -1 pos==>" + selectedChannelIndex);
                        return;
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            default:
                return;
        }

        // Shared tail for the break cases: the spacers show only when the list is hidden, and the
        // info bar becomes the timed panel.
        setSpaceVisible(!(channelLayout.getVisibility() == View.VISIBLE));
        channelInfoView.setVisibility(View.VISIBLE);
        focusedView = channelInfoView;
        scheduleHideTimer();
    }

    /**
     * Fills channelList with radio channels off the main thread. The activity's cached list for
     * categoryName wins; otherwise one of four queries is chosen by the channel-filter and
     * EPG-list preferences, replacing the current channelList's content. Afterwards the list is sorted,
     * the first channel is played if nothing plays yet, and the adapter is rebuilt.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadRadioChannels(final String categoryName) {
        new BackgroundTask<Void, Void>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                channelProgress.setVisibility(View.VISIBLE);
                noChannelText.setVisibility(View.GONE);
            }

            @Override
            public Void doInBackground(Void... voids) {

                // With no connection the list stays as it is and the post step just redisplays it.
                if (connectionInfo != null) {
                    if (activity.categoryChannelMap != null && activity.categoryChannelMap.containsKey(categoryName)) {
                        Log.e(TAG, "doInBackground: from map");
                        // Assigns the cached list object itself, so sorting it below also reorders
                        // the entry in activity.categoryChannelMap.
                        channelList = activity.categoryChannelMap.get(categoryName);
                    } else {
                        Log.e(TAG, "doInBackground: from db");
                        channelList = new ArrayList<>();
                        if (MyApplication.getInstance().getPrefManager().isChannelFilterEnabled()) {
                            if (AppUtils.isEpgListEnabled()) {
                                channelList.addAll(AppDatabase.getInstance(activity).getFilteredEpgRadioChannels(connectionInfo.getUid(), categoryName));
                            } else {
                                channelList.addAll(AppDatabase.getInstance(activity).getFilteredRadioChannels(connectionInfo.getUid(), categoryName));
                            }
                        } else {
                            if (AppUtils.isEpgListEnabled()) {
                                channelList.addAll(AppDatabase.getInstance(activity).getEpgRadioChannels(connectionInfo.getUid(), categoryName));
                            } else {
                                channelList.addAll(AppDatabase.getInstance(activity).getRadioChannels(connectionInfo.getUid(), categoryName));
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                channelProgress.setVisibility(View.GONE);
                // sortList is handed the list explicitly and does not notify an adapter;
                // setupChannelAdapter right after builds a new one anyway.
                sortList(MyApplication.getInstance().getPrefManager().getChannelSortOrder(), channelList);
                if (channelList != null && channelList.size() > 0) {
                    // Auto-play happens only while the activity has no playing channel, and it
                    // picks the first entry after sorting.
                    if (activity.currentlyPlayingModel == null) {
                        activity.currentlyPlayingModel = channelList.get(0);
                        activity.playChannel(LiveTVActivity.isChannelWithEpg(activity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) activity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) activity.currentlyPlayingModel);
                    }
                }
                setupChannelAdapter(channelList);
            }
        }.execute();
    }

    /**
     * Same flow as loadRadioChannels for regular channels. Here the query comes from three
     * preferences (channel filter, category filter, EPG list), eight combinations in all. For
     * example, filter on, category filter off and EPG on uses getFilteredEpgChannels. channelList
     * is a new list for each query so only this category's channels remain.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadCategoryChannels(final String categoryName) {
        new BackgroundTask<Void, Void>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                channelProgress.setVisibility(View.VISIBLE);
                noChannelText.setVisibility(View.GONE);
            }

            @Override
            public Void doInBackground(Void... voids) {

                if (connectionInfo != null) {
                    if (activity.categoryChannelMap != null && activity.categoryChannelMap.containsKey(categoryName)) {
                        channelList = activity.categoryChannelMap.get(categoryName);
                    } else {
                        // A new list, so neither a cached list nor the one the adapter shows is
                        // emptied off the main thread.
                        channelList = new ArrayList<>();
                        if (MyApplication.getInstance().getPrefManager().isChannelFilterEnabled()) {

                            if (MyApplication.getInstance().getPrefManager().isCategoryFilterEnabled()) {

                                if (AppUtils.isEpgListEnabled()) {

                                    if (channelList != null && !channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(activity).getFilteredEpgChannelsByCategory(connectionInfo.getUid(), categoryName, false));

                                } else {

                                    if (channelList != null && !channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(activity).getFilteredChannelsByCategory(connectionInfo.getUid(), categoryName, false));

                                }

                            } else {

                                if (AppUtils.isEpgListEnabled()) {
                                    if (channelList != null && !channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(activity).getFilteredEpgChannels(connectionInfo.getUid(), categoryName));
                                } else {

                                    if (channelList != null && !channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(activity).getFilteredChannels(connectionInfo.getUid(), categoryName));

                                }
                            }

                        } else {

                            if (MyApplication.getInstance().getPrefManager().isCategoryFilterEnabled()) {


                                if (AppUtils.isEpgListEnabled()) {
                                    if (channelList != null && !channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(activity).getEpgChannelsByCategory(connectionInfo.getUid(), categoryName, false));
                                } else {

                                    if (channelList != null && !channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(activity).getChannelsByCategory(connectionInfo.getUid(), categoryName, false));

                                }

                            } else {

                                if (AppUtils.isEpgListEnabled()) {

                                    if (channelList != null && !channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(activity).getEpgChannelsByCategory(connectionInfo.getUid(), categoryName));

                                } else {
                                    if (channelList != null && !channelList.isEmpty()) {
                                        channelList.clear();
                                    }
                                    channelList.addAll(AppDatabase.getInstance(activity).getChannelsByCategory(connectionInfo.getUid(), categoryName));
                                }
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                channelProgress.setVisibility(View.GONE);
                // Sorts the field in place and notifies the current adapter, which
                // setupChannelAdapter then replaces with one built over the sorted list.
                sortChannelList(MyApplication.getInstance().getPrefManager().getChannelSortOrder());
                if (channelList != null && channelList.size() > 0) {
                    if (activity.currentlyPlayingModel == null) {
                        activity.currentlyPlayingModel = channelList.get(0);
                        activity.playChannel(LiveTVActivity.isChannelWithEpg(activity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) activity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) activity.currentlyPlayingModel);
                    }
                }
                setupChannelAdapter(channelList);
            }
        }.execute();
    }

    /**
     * Hides the info bar and resets currentChannelIndex to the playing channel's position,
     * discarding any up/down browsing that was never confirmed. When the playing channel is not in
     * channelList (-1), the old index is kept.
     */
    private void hideChannelInfo() {

        Log.e(TAG, "hideChannelInfo: called");
        channelInfoView.setVisibility(View.GONE);
        focusedView = null;
        if (channelList != null) {
            int i = activity.getCurrentChannelIndex(channelList);
            Log.e(TAG, "hideChannelInfo: 0:" + i);
            Log.e(TAG, "hideChannelInfo: 1:" + currentChannelIndex);
            if (!(i == -1)) {
                currentChannelIndex = i;
            }
        }
    }

    /**
     * Hides the channel list and cancels its pending hide; number entry calls this before taking
     * over the screen.
     */
    private void resetChannelFocus() {

        focusedView = null;
        channelLayout.setVisibility(View.GONE);
        hideHandler.removeCallbacks(hideInfoRunnable);
    }

    /**
     * Removing before posting keeps at most one hide pending, so each interaction restarts the
     * full delay.
     */
    private void scheduleHideTimer() {

        hideHandler.removeCallbacks(hideInfoRunnable);
        hideHandler.postDelayed(hideInfoRunnable, 15000); // 15 seconds
    }

    /**
     * Gives the activity a listener that writes P2P statistics into the labels. onDownload and
     * onUpload cast stats[0] to String, and onPeers formats it with %d, so the first argument must
     * be a String or an integral number respectively. The try/catch covers only the registration
     * call, not later callbacks.
     */
    private void registerP2pCallbacks() {

        try {
            activity.setP2pListener(new LiveTVActivity.P2pListener() {

                @Override
                public void onDownload(Object... stats) {
                    p2pInfoText.setText("  P2P:");
                    p2pDownloadText.setText(" ↓ " + (String) stats[0]);
                }

                @Override
                public void onPeers(Object... stats) {
                    // %d accepts only integral types; for example, Integer 4 shows "Peers: 4",
                    // while a Double would throw IllegalFormatConversionException.
                    String s = String.format("Peers: %d", stats[0]);
                    p2pPeersText.setText(s);
                }

                @Override
                public void onUpload(Object... stats) {
                    p2pInfoText.setText("  P2P:");
                    p2pUploadText.setText(" ↑ " + (String) stats[0]);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the indicator with INVISIBLE, so its layout space is kept either way.
     * Enabling sets the bright background and restarts the 15 s runnable that swaps it to
     * bg_p2p_alpha.
     */
    public void enableDisableP2pIndicator(boolean enabled) {

        Log.e(TAG, "enabledisablep2pindicator: '" + enabled);
        p2pIndicatorText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        p2pView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        if (enabled) {
            p2pView.setBackground(activity.getResources().getDrawable(R.drawable.bg_p2p));
            p2pHandler.removeCallbacks(p2pHideRunnable);
            p2pHandler.postDelayed(p2pHideRunnable, 15000);
        }
    }

    /**
     * Resolves EPG for currentModel off the main thread: a wrapper already carries its list, and a
     * plain channel gets one from the database by its epg_channel_id. Back on the main thread the
     * list is sorted, finished programmes are skipped, and the first three remaining fill the
     * current, next and after-next rows.
     */
    private void updateInfoBar() {

        if (currentModel != null) {
            new BackgroundTask<Void, Void>() {
                public LiveChannelWithEpgModel result = null;

                @Override
                public Void doInBackground(Void... voidAry) {

                    if (LiveTVActivity.isChannelWithEpg(currentModel)) {
                        result = (LiveChannelWithEpgModel) currentModel;
                    } else {
                        LiveChannelModel liveTVModel = (LiveChannelModel) currentModel;
                        Log.e(TAG, "setLiveTVInfoBar: liveTVModel" + liveTVModel.toString());
                        result = new LiveChannelWithEpgModel();
                        result.setEpg_list(AppDatabase.getInstance(activity).getEpgList(liveTVModel.getEpg_channel_id()));
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    // A null model or an empty list shows the no-EPG text instead of the rows.
                    if (result != null && result.getEpg_list() != null && result.getEpg_list().size() > 0) {
                        noEpgText.setVisibility(View.GONE);
                        epgDetails.setVisibility(View.VISIBLE);
                        // Sorted by start time so the loop meets programmes in broadcast order.
                        Collections.sort(result.getEpg_list(), (o1, o2) -> (int) (o1.getStart_time() - o2.getStart_time()));
                        // Rows the loop does not reach are cleared first, so no earlier channel's
                        // programme stays on screen.
                        nextEpgName.setText("");
                        nextEpgTime.setText("");
                        secNextEpgName.setText("");
                        secNextEpgTime.setText("");
                        boolean epgAdded = false;
                        int count = 0;
                        for (int i = 0; i < result.getEpg_list().size(); i++) {
                            EPGModel epg = result.getEpg_list().get(i);
                            // Any entry not yet ended counts, so the first one is treated as
                            // current even if it has not started. With now = 1000 and end times
                            // 900, 1200, 1500, 1800 and 2100, the rows get the entries ending at
                            // 1200, 1500 and 1800; 900 is skipped and 2100 ignored.
                            if (epg.getEnd_time() > System.currentTimeMillis()) {
                                if (count == 0) {
                                    count++;
                                    epgAdded = true;
                                    currentEpgName.setText(epg.getProgramme_title());
                                    currentEpgDescription.setText(epg.getProgramme_desc());
                                    currentEpgTime.setText(String.format("%s - %s",
                                            timeFormat.format(epg.getStart_time()),
                                            timeFormat.format(epg.getEnd_time())));
                                    // The bar's max is the programme length and its progress the
                                    // elapsed part, both in ms. Start 0, end 3600000 and now
                                    // 900000 give a quarter-full bar. An entry not yet started
                                    // gives negative elapsed time, which ProgressBar clamps to 0.
                                    long startTime = epg.getStart_time();
                                    long endTime = epg.getEnd_time();
                                    long durationMs = endTime - startTime;
                                    long elapsedMs = System.currentTimeMillis() - startTime;
                                    epgProgress.setMax((int) durationMs);
                                    Log.e(TAG, "live_classic_epg_progress: setProgress " + elapsedMs);
                                    epgProgress.setProgress((int) elapsedMs);

                                } else if (count == 1) {
                                    count++;
                                    epgAdded = true;
                                    nextEpgName.setText(epg.getProgramme_title());
                                    nextEpgTime.setText(String.format("%s - %s",
                                            timeFormat.format(epg.getStart_time()),
                                            timeFormat.format(epg.getEnd_time())));
                                } else if (count == 2) {
                                    count++;
                                    epgAdded = true;
                                    secNextEpgName.setText(epg.getProgramme_title());
                                    secNextEpgTime.setText(String.format("%s - %s",
                                            timeFormat.format(epg.getStart_time()),
                                            timeFormat.format(epg.getEnd_time())));
                                }
                            }
                        }
                        // Every entry had already ended, so the rows are blanked and the no-EPG
                        // text replaces them.
                        if (!epgAdded) {
                            currentEpgName.setText("");
                            currentEpgDescription.setText("");
                            currentEpgTime.setText("");

                            nextEpgName.setText("");
                            nextEpgTime.setText("");

                            secNextEpgName.setText("");
                            secNextEpgTime.setText("");

                            noEpgText.setVisibility(View.VISIBLE);
                            epgDetails.setVisibility(View.GONE);
                        }

                    } else {
                        noEpgText.setVisibility(View.VISIBLE);
                        epgDetails.setVisibility(View.GONE);
                    }
                }
            }.execute();
        }
    }

    /**
     * Runs 3 s after the first digit. It parses the panel's label as one number and empties the
     * buffer for the next entry. The label holds exactly the digits appended by onNumberKey, so
     * parsing succeeds unless the digits exceed the long range.
     */
    private void submitChannelNumber() {

        AppUtils.log("channel_no123_mHandler", String.valueOf(mHandler));
        loadChannelByNumber(Long.parseLong(channelByNumberText.getText().toString()));
        channelNumberInput = "";
    }

    /**
     * Looks up a channel by number in the database. On a hit the panel closes, the result becomes
     * activity.currentlyPlayingModel and plays, the info bar shows it and its category is loaded.
     * selectedChannelIndex stays -1 until setupChannelAdapter computes its position in that list.
     * On a miss, a not-found message shows for 2 s before the panel closes.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadChannelByNumber(final long channelNumber) {
        new BackgroundTask<Void, Void>() {

            public LiveChannelWithEpgModel result;

            @Override
            public Void doInBackground(Void... voidAry) {
                result = AppDatabase.getInstance(activity).getChannelByNumber(connectionInfo.getUid(), channelNumber);
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                AppUtils.log("channel_no123_", String.valueOf(result));
                if (result != null) {
                    channelByNumberLayout.setVisibility(View.GONE);

                    activity.currentlyPlayingModel = result;
                    activity.playChannel(result.getLiveTVModel());
                    selectedChannelIndex = -1;
                    showChannelInfo(result);
                    setSpaceVisible(true);
                    channelInfoView.setVisibility(View.VISIBLE);
                    focusedView = channelInfoView;
                    scheduleHideTimer();

                    // The category comes from the inner model, so the list loaded next is the
                    // found channel's own category.
                    activity.currentCategoryName = result.getLiveTVModel().getCategory_name();
                    loadCategoryChannels(activity.currentCategoryName);
                } else {

                    channelByNumberView.setVisibility(View.VISIBLE);
                    channelNotFoundText.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            AppUtils.log("channel_no123_", String.valueOf(result));
                            channelByNumberLayout.setVisibility(View.GONE);
                        }
                    }, 2000);
                }
            }
        }.execute();
    }

    /**
     * With no list, info bar or catch-up panel open, it opens the channel list, rebuilding the
     * adapter when there are channels. With the info bar open, it plays the browsed channel at
     * once when it differs from the playing one, skipping channelSwitchRunnable's 2 s wait.
     * Otherwise it returns false, leaving the key unconsumed.
     */
    private boolean onCenterClick() {
        AppUtils.log("center123_", "onCenterClick");
        AppUtils.log("center123_ll_channel", String.valueOf(channelLayout.getVisibility()));
        AppUtils.log("center123_rl_info", String.valueOf(channelInfoView.getVisibility()));
        if (channelLayout.getVisibility() == View.GONE && channelInfoView.getVisibility() == View.GONE &&
                catchUpLayout.getVisibility() == View.GONE) {

            AppUtils.log("center123_", "iffff");
            if (channelList != null && !channelList.isEmpty()) {
                setupChannelAdapter(channelList);
            }
            channelLayout.setVisibility(View.VISIBLE);
            focusedView = channelLayout;
            scheduleHideTimer();
            return true;
        } else if (channelInfoView.getVisibility() == View.VISIBLE) {

            AppUtils.log("center123_", "elseeeiffff");
            if (channelList != null) {
                if (!(activity.getCurrentChannelIndex(channelList) == currentChannelIndex) && !channelList.isEmpty()) {
                    playChannel(channelList, LiveTVActivity.isChannelWithEpg(channelList.get(currentChannelIndex)) ?
                            ((LiveChannelWithEpgModel) channelList.get(currentChannelIndex)).getLiveTVModel() : (LiveChannelModel) channelList.get(currentChannelIndex), currentChannelIndex, AppConstants.DEFAULT_PLAYER);
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Records the channel as recently viewed, then plays it in the app or hands a URL to an
     * external player. For DEFAULT_PLAYER and SECOND_PLAYER the activity's channel and category
     * are updated first. Any other whatFrom builds a .ts URL unless the stream id already contains
     * "http", and a null channel does nothing.
     */
    private void playChannel(List<BaseModel> channelList, LiveChannelModel channelModel, int index, String whatFrom) {

        if (channelModel != null) {

            recordChannelView(channelModel);
            if (whatFrom.equals(AppConstants.DEFAULT_PLAYER) || whatFrom.equals(AppConstants.SECOND_PLAYER)) {

                // Stores the list element, which may be the EPG wrapper, rather than channelModel,
                // so the activity keeps whichever type the list holds.
                activity.currentlyPlayingModel = channelList.get(index);
                activity.currentCategoryName = channelModel.getCategory_name();
                // Only when the header text reads FAVOURITES is the channel's parental lock
                // checked here. Confirming the dialog plays the channel; cancelling plays nothing.
                if (channelCategoryName != null && channelCategoryName.getText().toString().trim().equalsIgnoreCase("FAVOURITES")) {
                    if (channelModel.isParental_control()) {
                        DialogHelper.showParentalControlDialog(activity, new DialogListeners.ConfirmListener() {
                            @Override
                            public void onCancel(Dialog dialog) {


                            }

                            @Override
                            public void onConfirm(Dialog dialog) {

                                activity.playChannel(LiveTVActivity.isChannelWithEpg(activity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) activity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) activity.currentlyPlayingModel);
                            }
                        });
                    } else {
                        activity.playChannel(LiveTVActivity.isChannelWithEpg(activity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) activity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) activity.currentlyPlayingModel);
                    }
                } else {
                    activity.playChannel(LiveTVActivity.isChannelWithEpg(activity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) activity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) activity.currentlyPlayingModel);
                }

            } else {
                String url;
                if (channelModel.getStream_id().contains("http")) {
                    url = channelModel.getStream_id();
                } else {
                    url = CommonUtils.buildStreamUrl(activity, connectionInfo, "live", channelModel.getStream_id(), "ts");
                }
                if (url != null) {
                    CommonUtils.openExternalPlayer(activity, whatFrom, url);
                }
            }
        }
    }

    /**
     * Works only while the list and catch-up panel are hidden. The first press shows the info bar
     * for the current channel without moving. Later presses advance currentChannelIndex with
     * wrap-around and schedule the delayed switch, and with the bar open but no list it returns
     * false.
     */
    private boolean moveToNextChannel() {

        if (channelLayout.getVisibility() == View.GONE && catchUpLayout.getVisibility() == View.GONE) {

            if (channelInfoView.getVisibility() == View.GONE) {

                setSpaceVisible(true);
                channelInfoView.setVisibility(View.VISIBLE);
                focusedView = channelInfoView;
                scheduleHideTimer();
                if (channelList != null) {
                    try {
                        if (!channelList.isEmpty()) {
                            selectedChannelIndex = currentChannelIndex;
                            showChannelInfo(channelList.get(selectedChannelIndex));
                        }
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                }
                return true;

            } else if (channelInfoView.getVisibility() == View.VISIBLE) {
                focusedView = channelInfoView;
                scheduleHideTimer();
                if (channelList != null) {
                    // Wraps from last to first: with 5 channels at index 4, the next is 0. With an
                    // empty list size()-1 is -1, so the else branch runs and its isEmpty check
                    // leaves both indices unchanged.
                    if (currentChannelIndex == (channelList.size() - 1)) {
                        selectedChannelIndex = 0;
                        showChannelInfo(channelList.get(selectedChannelIndex));
                        currentChannelIndex = 0;
                    } else {
                        if (!channelList.isEmpty()) {
                            selectedChannelIndex = currentChannelIndex + 1;
                            currentChannelIndex = currentChannelIndex + 1;
                            showChannelInfo(channelList.get(selectedChannelIndex));
                        }
                    }

                    // Each step restarts the 2 s wait, so only the channel reached last is played.
                    scheduleChannelSwitch();
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Switches to the previous category only when focus is on a channel row or the empty-list
     * text. Otherwise it returns false and the key is not consumed.
     */
    private boolean onLeftClick() {

        Log.e(TAG, "onLeftClick:.............. " + (activity.getCurrentFocus() == null ? false : activity.getCurrentFocus().getId() == R.id.live_classic_no_channel));
        if (activity.getCurrentFocus() != null &&
                (activity.getCurrentFocus().getId() == R.id.ll_live_channel_item
                        || activity.getCurrentFocus().getId() == R.id.live_classic_no_channel)) {

            moveToPreviousCategory();
            return true;
        }

        return false;
    }

    /**
     * A digit arriving while the panel is hidden or the buffer is empty closes other overlays,
     * opens the number panel and schedules submitChannelNumber 3 s later; later digits only
     * append. Pressing 1, 2 and 5 within those 3 s submits 125. Every digit key is consumed.
     */
    private boolean onNumberKey(int keyCode) {

        AppUtils.log("channel_no123_isEmpty", String.valueOf(TextUtils.isEmpty(channelNumberInput)));
        if (channelByNumberLayout.getVisibility() == View.GONE || TextUtils.isEmpty(channelNumberInput)) {

            // hideChannelInfo runs first so currentChannelIndex is resynced before the list is
            // reset.
            hideChannelInfo();
            resetChannelFocus();
            catchUpLayout.setVisibility(View.GONE);
            channelByNumberLayout.setVisibility(View.VISIBLE);
            channelByNumberView.setVisibility(View.GONE);
            channelNotFoundText.setVisibility(View.GONE);
            // The 3 s window counts from the first digit; later digits do not extend it.
            new Handler().postDelayed(() -> submitChannelNumber(), 3000);
        }
        // -1 marks a key code outside 0-9. Such a key is still consumed but leaves the buffer
        // unchanged.
        int number = -1;
        switch (keyCode) {
            case KeyEvent.KEYCODE_1:
                number = 1;
                break;
            case KeyEvent.KEYCODE_2:
                number = 2;
                break;
            case KeyEvent.KEYCODE_3:
                number = 3;
                break;
            case KeyEvent.KEYCODE_4:
                number = 4;
                break;
            case KeyEvent.KEYCODE_5:
                number = 5;
                break;
            case KeyEvent.KEYCODE_6:
                number = 6;
                break;
            case KeyEvent.KEYCODE_7:
                number = 7;
                break;
            case KeyEvent.KEYCODE_8:
                number = 8;
                break;
            case KeyEvent.KEYCODE_9:
                number = 9;
                break;
            case KeyEvent.KEYCODE_0:
                number = 0;
                break;
        }
        AppUtils.log("channel_no123_number", String.valueOf(number));
        AppUtils.log("channel_no123_number_text", String.valueOf(channelNumberInput));
        if (!(number == -1)) {
            channelNumberInput += String.valueOf(number);
            AppUtils.log("channel_no123_number_text_1111", String.valueOf(channelNumberInput));
            channelByNumberText.setText(channelNumberInput);
        }
        return true;
    }

    /**
     * Mirror of onLeftClick: moves to the next category only when a channel row or the empty-list
     * text has focus.
     */
    private boolean onRightClick() {

        if (activity.getCurrentFocus() != null &&
                (activity.getCurrentFocus().getId() == R.id.ll_live_channel_item
                        || activity.getCurrentFocus().getId() == R.id.live_classic_no_channel)) {

            moveToNextCategory();
            return true;
        }

        return false;
    }

    /**
     * Builds a new ChannelAdapter over the given list. TV devices use the grid view's single
     * column without looping, other devices a one-column GridLayoutManager. It preselects the
     * playing channel and syncs currentChannelIndex, then tracks selection to update
     * selectedChannelIndex and the info bar. An empty or null list shows focusable no-channel
     * text, which onLeftClick and onRightClick accept for category switching.
     */
    private void setupChannelAdapter(final List<BaseModel> channelList) {

        // One-element array so the anonymous listener can swap the highlighted row, clearing the
        // previous row's selected state before marking the new one.
        final View[] oldSelectedView = {null};
        if (channelList != null && channelList.size() > 0) {

            channelRecycler.setVisibility(View.VISIBLE);
            noChannelText.setVisibility(View.GONE);

            // In radio mode the header is a fixed string instead of the group name.
            channelCategoryName.setText(!activity.isRadio ? activity.currentCategoryName : activity.getResources().getString(R.string.radiochannels));
            channelAdapter = new ChannelAdapter(activity,
                    channelList,
                    activity.currentlyPlayingModel,
                    true,
                    new ChannelAdapter.ChannelAdapterListener() {
                        @Override
                        public void onItemFocused(int pos) {

                        }

                        @Override
                        public void onItemLongClicked(int pos) {

                        }

                        @Override
                        public void onChannelPlay(RecyclerView.ViewHolder holder, LiveChannelModel currentlyPlayingModel, int pos, String whatfrom, boolean anyChanged) {

                            // A click forwards the adapter's whatfrom, which playChannel uses to
                            // choose in-app or external playback.
                            // The row becomes the selected one.
                            selectedChannelIndex = currentChannelIndex = pos;
                            playChannel(channelList, currentlyPlayingModel, pos, whatfrom);
                        }

                        @Override
                        public void onChannelClick(RecyclerView.ViewHolder holder, LiveChannelModel currentlyPlayingModel, int pos) {

                            // A selection from the adapter plays with the default player and
                            // refreshes the bar for that row.
                            // The row becomes the one the buttons act on.
                            selectedChannelIndex = currentChannelIndex = pos;
                            playChannel(channelList, currentlyPlayingModel, pos, AppConstants.DEFAULT_PLAYER);

                            showChannelInfo(channelList.get(pos));
                        }
                    }, connectionInfo);

            if (CommonUtils.isTvDevice(activity)) {
                channelRecycler.setNumColumns(1);
                channelRecycler.setLoop(false);
            } else {
                channelRecycler.setLayoutManager(new GridLayoutManager(activity, 1));
            }

            channelRecycler.setPreserveFocusAfterLayout(true);
            channelRecycler.setAdapter(channelAdapter);

            // -1 when the playing channel is not in this list. Nothing is then preselected and
            // currentChannelIndex goes to the top of this list, not to a row of the last one.
            int index = activity.getCurrentChannelIndex(channelList);
            Log.e(TAG, "setChannelAdapter: called 0:" + index);
            if (!(index == -1)) {
                Log.e(TAG, "setChannelAdapter: called 1:" + index);
                channelRecycler.setSelectedPosition(index);
                channelRecycler.scrollToPosition(index);
                currentChannelIndex = index;
            } else {
                currentChannelIndex = 0;
            }

            channelRecycler.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    super.onChildViewHolderSelected(parent, child, position, subposition);

                    try {
                        if (oldSelectedView[0] != null) {
                            oldSelectedView[0].setSelected(false);
                        }
                        oldSelectedView[0] = ((ChannelAdapter.ChannelViewHolder) child).itemView;
                        oldSelectedView[0].setSelected(true);

                        // Moving through rows changes only the displayed channel and the hide
                        // timer; playback changes only through the adapter callbacks.
                        if (!(position == -1) && !channelList.isEmpty()) {
                            selectedChannelIndex = position;
                            showChannelInfo(channelList.get(selectedChannelIndex));
                        }

                        scheduleHideTimer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            channelRecycler.requestFocus();
            // Takes the same index, which is -1 when the playing channel is missing. That disables
            // the favourite, lock, record and report buttons until a row gets selected.
            selectedChannelIndex = index;
            // The bar describes the playing channel, not necessarily the first row of the list.
            showChannelInfo(activity.currentlyPlayingModel);

        } else {

            channelRecycler.setVisibility(View.GONE);
            noChannelText.setVisibility(View.VISIBLE);
            noChannelText.setFocusable(true);
            noChannelText.requestFocus();
        }
    }

    /**
     * Restarting the 2 s delay on every step lets up/down browse freely; only the channel reached
     * last is played.
     */
    private void scheduleChannelSwitch() {

        channelHandler.removeCallbacks(channelSwitchRunnable);
        channelHandler.postDelayed(channelSwitchRunnable, 2000); // 2 seconds
    }

    /**
     * Adds the channel to the recent list, keyed by its connection id and stream id, on a
     * background task. Nothing waits for it.
     */
    @SuppressLint("StaticFieldLeak")
    private void recordChannelView(final LiveChannelModel channel) {
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {

                AppDatabase.getInstance(activity).addRecentChannel(channel.getConnection_id(), channel.getStream_id());
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Fills the info bar at once: favourite and lock icons, name, number and logo. EPG is
     * deferred: the rows are hidden, progress is reset and updateInfoBar runs 300 ms after the
     * last call. A null model changes nothing.
     */
    private void showChannelInfo(BaseModel currentlyPlayingModel) {

        if (currentlyPlayingModel != null) {

            LiveChannelModel channelModel;
            if (LiveTVActivity.isChannelWithEpg(currentlyPlayingModel)) {
                channelModel = ((LiveChannelWithEpgModel) currentlyPlayingModel).getLiveTVModel();
            } else {
                channelModel = (LiveChannelModel) currentlyPlayingModel;
            }

            if (channelModel.isFavourite()) {
                favouriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_favorited));
            } else {
                favouriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_unfavorite));
            }

            if (channelModel.isParental_control()) {
                lockButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_lock_24));
            } else {
                lockButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_lock_open_24));
            }

            channelNameText.setText(channelModel.getName());
            channelNameText.setSelected(true);
            liveFullChannelNo.setText(String.valueOf((int) channelModel.getNum()));
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.ic_smart_tv_svg);
            options.error(R.drawable.ic_smart_tv_svg);
            Glide.with(activity).load(channelModel.getStream_icon()).apply(options).into(channelLogo);

            currentModel = currentlyPlayingModel;
            // INVISIBLE rather than GONE keeps the bar's layout steady while the EPG loads.
            epgDetails.setVisibility(View.INVISIBLE);
            noEpgText.setVisibility(View.INVISIBLE);
            epgProgress.setProgress(0);
            infoHandler.removeCallbacks(infoBarRunnable);
            infoHandler.postDelayed(infoBarRunnable, 300);
        }
    }

    /**
     * true shows both spacers and false collapses them with GONE; callers pass false while the
     * channel list is open.
     */
    private void setSpaceVisible(boolean isFull) {

        spaceLeft.setVisibility(isFull ? View.VISIBLE : View.GONE);
        spaceRight.setVisibility(isFull ? View.VISIBLE : View.GONE);
    }

    /**
     * Steps one category back in activity.categoryList, wrapping from index 0 to the last, and
     * opens it. Archive categories are skipped by recursing after currentCategoryName has been set to
     * the skipped one, as are names without "24" when SHOW_24_ONLY is on. A parental-locked
     * category goes through onParentalChannelSelected first.
     * A round that skips every category ends on the one it started from, opening nothing.
     */
    private void moveToPreviousCategory() {

        setSpaceVisible(false);
        AppUtils.log("groupList123_", String.valueOf(activity.categoryList));
        if (activity.categoryList != null && activity.getCurrentCategoryIndex() != -1) {

            LiveChannelModel currentCategory;
            if (activity.getCurrentCategoryIndex() == 0) {
                currentCategory = activity.categoryList.get(activity.categoryList.size() - 1);
            } else {
                currentCategory = activity.categoryList.get(activity.getCurrentCategoryIndex() - 1);
            }
            activity.currentCategoryName = currentCategory.getCategory_name();

            // With SHOW_24_ONLY on, a category named "Sports" is skipped while "Sports 24"
            // is opened.
            if (currentCategory.isArchive() || (!currentCategory.getCategory_name().contains("24")
                    && AppConstants.SHOW_24_ONLY)) {
                if (++skippedCategories < activity.categoryList.size()) {
                    moveToPreviousCategory();
                }
                skippedCategories = 0;
                return;
            } else if (currentCategory.isParental_control()) {

                onParentalChannelSelected("left", currentCategory);
                return;
            }
            openChannelList(currentCategory.getCategory_name());
        }
    }

    /**
     * Mirror of moveToPreviousCategory, wrapping from the last category to index 0, with the same
     * skip and parental rules.
     */
    private void moveToNextCategory() {

        setSpaceVisible(false);
        if (activity.categoryList != null && activity.getCurrentCategoryIndex() != -1) {

            LiveChannelModel currentCategory;
            if (activity.getCurrentCategoryIndex() == (activity.categoryList.size() - 1)) {
                currentCategory = activity.categoryList.get(0);
            } else {
                currentCategory = activity.categoryList.get(activity.getCurrentCategoryIndex() + 1);
            }
            activity.currentCategoryName = currentCategory.getCategory_name();

            if (currentCategory.isArchive() || (!currentCategory.getCategory_name().contains("24") && AppConstants.SHOW_24_ONLY)) {
                if (++skippedCategories < activity.categoryList.size()) {
                    moveToNextCategory();
                }
                skippedCategories = 0;
                return;
            } else if (currentCategory.isParental_control()) {

                onParentalChannelSelected("right", currentCategory);
                return;
            }
            openChannelList(currentCategory.getCategory_name());
        }
    }

    /**
     * Shows the parental dialog for a locked category: confirm opens it, and cancel repeats the
     * arrow action named by from ("left" or "right"). That repeat moves again only if a channel
     * row or the empty text still has focus. An unlocked or null category skips the dialog and
     * only repeats the arrow action, and currentCategoryName already names the locked category while
     * the dialog is up.
     */
    private void onParentalChannelSelected(String from, LiveChannelModel currentCategory) {

        if (currentCategory != null && currentCategory.isParental_control()) {

            DialogHelper.showParentalControlDialog(activity, new DialogListeners.ConfirmListener() {
                @Override
                public void onCancel(Dialog dialog) {

                    if (from.equals("left")) {
                        onLeftClick();
                    } else if (from.equals("right")) {
                        onRightClick();
                    }
                }

                @Override
                public void onConfirm(Dialog dialog) {

                    openChannelList(currentCategory.getCategory_name());
                }
            });

        } else if (from.equals("left")) {
            onLeftClick();
        } else if (from.equals("right")) {
            onRightClick();
        }
    }

    /**
     * Mirror of moveToNextChannel going backwards. The first press shows the bar without moving,
     * and later presses step back with wrap-around and schedule the delayed switch.
     */
    private boolean moveToPreviousChannel() {

        if (channelLayout.getVisibility() == View.GONE && catchUpLayout.getVisibility() == View.GONE) {

            if (channelInfoView.getVisibility() == View.GONE) {

                setSpaceVisible(true);
                channelInfoView.setVisibility(View.VISIBLE);
                focusedView = channelInfoView;
                scheduleHideTimer();
                if (!(channelList == null || channelList.isEmpty())) {
                    selectedChannelIndex = currentChannelIndex;
                    showChannelInfo(channelList.get(selectedChannelIndex));
                }
                return true;
            } else if (channelInfoView.getVisibility() == View.VISIBLE) {

                focusedView = channelInfoView;
                scheduleHideTimer();
                if (channelList != null) {
                    // Wraps from first to last: with 5 channels at index 0, the previous is 4.
                    if (currentChannelIndex == 0) {
                        if (!channelList.isEmpty()) {
                            selectedChannelIndex = channelList.size() - 1;
                            showChannelInfo(channelList.get(selectedChannelIndex));
                            currentChannelIndex = channelList.size() - 1;
                        }
                    } else {
                        if (!channelList.isEmpty()) {
                            selectedChannelIndex = currentChannelIndex - 1;
                            currentChannelIndex = currentChannelIndex - 1;
                            showChannelInfo(channelList.get(selectedChannelIndex));
                        }
                    }
                }
                scheduleChannelSwitch();
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Sorts the given list in place and saves the order to preferences first. Order 1 sorts by
     * channel number ascending, 3 by name A to Z ignoring case and 4 by name Z to A. Any other
     * value returns 0 for every pair, so the stable Collections.sort keeps the current order, and
     * a null or empty list is left alone without saving.
     */
    private void sortList(final int order, List<BaseModel> categoryList) {

        if (categoryList != null && categoryList.size() > 0) {
            saveSortOrder(order);
            try {
                Collections.sort(categoryList, (o1, o2) -> {
                    if (order == 1) {
                        return (int) ((LiveTVActivity.isChannelWithEpg(o1) ? ((LiveChannelWithEpgModel) o1).getLiveTVModel().getNum()
                                : ((LiveChannelModel) o1).getNum()) -
                                (LiveTVActivity.isChannelWithEpg(o1) ? ((LiveChannelWithEpgModel) o2).getLiveTVModel().getNum()
                                        : ((LiveChannelModel) o2).getNum()));
                    } else if (order == 3) {
                        return (LiveTVActivity.isChannelWithEpg(o1) ? ((LiveChannelWithEpgModel) o1).getLiveTVModel().getName()
                                : ((LiveChannelModel) o1).getName())
                                .compareToIgnoreCase(LiveTVActivity.isChannelWithEpg(o1) ? ((LiveChannelWithEpgModel) o2).getLiveTVModel().getName()
                                        : ((LiveChannelModel) o2).getName());
                    } else if (order == 4) {
                        return (LiveTVActivity.isChannelWithEpg(o1) ? ((LiveChannelWithEpgModel) o2).getLiveTVModel().getName()
                                : ((LiveChannelModel) o2).getName())
                                .compareToIgnoreCase(LiveTVActivity.isChannelWithEpg(o1) ? ((LiveChannelWithEpgModel) o1).getLiveTVModel().getName()
                                        : ((LiveChannelModel) o1).getName());
                    }
                    return 0;
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same ordering rules as sortList, applied to channelList, then notifyDataSetChanged on the
     * current adapter so visible rows follow the new order. Exceptions from the sort are swallowed
     * silently.
     */
    private void sortChannelList(final int order) {

        if (channelList != null && channelList.size() > 0) {
            saveSortOrder(order);

            try {
                Collections.sort(channelList, new Comparator<BaseModel>() {
                    @Override
                    public int compare(BaseModel o1, BaseModel o2) {
                        if (order == 1) {
                            return (int) ((LiveTVActivity.isChannelWithEpg(o1) ? ((LiveChannelWithEpgModel) o1).getLiveTVModel().getNum()
                                    : ((LiveChannelModel) o1).getNum()) -
                                    (LiveTVActivity.isChannelWithEpg(o1) ? ((LiveChannelWithEpgModel) o2).getLiveTVModel().getNum()
                                            : ((LiveChannelModel) o2).getNum()));
                        } else if (order == 3) {
                            return (LiveTVActivity.isChannelWithEpg(o1) ? ((LiveChannelWithEpgModel) o1).getLiveTVModel().getName()
                                    : ((LiveChannelModel) o1).getName()).
                                    compareToIgnoreCase(LiveTVActivity.isChannelWithEpg(o1) ? ((LiveChannelWithEpgModel) o2).getLiveTVModel().getName()
                                            : ((LiveChannelModel) o2).getName());
                        } else if (order == 4) {
                            return (LiveTVActivity.isChannelWithEpg(o1) ? ((LiveChannelWithEpgModel) o2).getLiveTVModel().getName()
                                    : ((LiveChannelModel) o2).getName()).
                                    compareToIgnoreCase(LiveTVActivity.isChannelWithEpg(o1) ? ((LiveChannelWithEpgModel) o1).getLiveTVModel().getName()
                                            : ((LiveChannelModel) o1).getName());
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
     * Persists the order so the next load reads it back through getChannelSortOrder; both sorters
     * save it even when it has not changed.
     */
    private void saveSortOrder(int order) {
        MyApplication.getInstance().getPrefManager().setChannelSortOrder(order);
    }

    /**
     * Shows the info bar with its timer and loads categoryName. In radio mode the header is fixed,
     * the category arrows are hidden and radio channels load; otherwise the header is the category
     * name. A null name does nothing at all.
     */
    private void openChannelList(String categoryName) {

        AppUtils.log("key123_currentlyPlayingModel", String.valueOf(categoryName));
        if (categoryName != null) {
            setSpaceVisible(!(channelLayout.getVisibility() == View.VISIBLE));
            channelInfoView.setVisibility(View.VISIBLE);
            focusedView = channelInfoView;
            scheduleHideTimer();
            if (activity.isRadio) {
                Log.e(TAG, "openChannelList: instance of LiveRadioFragment");
                channelCategoryName.setText(activity.getResources().getString(R.string.radiochannels));
                leftCategoryButton.setVisibility(View.INVISIBLE);
                rightCategoryButton.setVisibility(View.INVISIBLE);
                loadRadioChannels(categoryName);

            } else {
                Log.e(TAG, "openChannelList: not instance of LiveRadioFragment");
                channelCategoryName.setText(categoryName);
                loadCategoryChannels(categoryName);
            }
        }
    }

    /**
     * Binds the shows to catchUpRecycler and preselects the first, and a click starts playCatchUp
     * for that show. An empty or null list hides the recycler and puts focus on the "No Shows
     * Found." text.
     */
    private void showCatchUpList(ArrayList<CatchupShowModel> catchupShows) {

        if (catchupShows != null && catchupShows.size() > 0) {

            catchUpRecycler.setVisibility(View.VISIBLE);
            catchUpNoChannelText.setVisibility(View.GONE);
            CatchUpAdapter catchUpAdapter = new CatchUpAdapter(activity, catchupShows,
                    true, new CatchUpAdapter.CatchUpListener() {
                @Override
                public void onItemSelected(CatchUpAdapter.CatchUpViewHolder holder, int position) {

                }

                @Override
                public void onItemClick(CatchUpAdapter.CatchUpViewHolder holder, int position) {

                    playCatchUp(catchupShows.get(position));
                }
            });
            catchUpRecycler.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    super.onChildViewHolderSelected(parent, child, position, subposition);

                }
            });
            // As with the channel list, TV devices use the grid view's own single column and other
            // devices a LinearLayoutManager.
            if (CommonUtils.isTvDevice(activity)) {
                catchUpRecycler.setNumColumns(1);
            } else {
                catchUpRecycler.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity));
            }

            catchUpRecycler.setAdapter(catchUpAdapter);
            catchUpRecycler.setSelectedPosition(0);
            catchUpRecycler.scrollToPosition(0);
        } else {

            catchUpRecycler.setVisibility(View.GONE);
            catchUpNoChannelText.setVisibility(View.VISIBLE);
            catchUpNoChannelText.setText("No Shows Found.");
            catchUpNoChannelText.requestFocus();
        }
    }


    /**
     * Builds a timeshift URL for the show and starts VideoPlayerActivity with it. Duration is
     * whole minutes from the Unix-second timestamps, so start 1000 and stop 4600 give 3600 s, i.e.
     * 60; 90 s would give 1. The start text is converted from "yyyy-MM-dd HH:mm:ss" to
     * "yyyy-MM-dd:HH-mm" for the start parameter.
     */
    private void playCatchUp(CatchupShowModel model) {

        if (model != null) {
            long startTimestamp = Long.parseLong(model.getStart_timestamp());
            long endTimestamp = Long.parseLong(model.getStop_timestamp());
            // A timestamp of -1 on either side stops here and nothing is played.
            if (!(startTimestamp == -1) && !(endTimestamp == -1)) {

                long durationSeconds = endTimestamp - startTimestamp;
                long durationMinutes = durationSeconds / 60;
                String formattedUtcStart = AppUtils.convertDateFormat(model.getStart(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd:HH-mm");
                AppUtils.log("catchplay12_duration", String.valueOf(durationMinutes));
                AppUtils.log("catchplay12_startTime", String.valueOf(formattedUtcStart));

                if (activity.connectionInfoModel != null) {

                    String url = "";
                    // Code logins take the live-TV server URL from getCodelogindata parsed as
                    // ModelServerinfo and use FetchDataActivity's credentials. Other logins use
                    // the domain URL and the connection's own username and password.
                    if (FetchDataActivity.isCodeLogin(activity.connectionInfoModel)) {

                        url = new Gson().fromJson(activity.connectionInfoModel.getCodelogindata(), ModelServerinfo.class).getServerInfo().getLivetv().getUrl()
                                + "/streaming/timeshift.php?username="
                                + FetchDataActivity.getUsername(false, activity.connectionInfoModel)
                                + "&password="
                                + FetchDataActivity.getPassword(false, activity.connectionInfoModel)
                                + "&stream="
                                + model.getStream_id()
                                + "&start="
                                + formattedUtcStart
                                + "&duration="
                                + durationMinutes;

                    } else {


                        url = activity.connectionInfoModel.getDomain_url() +
                                "/streaming/timeshift.php?username="
                                + activity.connectionInfoModel.getUsername()
                                + "&password="
                                + activity.connectionInfoModel.getPassword()
                                + "&stream="
                                + model.getStream_id()
                                + "&start="
                                + formattedUtcStart
                                + "&duration="
                                + durationMinutes;
                    }

                    // Only the part before the query is logged, the query holds the credentials
                    AppUtils.log("catchplay12_url", url.substring(0, url.indexOf('?')));
                    // Only a URL containing "http", which also matches https, starts the player.
                    if (url.contains("http") || url.contains("https")) {

                        PlayerModel playerModel = new PlayerModel();
                        playerModel.setMedia_name(model.getProgramTitle());
                        playerModel.setMedia_url(url);
                        // The player is chosen by the default-player preference, with whatfrom
                        // "catchup" passed alongside.
                        playerModel.setWhat(MyApplication.getInstance().getPrefManager().getDefaultPlayer());
                        Intent intent = new Intent(activity, VideoPlayerActivity.class);
                        intent.putExtra("player_model", playerModel);
                        intent.putExtra("whatfrom", "catchup");
                        Bundle bundle = new Bundle();
                        // The connection travels as Gson JSON under connectionInfoModel1 inside a
                        // nested bundle, with the stream id passed separately as Stream_ids.
                        bundle.putString("connectionInfoModel1", new Gson().toJson(activity.connectionInfoModel));
                        intent.putExtra("bundledata", bundle);
                        intent.putExtra("Stream_ids", model.getStream_id());
                        activity.startActivity(intent);
                    }
                }
            }
        }
    }
}
