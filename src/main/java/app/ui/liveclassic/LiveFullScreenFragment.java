/*
 * Runs the overlay shown over full-screen live playback in LiveTVActivity247: an info bar with the
 * browsed channel and its EPG, a channel list panel for the current group, a catch-up show list
 * and a channel-by-number entry box, all driven by remote keys and clicks. The host activity owns
 * playback state (currentChannel, currentCategory, channelListMap, groupList),
 * which this fragment reads, updates and plays through playLiveChannel. Channels move from the
 * activity's cache or the database into the shared channels list on background tasks, then into
 * ChannelAdapter; showChannel fills the info bar and schedules an EPG refresh. The host must
 * forward keys to onKeyDown and back presses to handleBackPressed.
 */
package app.ui.liveclassic;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.LiveTVActivity;
import com.purple.iptv.player.activities.LiveTVActivity247;
import com.purple.iptv.player.activities.SettingsFragmentActivity;
import com.purple.iptv.player.activities.VideoPlayerActivity;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.CatchupShowModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.EPGModel;
import com.purple.iptv.player.models.LiveChannel247WithEpgModel;
import com.purple.iptv.player.models.LiveChannelModel247;
import com.purple.iptv.player.models.PlayerModel;
import com.purple.iptv.player.views.LiveVerticalGridView;
import com.purple.iptv.player.views.WDate;
import com.purple.iptv.player.views.WDigitalClock;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import app.vod.adapter.CatchUpAdapter;
import app.vod.adapter.ChannelAdapter;
import app.common.CommonUtils;
import app.common.DialogHelper;
import app.common.DialogListeners;
import app.database.AppDatabase;
import app.event.ChannelFavouriteEvent;
import app.event.FavouritesChangedEvent;
import app.util.AppConstants;
import app.util.AppUtils;
import app.utils.SpeedListener;
import app.utils.SpeedMonitor;
import lib.report.ReportIssueHelper;
import app.network.callback.HttpCallback;
import app.network.task.BackgroundTask;
import app.network.task.HttpRequestTask;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveFullScreenFragment extends Fragment implements View.OnClickListener
{

    public static final boolean DEBUG_MODE = false;


    /**
     * Argument keys shared by newInstance, which writes them into the fragment's Bundle, and
     * onCreate, which reads them back, so both sides must keep the same strings.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "LiveFullScreenFragment";
    private String param1;
    private String param2;
    private LiveVerticalGridView channelGrid;
    private View infoLayout;
    private TextView channelNumberText, channelNameText, currentEpgName, currentEpgDescription,
            currentEpgTime, nextEpgTime, nextEpgName, noEpgText, secondNextEpgTime, secondNextEpgName;
    private ImageView channelLogo, favouriteButton, exoOptionsButton;
    private LiveTVActivity247 activity;
    private ConnectionInfoModel connectionInfo;
    private ProgressBar channelProgress, epgProgress;
    /**
     * Channels of the group on screen, each either a LiveChannel247WithEpgModel or a
     * LiveChannelModel247, so every read unwraps through isChannelWithEpg. selectedIndex and
     * lastSelectedIndex are positions in this list, and loadChannelsForGroup either replaces it
     * with the activity's cached list or with a new one it fills.
     */
    private List<BaseModel> channels = new ArrayList<>();
    private RelativeLayout channelLayout, channelTop;
    private TextView noChannelText;
    private TextView categoryName;
    private WDigitalClock liveClock;
    private WDate liveDate;
    /**
     * Position the info bar is browsing with up/down; it only becomes the playing channel when
     * channelSwitchRunnable fires or center is pressed. hideInfoBar and showChannelsList reset it
     * to the playing channel's position.
     */
    private int selectedIndex = 0;
    /**
     * Groups the current arrow move has skipped, so a list where every group is skipped ends the
     * move after one round instead of recursing for ever.
     */
    private int skippedGroups = 0;
    private LinearLayout epgDetailsLayout;
    private ImageView leftCategoryButton, rightCategoryButton;
    public ChannelAdapter channelAdapter;
    private SimpleDateFormat timeFormat;
    private ImageView openChannelListButton, lockButton;
    private View playerView;
    private RelativeLayout channelByNumberLayout, catchUpChannelTop, catchUpLayout;
    private TextView channelByNumberText, catchUpChannelName;
    private TextView channelByNumberNotFound, catchUpNoChannel;
    private LiveVerticalGridView catchUpChannelGrid;
    private ProgressBar catchUpProgress;
    private View channelByNumberView, spaceRight, spaceLeft;
    private ImageView aspectButton, recordingButton, switchPlayerButton, subtitleButton, reportButton;
    /**
     * Position of the channel last shown in the info bar; the favourite, lock, report and
     * recording buttons act on channels at this index. It is -1 after a channel-by-number jump or
     * when the playing channel is not in the list, and those buttons then do nothing.
     */
    private int lastSelectedIndex = 0;
    /**
     * True only while a lock press on a locked channel runs again after its parental PIN was
     * confirmed, so that run lifts the lock.
     */
    private boolean unlockConfirmed = false;
    private View p2pView;
    private TextView p2pUploadText, p2pDownloadText, downloadSpeedText, p2pPeersText;
    private TextView p2pInfoText, p2pIndicator;
    /**
     * Created and started in initFragmentData and stopped in onDestroy; statsListener is attached
     * to it only between onResume and onPause.
     */
    private SpeedMonitor p2pStats;

      private Handler mHandler = new Handler();

    /**
     * The monitor reports speeds off the UI thread, so the label update is posted with
     * runOnUiThread; formatSpeed turns each raw rate into text and formatSpeedText joins download
     * and upload into one label.
     */
    private SpeedListener statsListener = new SpeedListener() {
        @Override
        public void onSpeedUpdate(final double download, final double upload) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String down_speed = AppUtils.formatSpeed(download, false);
                    String up_speed = AppUtils.formatSpeed(upload, false);
                    downloadSpeedText.setText(AppUtils.formatSpeedText(down_speed, up_speed));
                }
            });
        }
    };
    /**
     * Digits typed so far for a channel-number jump; handleNumberKey appends one per key and the
     * delayed lookup clears it. Empty means the next digit starts a new entry and a new 3-second
     * timer.
     */
    public String channelNumberInput = "";
    /**
     * The overlay hideRunnable will hide when the auto-hide timer fires; null means nothing is
     * pending. It is set next to almost every scheduleAutoHide call.
     */
    public View focusedView = null;
    public Handler hideHandler = new Handler();
    /**
     * Endpoint of the catch-up request, saved by showCatchUp so catchUpCallback.onError can retry
     * against the same address; empty until catch-up has been opened once.
     */
    public String catchUpUrl = "";
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 15 seconds after the P2P indicator is enabled; it switches the indicator to the
     * translucent background rather than hiding it.
     */
    public Runnable p2pHideRunnable = new Runnable() {
        @Override
        public void run() {
            p2pView.setBackground(activity.getResources().getDrawable(R.drawable.bg_p2p_alpha));
        }
    };
    /**
     * Static, so it is shared by every instance of this fragment. It is set when the retry is sent
     * and cleared by onResponse or a final error, which limits a failing request chain to one retry.
     */
    public static boolean catchUpLoading = false;
    public Handler epgHandler = new Handler(Looper.getMainLooper());
    @SuppressLint("StaticFieldLeak")
    public Runnable epgUpdateRunnable = () -> updateChannelInfoBar();
    public Handler channelHideHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires 2 seconds after the last up/down press (see scheduleChannelSwitch) and plays the
     * channel at selectedIndex unless it is already the playing one, so browsing without stopping
     * does not start every stream on the way.
     */
    public Runnable channelSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            if (channels != null && activity.getCurrentChannelIndex(channels) != selectedIndex && !channels.isEmpty())
                playChannel(channels, LiveTVActivity247.isChannelWithEpg(channels.get(selectedIndex)) ? ((LiveChannel247WithEpgModel) channels.get(selectedIndex)).getLiveTVModel() : (LiveChannelModel247) channels.get(selectedIndex), selectedIndex, AppConstants.DEFAULT_PLAYER);
        }
    };
    /**
     * Channel last passed to showChannel; updateChannelInfoBar reads its EPG data.
     */
    private BaseModel currentModel = null;

    /**
     * Hides whichever overlay focusedView names; hiding the channel panel also hides the info bar.
     * The adapter's highlighted row is reset whenever an adapter exists, even if focusedView is
     * null.
     */
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (focusedView != null)
                focusedView.setVisibility(View.GONE);

            if (focusedView != null && channelLayout == focusedView) {
                infoLayout.setVisibility(View.GONE);
            }
            if (channelAdapter != null) {
                channelAdapter.clearSelection();
            }
        }
    };

    /**
     * Callbacks for the catch-up show request: getRequestBody supplies the form fields, onStart
     * shows the spinner, onResponse parses today's archived shows into the shows field, and
     * onSuccess hands that field to showCatchUpShows. If shows was never filled it is null and
     * showCatchUpShows shows the empty message.
     */
    public HttpCallback catchUpCallback = new HttpCallback() {
        private ArrayList<CatchupShowModel> shows;

        @Override
        public void onSuccess() {
            catchUpProgress.setVisibility(View.GONE);
            catchUpNoChannel.setVisibility(View.GONE);
            showCatchUpShows(shows);
        }

        @Override
        public void onResponse(String result) {
            // A fresh list per response, so a retried request never appends to shows from an
            // earlier attempt.
            shows = new ArrayList<>();
            JSONObject jsonObject = null;
            try {
                // Cleared on every successful response, so a later failure is again allowed one
                // retry.
                catchUpLoading = false;
                jsonObject = new JSONObject(result);
                if (jsonObject.has("epg_listings")) {
                    JSONArray listings = jsonObject.getJSONArray("epg_listings");
                    for (int j = 0; j < listings.length(); j++) {
                        JSONObject channelObj = listings.getJSONObject(j);
                        // Only entries whose has_archive is the integer 1 are kept; a missing
                        // field or a non-integer value such as a string drops the entry.
                        if (channelObj.has("has_archive") && channelObj.get("has_archive") instanceof Integer && channelObj.getInt("has_archive") == 1) {
                            CatchupShowModel catchupShow = new CatchupShowModel();
                            // Every show gets the stream id of the channel playing when the
                            // response is parsed, not a value from the response itself.
                            LiveChannelModel247 liveTVModel = LiveTVActivity247.isChannelWithEpg(activity.currentChannel) ? ((LiveChannel247WithEpgModel) activity.currentChannel).getLiveTVModel() : (LiveChannelModel247) activity.currentChannel;
                            catchupShow.setStream_id(liveTVModel.getStream_id());
                            if (channelObj.has("id")) {
                                String id = channelObj.getString("id");
                                catchupShow.setId(id);
                            }
                            if (channelObj.has("epg_id")) {
                                String epg_id = channelObj.getString("epg_id");
                                catchupShow.setEpg_id(epg_id);
                            }
                            if (channelObj.has("title")) {
                                String title = channelObj.getString("title");
                                // Title and description arrive Base64-encoded and are decoded to
                                // UTF-8 text before being stored.
                                byte[] valueDecoded = Base64.decode(title, Base64.DEFAULT);
                                title = new String(valueDecoded, "UTF-8");
                                catchupShow.setProgramTitle(title);
                            }
                            if (channelObj.has("lang")) {
                                String lang = channelObj.getString("lang");
                                catchupShow.setLang(lang);
                            }
                            if (channelObj.has("description")) {
                                String description = channelObj.getString("description");
                                byte[] valueDecoded = Base64.decode(description, Base64.DEFAULT);
                                description = new String(valueDecoded, "UTF-8");
                                catchupShow.setDescription(description);
                            }
                            if (channelObj.has("channel_id")) {
                                String channel_id = channelObj.getString("channel_id");
                                catchupShow.setChannel_id(channel_id);
                            }
                            if (channelObj.has("now_playing")) {
                                int now_playing = channelObj.getInt("now_playing");
                                catchupShow.setNow_playing(now_playing);
                            }
                            if (channelObj.has("has_archive")) {
                                int has_archive = channelObj.getInt("has_archive");
                                catchupShow.setHas_archive(has_archive);
                            }
                            if (channelObj.has("end")) {
                                String end = channelObj.getString("end");
                                catchupShow.setEnd(end);
                            }
                            if (channelObj.has("start")) {
                                String start = channelObj.getString("start");
                                catchupShow.setStart(start);
                            }
                            if (channelObj.has("stop_timestamp")) {
                                String stop_timestamp = channelObj.getString("stop_timestamp");
                                catchupShow.setStop_timestamp(stop_timestamp);
                            }
                            if (channelObj.has("start_timestamp")) {
                                String start_timestamp = channelObj.getString("start_timestamp");
                                catchupShow.setStart_timestamp(start_timestamp);
                                // start_timestamp is in seconds, so it is scaled to the
                                // milliseconds formatDate takes; 90 becomes 90000. Shows without
                                // start_timestamp are never added, because the add happens only
                                // inside this branch.
                                String epgTime = AppUtils.formatDate(Long.parseLong(start_timestamp) * 1000L);

                                AppUtils.log("catch121_date_string", String.valueOf(epgTime));
                                String currentDate = AppUtils.formatDate(System.currentTimeMillis());

                                // only today's shows are listed
                                if (epgTime != null && epgTime.equals(currentDate)) {
                                    shows.add(catchupShow);
                                }
                            }

                        }
                    }
                    // Reverses the response order, so the last matching listing in the response
                    // appears first in the list.
                    Collections.reverse(shows);
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                // A parse error stops the loop and leaves shows holding the entries collected
                // before it.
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
            // No extra headers are sent with this request.
            return null;
        }

        @Override
        public void onError(String msg, int code) {
            catchUpProgress.setVisibility(View.GONE);
            // retry once as a GET request with the parameters in the url
            if (code == 5 && !catchUpLoading) {
                // The retry needs the endpoint saved by showCatchUp; without one there is nothing
                // to call, so the no-shows text is shown and the panel is set to auto-hide.
                if (catchUpUrl != null && !catchUpUrl.equalsIgnoreCase(""))
                {
                    // Set before the retry goes out, so a second code-5 failure falls through to
                    // the error display instead of retrying again.
                    catchUpLoading = true;
                    HashMap<String, String> params = new LinkedHashMap<>();
                    params.put("username", activity.connectionInfoModel.getUsername());
                    params.put("password", activity.connectionInfoModel.getPassword());
                    params.put("action", "get_simple_data_table");
                    LiveChannelModel247 liveTVModel = LiveTVActivity247.isChannelWithEpg(activity.currentChannel) ? ((LiveChannel247WithEpgModel) activity.currentChannel).getLiveTVModel() : (LiveChannelModel247) activity.currentChannel;
                    params.put("stream_id", liveTVModel.getStream_id());

                    // The same callback handles the retried request, so its result goes through
                    // onSuccess or onError again, now with catchUpLoading true.
                    HttpRequestTask downloader = new HttpRequestTask(activity, HttpRequestTask.REQUEST_GET, AppUtils.buildUrl(catchUpUrl, params), null, catchUpCallback);
                    downloader.execute();
                    // Returns at once; the retried request's own callbacks decide what the panel
                    // shows next.
                    return;
                }
                else
                {
                    catchUpProgress.setVisibility(View.GONE);
                    catchUpNoChannel.setVisibility(View.VISIBLE);
                    focusedView = catchUpLayout;
                    scheduleAutoHide();
                }
            }
            else
            {
                // Any other error code, or a retry that also failed, shows the no-shows text and
                // lets the catch-up panel hide after 15 seconds; the next request may retry again.
                catchUpLoading = false;
                catchUpProgress.setVisibility(View.GONE);
                catchUpNoChannel.setVisibility(View.VISIBLE);
                focusedView = catchUpLayout;
                scheduleAutoHide();
            }
        }

        @Override
        public RequestBody getRequestBody() {
            // Form body for the first attempt: credentials, the action name and the playing
            // channel's stream id, the same fields the retry carries as URL parameters.
            MultipartBody.Builder params = new MultipartBody.Builder().setType(MultipartBody.FORM);
            params.addFormDataPart("username", activity.connectionInfoModel.getUsername());
            params.addFormDataPart("password", activity.connectionInfoModel.getPassword());
            params.addFormDataPart("action", "get_simple_data_table");
            LiveChannelModel247 liveTVModel = LiveTVActivity247.isChannelWithEpg(activity.currentChannel) ? ((LiveChannel247WithEpgModel) activity.currentChannel).getLiveTVModel() : (LiveChannelModel247) activity.currentChannel;
            params.addFormDataPart("stream_id", liveTVModel.getStream_id());
            return params.build();
        }
    };


    /**
     * Stores the two strings as fragment arguments so they survive re-creation; onCreate reads
     * them back.
     */
    public static LiveFullScreenFragment newInstance(String param1, String param2) {
        LiveFullScreenFragment fragment = new LiveFullScreenFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The host must be a LiveTVActivity247, otherwise this cast throws ClassCastException.
        // connectionInfo is read from the activity only here, so a later change to
        // activity.connectionInfoModel is not seen through this field.
        activity = (LiveTVActivity247) getActivity();
        connectionInfo = activity.connectionInfoModel;
        timeFormat = CommonUtils.getTimeFormat(activity);
        // EPG times in the info bar are formatted in the time zone chosen in preferences, not the
        // device zone.
        timeFormat.setTimeZone(TimeZone.getTimeZone(MyApplication.getInstance().getPrefManager().getTimeZoneId()));
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Closes one overlay per back press in priority order: the channel panel (falling back to the
     * info bar), the catch-up panel, the info bar, then the number-entry box. Returns false only
     * when none is open, so the host handles back itself. The pending auto-hide is cancelled first
     * so it cannot act on a view this method has just changed.
     */
    public boolean handleBackPressed() {
        hideHandler.removeCallbacks(hideRunnable);

        if (channelLayout.getVisibility() == View.VISIBLE) {
            channelLayout.setVisibility(View.GONE);
            setControlsVisible(true);
            infoLayout.setVisibility(View.VISIBLE);
            focusedView = infoLayout;
            scheduleAutoHide();
            return true;
        }

        if (catchUpLayout.getVisibility() == View.VISIBLE) {
            catchUpLayout.setVisibility(View.GONE);
            return true;
        }

        if (infoLayout.getVisibility() == View.VISIBLE) {
            hideInfoBar();
            return true;
        }

        if (channelByNumberLayout.getVisibility() == View.VISIBLE) {
            channelByNumberLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_live_full_screen, container, false);
        // Views must be bound before initFragmentData, which writes to them straight away through
        // openChannelList and showCatchUp.
        bindViews(v);
        initFragmentData();
        initP2PListener();

        return v;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Stops the speed monitor and cancels the P2P fade, channel switch and auto-hide runnables
        // so they do not run against this fragment's views after it is destroyed.
        p2pStats.stop();
        mainHandler.removeCallbacks(p2pHideRunnable);
        channelHideHandler.removeCallbacks(channelSwitchRunnable);
        hideHandler.removeCallbacks(hideRunnable);
    }

    private void initFragmentData()
    {
        // Loads the group the activity was showing, and opens the catch-up panel at once when
        // LiveTVActivity.openCatchUpOnStart was set before this fragment opened; showCatchUp clears
        // that flag so it applies once.
        openChannelList(activity.currentCategory);
        if (LiveTVActivity.openCatchUpOnStart)
        {
            showCatchUp();
        }
        p2pStats = new SpeedMonitor(SpeedMonitor.SpeedMode.ALL);
        p2pStats.start();
    }


    /**
     * Not a framework callback; the host activity has to forward key events here. Returns true
     * when the key was consumed, and only ACTION_DOWN is handled, so key-up events always return
     * false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppUtils.log("channel_by_num", String.valueOf(keyCode));
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    return handleNumberKey(keyCode);

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return handleDownKey();

                case KeyEvent.KEYCODE_DPAD_UP:
                    return handleUpKey();

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    return handleCenterAction();

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return handleLeftAction();
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return handleRightAction();
            }
        }
        return false;
    }

    /**
     * Looks up every overlay view in the inflated layout and routes the buttons to onClick. The
     * ExoPlayer options button is shown and wired only when activity.isExoPlayer() is true.
     */
    private void bindViews(View view) {


        channelLayout = view.findViewById(R.id.ll_channel);
        infoLayout = view.findViewById(R.id.rl_info);
        p2pUploadText = view.findViewById(R.id.textp2pupload);
        p2pDownloadText = view.findViewById(R.id.textp2pdownload);

        p2pInfoText = view.findViewById(R.id.textp2pinfo);
        p2pPeersText = view.findViewById(R.id.textp2ppeers);

        channelTop = view.findViewById(R.id.rl_channel_top);
        categoryName = view.findViewById(R.id.text_channel_category_name);
        leftCategoryButton = view.findViewById(R.id.iv_left_category);
        rightCategoryButton = view.findViewById(R.id.iv_right_category);
        favouriteButton = view.findViewById(R.id.iv_full_fav);
        lockButton = view.findViewById(R.id.iv_full_lock);
        aspectButton = view.findViewById(R.id.iv_full_aspect);
        reportButton = view.findViewById(R.id.iv_full_report);
        recordingButton = view.findViewById(R.id.iv_full_recording);
        switchPlayerButton = view.findViewById(R.id.iv_switch_player);
        spaceRight = view.findViewById(R.id.space_right);
        spaceLeft = view.findViewById(R.id.space_left);
        channelGrid = view.findViewById(R.id.recycler_channels);
        channelProgress = view.findViewById(R.id.channel_progressBar);
        noChannelText = view.findViewById(R.id.live_classic_no_channel);
        liveDate = view.findViewById(R.id.live_date);
        liveClock = view.findViewById(R.id.live_clock);
        channelNameText = view.findViewById(R.id.live_classic_channel_name);
        p2pIndicator = view.findViewById(R.id.p2pindicator);
        p2pView = view.findViewById(R.id.view_p2p);
        downloadSpeedText = view.findViewById(R.id.text_downloadspeed);
        channelNumberText = view.findViewById(R.id.live_full_channel_no);
        channelLogo = view.findViewById(R.id.live_full_channel_logo);
        epgDetailsLayout = view.findViewById(R.id.ll_epg_details);
        currentEpgTime = view.findViewById(R.id.live_classic_current_epg_time);
        currentEpgName = view.findViewById(R.id.live_classic_current_epg_name);
        currentEpgDescription = view.findViewById(R.id.live_classic_current_epg_description);
        epgProgress = view.findViewById(R.id.live_classic_epg_progress);
        playerView = view.findViewById(R.id.player_view);
        nextEpgTime = view.findViewById(R.id.live_classic_next_epg_time);
        nextEpgName = view.findViewById(R.id.live_classic_next_epg_name);
        secondNextEpgTime = view.findViewById(R.id.live_classic_sec_next_epg_time);
        secondNextEpgName = view.findViewById(R.id.live_classic_sec_next_epg_name);
        noEpgText = view.findViewById(R.id.live_classic_no_epg);
        openChannelListButton = view.findViewById(R.id.open_channel_list);
        channelByNumberLayout = view.findViewById(R.id.rl_channel_by_number);
        channelByNumberText = view.findViewById(R.id.tv_channel_by_number);
        channelByNumberView = view.findViewById(R.id.view_channel_by_number);
        channelByNumberNotFound = view.findViewById(R.id.text_channel_by_number_not_found);
        catchUpLayout = view.findViewById(R.id.ll_catch_up);
        catchUpChannelTop = view.findViewById(R.id.rl_catch_up_channel_top);
        catchUpChannelName = view.findViewById(R.id.text_catch_up_channel_name);
        catchUpChannelGrid = view.findViewById(R.id.recycler_catch_up_channels);
        catchUpProgress = view.findViewById(R.id.catch_up_channel_progressBar);
        catchUpNoChannel = view.findViewById(R.id.live_catch_up_no_channel);
        subtitleButton = view.findViewById(R.id.btn_subtitle);
        exoOptionsButton = view.findViewById(R.id.iv_full_exo_options);

        if (activity.isExoPlayer())
        {
            exoOptionsButton.setVisibility(View.VISIBLE);
            exoOptionsButton.setOnClickListener(this::showExoOptions);
        } else
        {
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
        recordingButton.setOnClickListener(this);
        switchPlayerButton.setOnClickListener(this);

    }

    /**
     * Puts a category change behind the parental-control dialog when the given channel is locked;
     * unlocked channels run the left or right action directly. Only the strings "left" and "right"
     * do anything.
     */
    private void handleCategorySwitch(String action, LiveChannelModel247 group) {
        if (group != null && group.isParental_control()) {
            DialogHelper.showParentalControlDialog(activity, new DialogListeners.ConfirmListener() {
                @Override
                public void onCancel(Dialog dialog) {
                    if (action.equals("left")) {
                        handleLeftAction();
                    } else if (action.equals("right")) {
                        handleRightAction();
                    }
                }

                @Override
                public void onConfirm(Dialog dialog) {
                    openChannelList(group.getCategory_name());
                }
            });

        } else if (action.equals("left")) {
            handleLeftAction();
        } else if (action.equals("right")) {
            handleRightAction();
        }
    }

    /**
     * Looks the number up in the database off the UI thread. On a hit the channel becomes the
     * activity's current channel and plays, the info bar shows it, and its group is loaded so up/down browse
     * from there; lastSelectedIndex is set to -1 because its position in that list is not known
     * yet. On a miss the not-found text stays up for 2 seconds before the box closes.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadChannelByNumber(long channel_no) {
        (new BackgroundTask<Void, Void>() {
            public LiveChannel247WithEpgModel liveModel = null;

            public Void doInBackground(Void... params) {
                liveModel = AppDatabase.getInstance(activity).get247ChannelByNumber(connectionInfo.getUid(), channel_no);
                return null;
            }

            public void onPostExecute(Void v) {
                super.onPostExecute(v);
                AppUtils.log("channel_no123_", String.valueOf(liveModel));
                if (liveModel != null) {
                    channelByNumberLayout.setVisibility(View.GONE);
                    activity.currentChannel = liveModel;
                    activity.playLiveChannel(liveModel.getLiveTVModel());
                    lastSelectedIndex = -1;
                    showChannel(liveModel);
                    infoLayout.setVisibility(View.VISIBLE);
                    setControlsVisible(true);
                    focusedView = infoLayout;
                    scheduleAutoHide();
                    activity.currentCategory = liveModel.getLiveTVModel().getCategory_name();
                    loadChannelsForGroup(activity.currentCategory);
                } else {
                    channelByNumberView.setVisibility(View.VISIBLE);
                    channelByNumberNotFound.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.log("channel_no123_", String.valueOf(liveModel));
                            channelByNumberLayout.setVisibility(View.GONE);
                        }
                    }, 2000);
                }
            }
        }).execute(new Void[0]);
    }

    /**
     * Fills channels for a group, preferring the activity's cached channelListMap entry. On a miss
     * it picks one of eight database queries from three switches: sort enabled, group order
     * enabled and descending sort. Example: sort off, group order on, descending selects
     * getGroupOrderedChannelsDesc. Nothing is loaded when connectionInfo is null.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadChannelsForGroup(String groupName) {
        (new BackgroundTask<Void, Void>() {
            public void onPreExecute() {
                super.onPreExecute();
                channelProgress.setVisibility(View.VISIBLE);
                noChannelText.setVisibility(View.GONE);
            }

            public Void doInBackground(Void... params) {
                if (connectionInfo != null) {
                    if (activity.channelListMap != null && activity.channelListMap.containsKey(groupName)) {
                        channels = activity.channelListMap.get(groupName);
                    } else {
                        // A new list, so neither a cached list nor the one the adapter shows is
                        // emptied off the main thread.
                        channels = new ArrayList<>();
                        if (!MyApplication.getInstance().getPrefManager().isSortEnabled()) {
                            if (!MyApplication.getInstance().getPrefManager().isGroupOrderEnabled()) {
                                if (AppUtils.isDescendingSort()) {
                                    if (channels != null && !channels.isEmpty()) {
                                        // The list is emptied before each query so the new group's
                                        // channels never mix with the previous group's.
                                        channels.clear();
                                    }
                                    channels.addAll(AppDatabase.getInstance(activity).getChannelsDesc(connectionInfo.getUid(), groupName));
                                } else {
                                    if (channels != null && !channels.isEmpty()) {
                                        channels.clear();
                                    }
                                    channels.addAll(AppDatabase.getInstance(activity).getChannels(connectionInfo.getUid(), groupName));
                                }
                            } else {
                                if (AppUtils.isDescendingSort()) {
                                    if (channels != null && !channels.isEmpty()) {
                                        channels.clear();
                                    }
                                    channels.addAll(AppDatabase.getInstance(activity).getGroupOrderedChannelsDesc(connectionInfo.getUid(), groupName, false));
                                } else {
                                    if (channels != null && !channels.isEmpty()) {
                                        channels.clear();
                                    }
                                    channels.addAll(AppDatabase.getInstance(activity).getGroupOrderedChannels(connectionInfo.getUid(), groupName, false));
                                }
                            }
                        } else {
                            if (!MyApplication.getInstance().getPrefManager().isGroupOrderEnabled()) {
                                if (AppUtils.isDescendingSort()) {
                                    if (channels != null && !channels.isEmpty()) {
                                        channels.clear();
                                    }
                                    channels.addAll(AppDatabase.getInstance(activity).getSortedChannelsDesc(connectionInfo.getUid(), groupName));
                                } else {
                                    if (channels != null && !channels.isEmpty()) {
                                        channels.clear();
                                    }
                                    channels.addAll(AppDatabase.getInstance(activity).getSortedChannels(connectionInfo.getUid(), groupName));
                                }
                            } else {
                                if (AppUtils.isDescendingSort()) {
                                    if (channels != null && !channels.isEmpty()) {
                                        channels.clear();
                                    }
                                    channels.addAll(AppDatabase.getInstance(activity).getSortedGroupOrderedChannelsDesc(connectionInfo.getUid(), groupName, false));
                                } else {
                                    if (channels != null && !channels.isEmpty()) {
                                        channels.clear();
                                    }
                                    channels.addAll(AppDatabase.getInstance(activity).getSortedGroupOrderedChannels(connectionInfo.getUid(), groupName, false));
                                }
                            }
                        }
                    }
                }
                return null;
            }

            public void onPostExecute(Void v) {
                super.onPostExecute(v);
                channelProgress.setVisibility(View.GONE);
                // Starts the first channel only when nothing is playing yet; an already playing
                // channel keeps running while the list changes.
                if (channels != null && channels.size() > 0 && activity.currentChannel == null) {
                    activity.currentChannel = channels.get(0);
                    activity.playLiveChannel(LiveTVActivity247.isChannelWithEpg(activity.currentChannel) ? ((LiveChannel247WithEpgModel) activity.currentChannel).getLiveTVModel() : (LiveChannelModel247) activity.currentChannel);
                }
                showChannelsList(channels);
            }
        }).execute(new Void[0]);
    }

    /**
     * Radio variant that reads only from channelListMap; on a miss it logs and leaves channels as
     * it was, so the previous list is shown again.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadRadioChannels(String groupName) {
        (new BackgroundTask<Void, Void>() {
            public void onPreExecute() {
                super.onPreExecute();
                channelProgress.setVisibility(View.VISIBLE);
                noChannelText.setVisibility(View.GONE);
            }

            public Void doInBackground(Void... params) {
                if (connectionInfo != null)
                {
                    if (activity.channelListMap != null && activity.channelListMap.containsKey(groupName)) {
                        Log.e(TAG, "doInBackground: from map");

                        channels = activity.channelListMap.get(groupName);
                    } else {
                        Log.e(TAG, "doInBackground: from db");
                    }
                }
                return null;
            }

            public void onPostExecute(Void v) {
                super.onPostExecute(v);
                channelProgress.setVisibility(View.GONE);
                if (channels != null && channels.size() > 0 && activity.currentChannel == null) {
                    activity.currentChannel = channels.get(0);
                    activity.playLiveChannel(LiveTVActivity247.isChannelWithEpg(activity.currentChannel) ? ((LiveChannel247WithEpgModel) activity.currentChannel).getLiveTVModel() : (LiveChannelModel247) activity.currentChannel);
                }
                showChannelsList(channels);
            }
        }).execute(new Void[0]);
    }

    /**
     * Also moves selectedIndex back to the playing channel, so the next up/down starts from what
     * is really on screen; if the playing channel is not in the list (-1) selectedIndex stays as
     * it was.
     */
    private void hideInfoBar()
    {
        infoLayout.setVisibility(View.GONE);
        focusedView = null;
        if (channels != null) {
            int index = activity.getCurrentChannelIndex(channels);
            if (index != -1) {
                selectedIndex = index;
            }
        }
    }

    private void hideChannelListPanel() {
        focusedView = null;
        channelLayout.setVisibility(View.GONE);
        // The pending auto-hide is cancelled too, since nothing is left for it to hide.
        hideHandler.removeCallbacks(hideRunnable);
    }

    /**
     * Restarts the 15-second timer: removing the pending run first means every interaction extends
     * the timeout instead of queuing a second hide.
     */
    private void scheduleAutoHide()
    {
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, 15000);
    }

    /**
     * Registers callbacks the activity calls with P2P statistics, each passing its value as
     * stats[0]: onDownload and onUpload cast it to String, onPeers formats it with %d. An exception
     * while registering is printed and ignored, leaving the P2P labels unchanged.
     */
    private void initP2PListener()
    {
        try
        {
            activity.setP2PStatsListener(new LiveTVActivity247.P2PStatsListener()
            {
                public void onDownload(Object... stats)
                {
                    p2pInfoText.setText("  P2P:");
                    p2pDownloadText.setText(" ↓ " + (String) stats[0]);
                }

                public void onPeers(Object... stats)
                {
                    // %d accepts only integral values; a non-integer stats[0] makes String.format
                    // throw IllegalFormatConversionException.
                    String str = String.format("Peers: %d", new Object[] { stats[0] });
                    p2pPeersText.setText(str);
                }

                public void onUpload(Object... stats)
                {
                    p2pInfoText.setText("  P2P:");
                    p2pUploadText.setText(" ↑ " + (String) stats[0]);
                }
            });
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Public hook for the activity. Enabling shows the indicator with the solid background and
     * restarts the 15-second timer that fades it through p2pHideRunnable; disabling makes both
     * views invisible.
     */
    public void enableDisableP2PIndicator(boolean enabled)
    {
        Log.e(TAG, "enabledisablep2pindicator: '" + enabled);
        p2pIndicator.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        p2pView.setVisibility(!enabled ? View.INVISIBLE : View.VISIBLE);
        if (enabled)
        {
            p2pView.setBackground(activity.getResources().getDrawable(R.drawable.bg_p2p));
            mainHandler.removeCallbacks(p2pHideRunnable);
            mainHandler.postDelayed(p2pHideRunnable, 15000);
        }
    }

    private void showExoOptions(View v) {
        activity.showExoPlayerOptions();
    }

    /**
     * Fills the EPG section for currentModel. Models that already carry an EPG list are used as
     * they are; plain channels get a list from the database by epg_channel_id on a background
     * thread. The list is sorted by start time, the first programme that has not ended fills the
     * current row with a progress bar, and the next two fill the following rows.
     */
    private void updateChannelInfoBar()
    {
        if (currentModel != null)
        {
            // The model is copied into a local before the task starts, so a showChannel call
            // during the task does not change which channel is being processed.
            BaseModel finalModel = currentModel;
            new BackgroundTask<Void, Void>() {
                public LiveChannel247WithEpgModel liveModel = null;

                public Void doInBackground(Void... params) {
                    if (LiveTVActivity247.isChannelWithEpg(finalModel)) {
                        liveModel = (LiveChannel247WithEpgModel) finalModel;
                    } else {
                        LiveChannelModel247 liveTVModel = (LiveChannelModel247) finalModel;
                        Log.e(TAG, "setLiveTVInfoBar: liveTVModel" + liveTVModel.toString());
                        liveModel = new LiveChannel247WithEpgModel();
                        liveModel.setEpg_list(AppDatabase.getInstance(activity).getEpgList(liveTVModel.getEpg_channel_id()));
                    }
                    return null;
                }

                public void onPostExecute(Void v) {
                    super.onPostExecute(v);
                    if (liveModel != null && liveModel.getEpg_list() != null && liveModel.getEpg_list().size() > 0) {
                        noEpgText.setVisibility(View.GONE);
                        epgDetailsLayout.setVisibility(View.VISIBLE);
                        Collections.sort(liveModel.getEpg_list(), (o1, o2) -> (int) (o1.getStart_time() - o2.getStart_time()));
                        // Rows the loop does not reach are cleared first, so no earlier channel's
                        // programme stays on screen.
                        nextEpgName.setText("");
                        nextEpgTime.setText("");
                        secondNextEpgName.setText("");
                        secondNextEpgTime.setText("");
                        EPGModel epg;
                        int epgFillIndex = 0;
                        boolean isCurrentEpgLive = false;
                        // Programmes that have already ended are skipped, so the first one still
                        // running or upcoming is treated as current.
                        for (int i = 0; i < liveModel.getEpg_list().size(); i++) {
                            epg = liveModel.getEpg_list().get(i);
                            if (epg.getEnd_time() > System.currentTimeMillis()) {
                                if (epgFillIndex == 0) {
                                    epgFillIndex++;

                                    isCurrentEpgLive = true;
                                    currentEpgName.setText(epg.getProgramme_title());
                                    currentEpgDescription.setText(epg.getProgramme_desc());
                                    currentEpgTime.setText(String.format("%s - %s", timeFormat.format(epg.getStart_time()), timeFormat.format(epg.getEnd_time())));

                                    // Example: a programme from 10:00 to 11:00 gives timeDiff
                                    // 3,600,000 ms; at 10:15 elapsed is 900,000, so the bar is a
                                    // quarter full.
                                    long timeDiff = epg.getEnd_time() - epg.getStart_time();
                                    long elapsed = System.currentTimeMillis() - epg.getStart_time();
                                    epgProgress.setMax((int) timeDiff);
                                    epgProgress.setProgress((int) elapsed);
                                } else if (epgFillIndex == 1) {
                                    epgFillIndex++;
                                    nextEpgName.setText(epg.getProgramme_title());
                                    nextEpgTime.setText(String.format("%s - %s", timeFormat.format(epg.getStart_time()), timeFormat.format(epg.getEnd_time())));
                                } else if (epgFillIndex == 2) { // skip rest
                                    secondNextEpgName.setText(epg.getProgramme_title());
                                    secondNextEpgTime.setText(String.format("%s - %s", timeFormat.format(epg.getStart_time()), timeFormat.format(epg.getEnd_time())));
                                    break;
                                }

                            }
                        }
                        // No programme is still running or upcoming, so every row is cleared to
                        // keep the previous channel's text from lingering, and the no-EPG text is
                        // shown.
                        if (!isCurrentEpgLive) {
                            currentEpgTime.setText("");
                            currentEpgDescription.setText("");
                            currentEpgName.setText("");
                            nextEpgName.setText("");
                            nextEpgTime.setText("");
                            secondNextEpgName.setText("");
                            secondNextEpgTime.setText("");
                            noEpgText.setVisibility(View.VISIBLE);
                            epgDetailsLayout.setVisibility(View.GONE);
                        }
                    } else
                    {
                        noEpgText.setVisibility(View.VISIBLE);
                        epgDetailsLayout.setVisibility(View.GONE);
                    }
                }
            }.execute(new Void[0]);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (p2pStats != null)
        {
            // Detached while paused so the monitor posts no label updates to a fragment that is
            // not visible; onResume attaches it again.
            p2pStats.removeListener(statsListener);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (p2pStats != null)
        {
            p2pStats.addListener(statsListener);
        }
    }


    /**
     * With no overlay open, center opens the channel panel, rebinding the list first when channels
     * are loaded. With the info bar open it plays the browsed channel at once instead of waiting
     * for the 2-second switch timer; if that channel is already playing it returns false so the
     * key passes on.
     */
    private boolean handleCenterAction()
    {
        AppUtils.log("center123_", "onCenterClick");
        AppUtils.log("center123_ll_channel", String.valueOf(channelLayout.getVisibility()));
        AppUtils.log("center123_rl_info", String.valueOf(infoLayout.getVisibility()));
        if (channelLayout.getVisibility() == View.GONE && infoLayout.getVisibility() == View.GONE && catchUpLayout.getVisibility() == View.GONE)
        {
            AppUtils.log("center123_", "iffff");

            if (channels != null && !channels.isEmpty()) {
                showChannelsList(channels);
            }
            channelLayout.setVisibility(View.VISIBLE);
            focusedView = channelLayout;
            scheduleAutoHide();
            return true;
        }
        else if (infoLayout.getVisibility() == View.VISIBLE)
        {
            AppUtils.log("center123_", "elseeeiffff");
            if (channels != null && activity.getCurrentChannelIndex(channels) != selectedIndex && !channels.isEmpty())
            {
                playChannel(channels, LiveTVActivity247.isChannelWithEpg(channels.get(selectedIndex)) ? ((LiveChannel247WithEpgModel) channels.get(selectedIndex)).getLiveTVModel() : (LiveChannelModel247) channels.get(selectedIndex), selectedIndex, AppConstants.DEFAULT_PLAYER);
                return true;
            }
        }
        return false;
    }

    /**
     * Records the channel in recents, then either plays it in the activity and makes it and its
     * category current (default or built-in player), or hands a stream URL to an external player.
     * A stream id already containing "http" is used as the URL; otherwise a .ts live URL is built
     * from the connection. A null model does nothing.
     */
    private void playChannel(List<BaseModel> itemModels, LiveChannelModel247 liveTVModel, int position, String playFrom)
    {
        if (liveTVModel != null)
        {
            updateLiveStatus(liveTVModel);
            if (playFrom.equals(AppConstants.DEFAULT_PLAYER) || playFrom.equals(AppConstants.SECOND_PLAYER)) {
                // The activity plays itemModels.get(position), not liveTVModel, so position must
                // point at the same channel inside itemModels.
                activity.currentChannel = itemModels.get(position);
                activity.currentCategory = liveTVModel.getCategory_name();
                activity.playLiveChannel(LiveTVActivity247.isChannelWithEpg(activity.currentChannel) ? ((LiveChannel247WithEpgModel) activity.currentChannel).getLiveTVModel() : (LiveChannelModel247) activity.currentChannel);
            } else {
                String link;

                if (liveTVModel.getStream_id().contains("http"))
                {
                    link = liveTVModel.getStream_id();
                } else
                {
                    link = CommonUtils.buildStreamUrl(activity, connectionInfo, "live", liveTVModel.getStream_id(), "ts");
                }

                if (link != null)
                {
                    CommonUtils.openExternalPlayer(activity, playFrom, link);
                }
            }
        }
    }

    /**
     * Acts only while the channel and catch-up panels are closed. The first press opens the info
     * bar on the browsed channel; later presses move selectedIndex up, wrapping from 0 to the last
     * index, and restart the 2-second switch timer. Example: with 5 channels and selectedIndex 0,
     * up selects index 4.
     */
    private boolean handleUpKey()
    {
        if (channelLayout.getVisibility() == View.GONE && catchUpLayout.getVisibility() == View.GONE)
        {
            if (infoLayout.getVisibility() == View.GONE)
            {
                setControlsVisible(true);
                infoLayout.setVisibility(View.VISIBLE);
                focusedView = infoLayout;
                scheduleAutoHide();
                if (channels != null && !channels.isEmpty()) {
                    int index = selectedIndex;
                    lastSelectedIndex = index;
                    showChannel(channels.get(index));
                }
            } else if (infoLayout.getVisibility() == View.VISIBLE)
            {
                focusedView = infoLayout;
                scheduleAutoHide();
                if (channels != null)
                {
                    boolean empty = channels.isEmpty();

                    if (selectedIndex == 0 && !empty)
                    {
                        int index = channels.size() - 1;
                        lastSelectedIndex = index;
                        showChannel(channels.get(index));
                        selectedIndex = channels.size() - 1;
                    } else if (!empty)
                    {
                        int index = selectedIndex - 1;
                        selectedIndex = index;
                        lastSelectedIndex = index;
                        showChannel(channels.get(index));
                    }
                }
                scheduleChannelSwitch();
            } else
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Counterpart of handleUpKey moving downwards: the first press opens the info bar, later
     * presses move down and wrap from the last index to 0, each restarting the switch timer.
     * Example: with 5 channels and selectedIndex 4, down selects index 0.
     */
    private boolean handleDownKey()
    {
        if (channelLayout.getVisibility() == View.GONE && catchUpLayout.getVisibility() == View.GONE)
        {
            if (infoLayout.getVisibility() == View.GONE)
            {
                setControlsVisible(true);
                infoLayout.setVisibility(View.VISIBLE);
                focusedView = infoLayout;
                scheduleAutoHide();
                // channels is not null-checked here; the catch absorbs a null list or an
                // out-of-range index and the info bar still opens, just without new channel
                // details.
                try {
                    if (!channels.isEmpty()) {
                        int index = selectedIndex;
                        lastSelectedIndex = index;
                        showChannel(channels.get(index));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else if (infoLayout.getVisibility() == View.VISIBLE)
            {
                focusedView = infoLayout;
                scheduleAutoHide();
                if (channels != null) {
                    if (selectedIndex == channels.size() - 1) {
                        int index = 0;
                        lastSelectedIndex = index;
                        showChannel(channels.get(index));
                        selectedIndex = 0;
                    } else if (!channels.isEmpty()) {
                        int index = selectedIndex + 1;
                        selectedIndex = index;
                        lastSelectedIndex = index;
                        showChannel(channels.get(index));
                    }
                    scheduleChannelSwitch();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects digits for a channel-number jump. The first digit (box closed or nothing typed yet)
     * closes the other overlays, opens the entry box and starts one 3-second timer; later digits
     * are appended and shown, and when the timer fires the shown number is looked up and the input
     * reset. Example: 1, 2 and 5 pressed within 3 seconds look up channel 125. Always returns
     * true.
     */
    private boolean handleNumberKey(int keyCode)
    {
        AppUtils.log("channel_no123_isEmpty", String.valueOf(TextUtils.isEmpty(channelNumberInput)));
        if (channelByNumberLayout.getVisibility() == View.GONE || TextUtils.isEmpty(channelNumberInput)) {
            hideInfoBar();
            hideChannelListPanel();
            catchUpLayout.setVisibility(View.GONE);
            channelByNumberLayout.setVisibility(View.VISIBLE);
            channelByNumberView.setVisibility(View.GONE);
            channelByNumberNotFound.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.log("channel_no123_mHandler", String.valueOf(mHandler));
                    // Reads the number from the text view rather than from channelNumberInput, so
                    // the lookup uses whatever the box shows when the timer fires.
                    loadChannelByNumber(Long.parseLong(channelByNumberText.getText().toString()));
                    channelNumberInput = "";
                }
            }, 3000);
        }
        // -1 marks a key code with no digit; onKeyDown only passes the ten digit codes, so each
        // one maps to its digit here.
        int number = -1;
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                number = 0;
                break;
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
        }

        AppUtils.log("channel_no123_number", String.valueOf(number));
        AppUtils.log("channel_no123_number_text", String.valueOf(channelNumberInput));
        if (number != -1) {
            channelNumberInput += String.valueOf(number);
            AppUtils.log("channel_no123_number_text_1111", String.valueOf(channelNumberInput));
            channelByNumberText.setText(channelNumberInput);
        }


        return true;
    }

    /**
     * Right switches to the next category only while focus is on a channel row or the empty-list
     * message inside the channel panel; elsewhere it returns false and the key is left to the
     * host.
     */
    private boolean handleRightAction()
    {

        if (activity.getCurrentFocus() != null && (activity.getCurrentFocus().getId() == R.id.ll_live_channel_item || activity.getCurrentFocus().getId() ==
                R.id.live_classic_no_channel)) {
            selectNextCategory();
            return true;
        }
        return false;
    }

    /**
     * Left switches to the previous category under the same focus rule as handleRightAction.
     */
    private boolean handleLeftAction()
    {
        if (activity.getCurrentFocus() != null && (activity.getCurrentFocus().getId() == R.id.ll_live_channel_item || activity.getCurrentFocus().getId() ==
                R.id.live_classic_no_channel))
        {
            selectPreviousCategory();
            return true;
        }
        return false;
    }

    /**
     * Shows the info bar and loads the named group; the side spacers are shown only when the
     * channel panel is closed. In radio mode the category arrows are hidden, the title is the
     * fixed radio string and channels come from loadRadioChannels. A null name does nothing.
     */
    private void openChannelList(String groupName)
    {
        AppUtils.log("key123_currentlyPlayingModel", String.valueOf(groupName));
        if (groupName != null)
        {
            setControlsVisible(channelLayout.getVisibility() == View.VISIBLE ? false : true);
            infoLayout.setVisibility(View.VISIBLE);
            focusedView = infoLayout;
            scheduleAutoHide();
            if (activity.isRadio)
            {
                // It's LiveRadioFragment
                Log.e(TAG, "openChannelList: instance of LiveRadioFragment");
                categoryName.setText(activity.getResources().getString(R.string.radiochannels));
                leftCategoryButton.setVisibility(View.INVISIBLE);
                rightCategoryButton.setVisibility(View.INVISIBLE);
                loadRadioChannels(groupName);
            } else
            {
                Log.e(TAG, "openChannelList: not instance of LiveRadioFragment");
                categoryName.setText(groupName);
                loadChannelsForGroup(groupName);
            }
        }
    }

    /**
     * Builds a timeshift URL for the show and opens VideoPlayerActivity with it, passing the
     * connection as JSON in a bundle plus the stream id. Timestamps are seconds, so dividing their
     * difference by 60 gives minutes; the start is reformatted from "yyyy-MM-dd HH:mm:ss" to
     * "yyyy-MM-dd:HH-mm". A timestamp that is not a number throws NumberFormatException from
     * Long.parseLong.
     */
    private void playCatchUpShow(CatchupShowModel catchUpShow)
    {
        if (catchUpShow != null)
        {
            long start_timestamp = Long.parseLong(catchUpShow.getStart_timestamp());
            long stop_timestamp = Long.parseLong(catchUpShow.getStop_timestamp());

            if (start_timestamp != -1 && stop_timestamp != -1)
            {
                // Integer division: a show from 1,000 to 4,630 seconds lasts 3,630 seconds and
                // gives duration 60, dropping the remainder.
                long duration = (stop_timestamp - start_timestamp) / 60;

                String start_date = AppUtils.convertDateFormat(catchUpShow.getStart(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd:HH-mm");

                AppUtils.log("catchplay12_duration", String.valueOf(duration));
                AppUtils.log("catchplay12_startTime", String.valueOf(start_date));

                if (activity.connectionInfoModel != null) {
                    String urlSudo = activity.connectionInfoModel.getDomain_url() +
                            "/streaming/timeshift.php" +
                            "?username=" + activity.connectionInfoModel.getUsername() +
                            "&password=" + activity.connectionInfoModel.getPassword() +
                            "&stream=" + catchUpShow.getStream_id() +
                            "&start=" + start_date +
                            "&duration=" + duration;

                    if (urlSudo.contains("http") || urlSudo.contains("https")) {
                        PlayerModel playerModel = new PlayerModel();
                        playerModel.setMedia_name(catchUpShow.getProgramTitle());
                        playerModel.setMedia_url(urlSudo);
                        playerModel.setWhat(MyApplication.getInstance().getPrefManager().getDefaultPlayer());

                        Intent intent = new Intent(activity, VideoPlayerActivity.class);
                        intent.putExtra("player_model", playerModel);
                        intent.putExtra("whatfrom", "catchup");

                        Bundle bundle1 = new Bundle();
                        Gson gson = new Gson();
                        String jsonStr = gson.toJson(activity.connectionInfoModel);
                        bundle1.putString("connectionInfoModel1", jsonStr);
                        intent.putExtra("bundledata", bundle1);
                        intent.putExtra("Stream_ids", catchUpShow.getStream_id());
                        activity.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Each up/down press cancels the pending switch and sets a new 2-second one, so only the
     * channel the user settles on is played.
     */
    private void scheduleChannelSwitch()
    {
        channelHideHandler.removeCallbacks(channelSwitchRunnable);
        channelHideHandler.postDelayed(channelSwitchRunnable, 2000);
    }

    /**
     * Binds the shows to a new CatchUpAdapter, where clicking a row plays that show. TV devices
     * use the grid's single-column mode, other devices a LinearLayoutManager. A null or empty list
     * hides the grid and focuses the "No Shows Found." text.
     */
    private void showCatchUpShows(ArrayList<CatchupShowModel> shows)
    {
        if (shows != null && shows.size() > 0) {
            catchUpChannelGrid.setVisibility(View.VISIBLE);
            catchUpNoChannel.setVisibility(View.GONE);
            CatchUpAdapter catchUpAdapter = new CatchUpAdapter(activity, shows, true, new CatchUpAdapter.CatchUpListener() {
                @Override
                public void onItemSelected(CatchUpAdapter.CatchUpViewHolder holder, int position) {

                }

                @Override
                public void onItemClick(CatchUpAdapter.CatchUpViewHolder holder, int position) {
                    // position indexes the same list the adapter was built from, which the
                    // listener captures.
                    CatchupShowModel catchupShow = shows.get(position);
                    playCatchUpShow(catchupShow);
                }
            });
            catchUpChannelGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    super.onChildViewHolderSelected(parent, child, position, subposition);
                }
            });
            if (CommonUtils.isTvDevice(activity)) {
                catchUpChannelGrid.setNumColumns(1);
            } else {
                catchUpChannelGrid.setLayoutManager(new LinearLayoutManager(activity));
            }
            catchUpChannelGrid.setAdapter(catchUpAdapter);
            catchUpChannelGrid.setSelectedPosition(0);
            catchUpChannelGrid.scrollToPosition(0);
        }
        else
        {
            catchUpChannelGrid.setVisibility(View.GONE);
            catchUpNoChannel.setVisibility(View.VISIBLE);
            catchUpNoChannel.setText("No Shows Found.");
            catchUpNoChannel.requestFocus();
        }
    }

    /**
     * Rebuilds the channel panel with a new ChannelAdapter, selects the playing channel and
     * syncs selectedIndex to it. As rows gain focus the info bar follows the highlighted channel
     * and the auto-hide timer restarts. The parameter shadows the channels field, and the click
     * and selection listeners capture this list.
     */
    private void showChannelsList(List<BaseModel> channels)
    {
        // A one-element array so the anonymous listener can keep replacing the highlighted row;
        // only the previous row is un-selected when focus moves.
        View[] prev = {null};
        if (channels != null && channels.size() > 0) {
            channelGrid.setVisibility(View.VISIBLE);
            noChannelText.setVisibility(View.GONE);
            categoryName.setText(!activity.isRadio ? (activity.currentCategory) : activity.getResources().getString(R.string.radiochannels));
            channelAdapter = new ChannelAdapter(activity, channels, activity.currentChannel, true, new ChannelAdapter.ChannelAdapterListener() {
                @Override
                public void onItemFocused(int position) {
                }

                @Override
                public void onChannelClick(RecyclerView.ViewHolder viewHolder, LiveChannelModel247 channel, int position) {
                    // The tapped row becomes the one the buttons act on and browsing starts from.
                    selectedIndex = lastSelectedIndex = position;
                    playChannel(channels, channel, position, AppConstants.DEFAULT_PLAYER);
                }

                @Override
                public void onChannelPlay(RecyclerView.ViewHolder viewHolder, LiveChannelModel247 channel, int position, String from, boolean isFromCatchUp) {
                    selectedIndex = lastSelectedIndex = position;
                    playChannel(channels, channel, position, from);
                }
            }, connectionInfo);
            if (CommonUtils.isTvDevice(activity)) {
                channelGrid.setNumColumns(1);
                channelGrid.setLoop(false);
            } else {
                channelGrid.setLayoutManager(new GridLayoutManager(activity, 1));
            }
            channelGrid.setPreserveFocusAfterLayout(true);
            channelGrid.setAdapter(channelAdapter);
            // -1 when the playing channel is not in this list; the grid selection and
            // selectedIndex are then left alone, while lastSelectedIndex below becomes -1.
            int index = activity.getCurrentChannelIndex(channels);
            if (index != -1) {
                channelGrid.setSelectedPosition(index);
                channelGrid.scrollToPosition(index);
                selectedIndex = index;
            } else {
                selectedIndex = 0;
            }
            channelGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    super.onChildViewHolderSelected(parent, child, position, subposition);
                    try
                    {
                        if (prev[0] != null)
                            prev[0].setSelected(false);
                        prev[0] = ((ChannelAdapter.ChannelViewHolder) child).itemView;
                        prev[0].setSelected(true);

                        if (position != -1 && !channels.isEmpty())
                        {
                            lastSelectedIndex = position;
                            showChannel(channels.get(position));
                        }
                        scheduleAutoHide();
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
            channelGrid.requestFocus();
            lastSelectedIndex = index;
            // The info bar shows the playing channel, which is not necessarily the row the grid
            // highlights.
            showChannel(activity.currentChannel);
        } else
        {
            channelGrid.setVisibility(View.GONE);
            noChannelText.setVisibility(View.VISIBLE);
            noChannelText.requestFocus();
        }
    }

    /**
     * Adds the channel to the recent list by connection and stream id on a background thread;
     * nothing happens on completion.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateLiveStatus(LiveChannelModel247 liveTVModel)
    {
        (new BackgroundTask<Void, Void>()
        {
            @Override
            public Void doInBackground(Void... params)
            {
                AppDatabase.getInstance(activity).addRecentChannel(liveTVModel.getConnection_id(), liveTVModel.getStream_id());
                return null;
            }

            public void onPostExecute(Void v)
            {
                super.onPostExecute(v);
            }
        }).execute(new Void[0]);
    }

    /**
     * Fills the info bar header from either model type and remembers it as currentModel. The EPG
     * area is blanked at once and refilled 300 ms later by epgUpdateRunnable, cancelling any
     * refresh still pending. A null model leaves the bar unchanged.
     */
    private void showChannel(BaseModel model) {

        if (model != null) {
            LiveChannelModel247 liveTVModel = LiveTVActivity247.isChannelWithEpg(model) ? ((LiveChannel247WithEpgModel) model).getLiveTVModel() : (LiveChannelModel247) model;

            favouriteButton.setImageDrawable(liveTVModel.isFavourite() ? ContextCompat.getDrawable(activity, R.drawable.ic_baseline_favorited) : ContextCompat.getDrawable(activity, R.drawable.ic_baseline_unfavorite));
            lockButton.setImageDrawable(liveTVModel.isParental_control() ? ContextCompat.getDrawable(activity, R.drawable.ic_baseline_lock_24) : ContextCompat.getDrawable(activity, R.drawable.ic_baseline_lock_open_24));
            channelNameText.setText(liveTVModel.getName());
            channelNameText.setSelected(true);
            channelNumberText.setText(String.valueOf((int) liveTVModel.getNum()));

            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.ic_smart_tv_svg).error((R.drawable.ic_smart_tv_svg));
            Glide
                    .with(activity)
                    .load(liveTVModel.getStream_icon())
                    .apply(requestOptions)
                    .into(channelLogo);
            this.currentModel = model;
            epgDetailsLayout.setVisibility(View.INVISIBLE);
            noEpgText.setVisibility(View.INVISIBLE);
            epgProgress.setProgress(0);
            epgHandler.removeCallbacks(epgUpdateRunnable);
            epgHandler.postDelayed(epgUpdateRunnable, 300);
        }

    }

    /**
     * Shows or collapses the two side spacers; callers pass false while the channel panel is open.
     */
    private void setControlsVisible(boolean isVisible)
    {
        spaceLeft.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        spaceRight.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Moves to the previous category in activity.groupList, wrapping from the first to the last,
     * and makes it the activity's current group before loading it.
     */
    private void selectPreviousCategory() {
        setControlsVisible(true);
        AppUtils.log("groupList123_", String.valueOf(activity.groupList));
        if (activity.groupList != null) {
            int currentIndex = activity.getCurrentCategoryIndex();
            if (currentIndex != -1) {
                LiveChannelModel247 previousCategory = currentIndex == 0 ? activity.groupList.get(activity.groupList.size() - 1) : activity.groupList.get(currentIndex - 1);
                activity.currentCategory = previousCategory.getCategory_name();

                if (previousCategory.isArchive() || !previousCategory.getCategory_name().contains("24") && AppConstants.SHOW_24_ONLY) {
                    if (++skippedGroups < activity.groupList.size()) {
                        selectPreviousCategory();
                    }
                } else {
                    if (previousCategory.isParental_control()) {
                        handleCategorySwitch("left", previousCategory);
                    } else {
                        openChannelList(previousCategory.getCategory_name());
                    }
                }
                skippedGroups = 0;
            }
        }
    }

    /**
     * Moves to the next category in groupList, wrapping from the last to the first, and makes it
     * the activity's current group. Archive categories, and when SHOW_24_ONLY is set those whose
     * name lacks "24", are skipped by recursing; locked categories go through
     * handleCategorySwitch, others are opened with openChannelList. A round that skips every
     * category ends on the one it started from, opening nothing.
     */
    private void selectNextCategory() {
        setControlsVisible(true);
        if (activity.groupList != null) {
            int currentIndex = activity.getCurrentCategoryIndex();
            if (currentIndex != -1) {
                LiveChannelModel247 nextCategory = currentIndex == activity.groupList.size() - 1 ? activity.groupList.get(0) : activity.groupList.get(currentIndex + 1);
                activity.currentCategory = nextCategory.getCategory_name();

                if (nextCategory.isArchive()) {
                    if (++skippedGroups < activity.groupList.size()) {
                        selectNextCategory();
                    }
                } else if (!nextCategory.getCategory_name().contains("24") && AppConstants.SHOW_24_ONLY) {
                    if (++skippedGroups < activity.groupList.size()) {
                        selectNextCategory();
                    }
                } else {
                    if (nextCategory.isParental_control()) {
                        handleCategorySwitch("right", nextCategory);
                    } else {
                        openChannelList(nextCategory.getCategory_name());
                    }
                }
                skippedGroups = 0;
            }
        }
    }

    /**
     * Clears the openCatchUpOnStart flag, shows only the catch-up panel and requests the playing
     * channel's show list from the server's player_api.php endpoint, saving the URL for the retry
     * in catchUpCallback. Without a playing channel only the flag is cleared.
     */
    public void showCatchUp()
    {
        LiveTVActivity.openCatchUpOnStart = false;
        if (activity.currentChannel != null)
        {
            catchUpLayout.setVisibility(View.VISIBLE);
            channelLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            LiveChannelModel247 liveTVModel = LiveTVActivity247.isChannelWithEpg(activity.currentChannel) ? ((LiveChannel247WithEpgModel) activity.currentChannel).getLiveTVModel() : (LiveChannelModel247) activity.currentChannel;

            catchUpChannelName.setText(liveTVModel.getName());
            String url = activity.connectionInfoModel.getDomain_url() + "/player_api.php";
            AppUtils.log("catch121_url", String.valueOf(url));
            catchUpUrl = url;
            HttpRequestTask downloader = new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, url, null, catchUpCallback);
            downloader.execute();
        }
    }


    /**
     * Dispatches every overlay button. Most actions end by showing the info bar again and
     * restarting the auto-hide timer so the result stays visible for 15 seconds.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.iv_full_aspect:
                // Changes the aspect ratio on whichever player is active: the activity's
                // vlcVideoView when not on ExoPlayer, otherwise changeExoAspectRatio.
                if (!activity.isExoPlayer())
                {
                    activity.vlcVideoView.autochnageaspectratio();
                    infoLayout.setVisibility(View.VISIBLE);
                    setControlsVisible(channelLayout.getVisibility() == View.VISIBLE ? false : true);
                } else
                {
                    activity.changeExoAspectRatio();
                    infoLayout.setVisibility(View.VISIBLE);
                    setControlsVisible(channelLayout.getVisibility() == View.VISIBLE ? false : true);
                }
                focusedView = infoLayout;
                scheduleAutoHide();
                break;
            case R.id.iv_full_report:
                if (app.live.classic.LiveClassicFragment.isReportIssueConfigured(MyApplication.getRemoteConfig()))
                {
                    // Report, favourite, lock and recording act on channels at lastSelectedIndex,
                    // the channel last shown in the info bar, which may differ from the one
                    // playing.
                    if (channels == null || lastSelectedIndex == -1) return;
                    LiveChannelModel247 liveTVModel = LiveTVActivity247.isChannelWithEpg(channels.get(lastSelectedIndex)) ? ((LiveChannel247WithEpgModel) channels.get(lastSelectedIndex)).getLiveTVModel() : (LiveChannelModel247) channels.get(lastSelectedIndex);
                    new ReportIssueHelper().showReport(liveTVModel, connectionInfo, activity);

                    infoLayout.setVisibility(View.VISIBLE);
                    setControlsVisible(channelLayout.getVisibility() == View.VISIBLE ? false : true);
                    focusedView = infoLayout;
                    scheduleAutoHide();
                } else
                {
                    Toast.makeText(activity, activity.getResources().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_left_category:
                selectPreviousCategory();
                scheduleAutoHide();
                break;
            case R.id.iv_right_category:
                selectNextCategory();
                scheduleAutoHide();
                break;
            case R.id.player_view:
                // Taps on the video are ignored while the channel panel is open; otherwise they
                // toggle the info bar, showing the browsed channel when it opens.
                if (channelLayout.getVisibility() != View.GONE)
                {
                    return;
                }
                if (infoLayout.getVisibility() == View.GONE)
                {
                    infoLayout.setVisibility(View.VISIBLE);
                    setControlsVisible(channelLayout.getVisibility() == View.VISIBLE ? false : true);
                    focusedView = infoLayout;
                    scheduleAutoHide();
                    if (channels != null)
                    {
                        try
                        {
                            int local_currentSelectedChannel = selectedIndex;
                            Log.e(TAG, "onClick: local_currentSelectedChannel :" + local_currentSelectedChannel);
                            Log.e(TAG, "onClick: current_channelList :" + channels.size());
                            int index = local_currentSelectedChannel;
                            lastSelectedIndex = index;
                            showChannel(channels.get(local_currentSelectedChannel));
                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }

                } else
                {
                    infoLayout.setVisibility(View.GONE);
                    focusedView = null;
                }
                break;
            case R.id.iv_full_fav:
            {
                try {
                if (channels != null && lastSelectedIndex != -1)
                {
                    LiveChannelModel247 liveTVModel = LiveTVActivity247.isChannelWithEpg(channels.get(lastSelectedIndex)) ? ((LiveChannel247WithEpgModel) channels.get(lastSelectedIndex)).getLiveTVModel() : (LiveChannelModel247) channels.get(lastSelectedIndex);
                    // Flips the flag on the model object itself and writes it back to the same
                    // index, keeping the list entry and the info bar in step; each branch posts
                    // ChannelFavouriteEvent, and FavouritesChangedEvent follows so other screens
                    // can refresh.
                    if (!liveTVModel.isFavourite())
                    {
                        CommonUtils.updateFavourite("add", liveTVModel, activity);
                        liveTVModel.setFavourite(true);
                        if (LiveTVActivity247.isChannelWithEpg(channels.get(lastSelectedIndex))) {
                            LiveChannel247WithEpgModel model = ((LiveChannel247WithEpgModel) channels.get(lastSelectedIndex));
                            channels.set(lastSelectedIndex, model);
                            showChannel(model);
                        } else {
                            channels.set(lastSelectedIndex, liveTVModel);
                            showChannel(liveTVModel);
                        }
                        EventBus.getDefault().post(new ChannelFavouriteEvent(true, 0, liveTVModel));
                    } else
                    {
                        CommonUtils.updateFavourite("remove", liveTVModel, activity);
                        liveTVModel.setFavourite(false);

                        if (LiveTVActivity247.isChannelWithEpg(channels.get(lastSelectedIndex))) {
                            LiveChannel247WithEpgModel model = ((LiveChannel247WithEpgModel) channels.get(lastSelectedIndex));
                            channels.set(lastSelectedIndex, model);
                            showChannel(model);
                        } else {
                            channels.set(lastSelectedIndex, liveTVModel);
                            showChannel(liveTVModel);
                        }
                        EventBus.getDefault().post(new ChannelFavouriteEvent(false, 0, liveTVModel));
                    }
                    infoLayout.setVisibility(View.VISIBLE);
                    setControlsVisible(channelLayout.getVisibility() == View.VISIBLE ? false : true);
                    focusedView = infoLayout;
                    scheduleAutoHide();
                    EventBus.getDefault().post(new FavouritesChangedEvent());
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.iv_full_lock:
                try
                {
                    if (channels == null || lastSelectedIndex == -1) return;

                    // With no parental password set, the lock button opens the parental-control
                    // settings instead of toggling anything.
                    if (MyApplication.getInstance().getPrefManager().getParentalControlPassword() == null)
                    {
                        Intent intent = new Intent(activity, SettingsFragmentActivity.class);
                        intent.putExtra("connectionInfoModel", connectionInfo);
                        intent.putExtra("req_name", AppConstants.REQ_PARENTAL_CONTROL);
                        intent.putExtra("req_tag", 3);
                        this.startActivity(intent);
                    } else
                    {
                        BaseModel baseModel = channels.get(lastSelectedIndex);
                        LiveChannelModel247 liveTVModel = null;
                        if (LiveTVActivity247.isChannelWithEpg(baseModel))
                        {
                            liveTVModel = ((LiveChannel247WithEpgModel) baseModel).getLiveTVModel();
                        }
                        else
                        {
                            liveTVModel = (LiveChannelModel247) baseModel;
                        }
                        // The stored lock is per category: the database call marks the whole
                        // category of this channel, while only this model's flag is flipped in
                        // memory, straight away and before the background write.
                        if (!liveTVModel.isParental_control())
                        {
                            liveTVModel.setParental_control(true);
                            LiveChannelModel247 channel = liveTVModel;
                            (new BackgroundTask<Void, Void>() {
                                public Void doInBackground(Void... params) {
                                    AppDatabase.getInstance(activity).setCategoryParentalControl(activity.connectionInfoModel.getUid(), channel.getCategory_id(), true);
                                    return null;
                                }
                            }).execute(new Void[0]);
                        } else if (!unlockConfirmed)
                        {
                            // Lifting a lock takes the parental PIN; once it is confirmed this
                            // press runs again and lifts it.
                            DialogHelper.showParentalControlDialog(activity, new DialogListeners.ConfirmListener() {
                                @Override
                                public void onCancel(Dialog dialog) {
                                }

                                @Override
                                public void onConfirm(Dialog dialog) {
                                    unlockConfirmed = true;
                                    onClick(view);
                                    unlockConfirmed = false;
                                }
                            });
                            return;
                        } else
                        {
                            liveTVModel.setParental_control(false);
                            LiveChannelModel247 channel = liveTVModel;
                            (new BackgroundTask<Void, Void>() {
                                public Void doInBackground(Void... params) {
                                    AppDatabase.getInstance(activity).setCategoryParentalControl(activity.connectionInfoModel.getUid(), channel.getCategory_id(), false);
                                    return null;
                                }
                            }).execute(new Void[0]);
                        }

                        if (LiveTVActivity247.isChannelWithEpg(channels.get(lastSelectedIndex))) {
                            LiveChannel247WithEpgModel model = ((LiveChannel247WithEpgModel) channels.get(lastSelectedIndex));
                            channels.set(lastSelectedIndex, model);
                            showChannel(model);
                        } else {
                            channels.set(lastSelectedIndex, baseModel);
                            showChannel(baseModel);
                        }

                        infoLayout.setVisibility(View.VISIBLE);
                        setControlsVisible(channelLayout.getVisibility() == View.VISIBLE ? false : true);
                        focusedView = infoLayout;
                        scheduleAutoHide();
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case R.id.iv_full_recording:
                try
                {
                    // Recording needs a remote-config "recording" value of "true". The URL is the
                    // stream id when it already contains "http", otherwise an m3u8 live URL built
                    // from the connection; the info bar is shown again afterwards in every case.
                    if (channels == null || lastSelectedIndex == -1)
                    {
                        Toast toast = Toast.makeText(activity, "Something went wrong.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    else if (MyApplication.getRemoteConfig() != null && MyApplication.getRemoteConfig().getRecording() != null && MyApplication.getRemoteConfig().getRecording().equalsIgnoreCase("true"))
                    {
                        LiveChannelModel247 liveTVModel = LiveTVActivity247.isChannelWithEpg(channels.get(lastSelectedIndex)) ? ((LiveChannel247WithEpgModel) channels.get(lastSelectedIndex)).getLiveTVModel() : (LiveChannelModel247) channels.get(lastSelectedIndex);

                        String url = liveTVModel.getStream_id().contains("http") ?
                                liveTVModel.getStream_id() :
                                CommonUtils.buildStreamUrl(activity, connectionInfo, "live", liveTVModel.getStream_id(), "m3u8");

                        ChannelAdapter.startRecording(liveTVModel, liveTVModel.getName(), url, connectionInfo, activity);
                    }   else
                    {
                        Toast toast = Toast.makeText(activity, "Oops!! This feature is currently unavailable.", Toast.LENGTH_SHORT);
                        toast.show();
                    }

                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                setControlsVisible(channelLayout.getVisibility() == View.VISIBLE ? false : true);
                infoLayout.setVisibility(View.VISIBLE);
                focusedView = infoLayout;
                scheduleAutoHide();
                break;
            case R.id.btn_subtitle:
                activity.showSubtitleTracks();
                break;
            case R.id.open_channel_list:
                // Toggles the channel panel: opening rebinds the list and hides the spacers,
                // closing returns to the info bar.
                if (channelLayout.getVisibility() == View.GONE || channelLayout.getVisibility() == View.INVISIBLE)
                {
                    if (channels != null)
                    {
                        showChannelsList(channels);
                    }
                    setControlsVisible(false);
                    channelLayout.setVisibility(View.VISIBLE);
                    focusedView = channelLayout;
                    scheduleAutoHide();
                } else
                {
                    setControlsVisible(true);
                    channelLayout.setVisibility(View.GONE);
                    infoLayout.setVisibility(View.VISIBLE);
                    focusedView = infoLayout;
                    scheduleAutoHide();
                }
                break;
            // Restarts LiveTVActivity247 on the other player engine: isswitchtovlc is true when
            // ExoPlayer is active now, and the current channel, group, connection and entry flags
            // are passed so playback continues on the same channel; the current activity then
            // finishes.
            case R.id.iv_switch_player:
                Intent intent = new Intent(activity, LiveTVActivity247.class);
                intent.putExtra("isswitchplayer", true);
                intent.putExtra("isfromsearch", activity.isFromSearch);
                intent.putExtra("isFromEpg", activity.isFromEpg);
                intent.putExtra("isswitchtovlc", activity.isExoPlayer());
                intent.putExtra("connectionInfoModel", connectionInfo);
                intent.putExtra("currentlySelectedGroupName", activity.currentCategory);
                intent.putExtra("currentPlayingChannel", activity.currentChannel);
                intent.putExtra("media_type", "live_fullscreen");
                activity.startActivity(intent);
                activity.finish();
                break;
        }
    }


}
