/*
 * Drives the full-screen live TV overlays shown over the player: a channel list for the current
 * category, an info bar with the now, next and after-next guide entries, a channel-by-number entry
 * box and a catch-up show list. It reads and writes shared state on the hosting LiveTVActivity,
 * mainly currentlyPlayingModel, currentCategoryName, categoryChannelMap and categoryList, and asks that
 * activity to start playback. Database reads run in BackgroundTask objects whose post-execute
 * steps update views. The activity feeds key events into onKeyDown. Each overlay that opens is
 * stored in currentFocusView, so one shared runnable can hide it after 15 seconds without input.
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

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.callback.HttpCallback;
import app.network.task.BackgroundTask;
import app.network.task.HttpRequestTask;
import app.vod.adapter.CatchUpAdapter;
import app.vod.adapter.ChannelAdapter;
import app.database.AppDatabase;
import app.common.CommonUtils;
import app.common.DialogHelper;
import app.common.DialogListeners;
import app.util.AppConstants;
import app.util.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.LiveTVActivity;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to a LiveTVActivity, because onCreate casts the host without a check. Every
 * handler assumes onCreateView has already bound the views.
 */
public class LiveFullScreenFragment2 extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "LiveFullScreenFragment";

    /**
     * Static, so it is shared by every instance and outlives any one fragment. It is set to true
     * just before the single parameterised retry in catchUpCallback.onError and cleared in
     * onResponse or on a final failure. While it stays true, a second failure with the same error
     * code skips the retry.
     */
    public static boolean catchUpRequestInFlight = false;
    private String mParam1;
    private String mParam2;
    private LiveTVActivity liveTVActivity;

    /**
     * Connection of the active playlist, taken from the activity in onCreate. Its uid keys every
     * channel and number lookup in the database, and it supplies the credentials and domain for
     * stream URLs.
     */
    private ConnectionInfoModel connectionInfo;
    /**
     * Formats guide start and end times. onCreate sets it to the time zone stored in preferences,
     * so times show in that zone rather than the device default.
     */
    private SimpleDateFormat dateFormat;

    private RelativeLayout channelLayout;
    private RelativeLayout channelTopLayout;
    private TextView categoryNameText;
    private ImageView leftCategoryIcon;
    private ImageView rightCategoryIcon;
    private LiveVerticalGridView channelGrid;
    private WDate dateView;
    private WDigitalClock clockView;
    private TextView channelNameText;
    private TextView channelNumberText;
    private ImageView channelLogo;
    private LinearLayout epgDetailsLayout;
    private TextView currentEpgTimeText;
    private TextView currentEpgNameText;
    private TextView currentEpgDescriptionText;
    private ProgressBar epgProgressBar;
    private TextView nextEpgTimeText;
    private TextView nextEpgNameText;
    private TextView secNextEpgTimeText;
    private TextView secNextEpgNameText;
    private TextView noEpgText;
    private TextView noChannelText;
    private ProgressBar channelProgressBar;
    private RelativeLayout infoLayout;
    /**
     * Channels of the category on screen. On a cache hit it is assigned the activity's cached list
     * for that category. On a miss a new list is filled from the database. The adapter, the
     * selection listener and the up/down browsing all index into it.
     */
    private List<BaseModel> channelList = new ArrayList<>();
    /**
     * Position in channelList of the channel shown in the info bar. Up and down keys move it with
     * wrap-around without playing anything. It is resynced to the playing channel whenever the
     * list is bound or the info bar is hidden. A difference from the playing channel is what lets
     * a centre press switch channels. A bound list without the playing channel sets it to 0.
     */
    private int channelIndex = 0;
    /**
     * Categories the current arrow move has skipped, so a list where every category is skipped
     * ends the move after one round instead of recursing for ever.
     */
    private int skippedCategories = 0;
    private Handler hideHandler = new Handler();
    /**
     * Digits typed so far for channel-by-number. The 3-second lookup runnable resets it to empty,
     * so the next digit starts a new entry.
     */
    public String channelNumberInput = "";
    /**
     * The overlay that hideRunnable will hide. It is set each time an overlay is opened, and null
     * means the runnable does nothing.
     */
    public View currentFocusView = null;
    /**
     * Posts hideRunnable. scheduleAutoHide and the hide and back paths remove pending posts from
     * it, so at most one hide is queued at a time.
     */
    public Handler autoHideHandler = new Handler();

    /**
     * Endpoint of the last catch-up request, saved by startCatchUp. The error path reuses it to
     * retry with query parameters. While it is empty, no retry is attempted.
     */
    public String apiUrl = "";

    private RelativeLayout channelByNumberLayout;
    private TextView channelByNumberText;
    private View channelByNumberView;
    private TextView channelNotFoundText;
    private View playerView;
    private ImageView subtitleButton;
    private ImageView openChannelListButton;
    private RelativeLayout catchUpLayout;
    private RelativeLayout catchUpTopLayout;
    private TextView catchUpChannelNameText;
    private LiveVerticalGridView catchUpGrid;
    private ProgressBar catchUpProgressBar;
    private TextView catchUpNoChannelText;
    private BaseModel currentModel = null;//used to track current model for refreshing epg info.

    public LiveFullScreenFragment2() {
        // Required empty public constructor
    }

    /**
     * Stores the two strings in the fragment arguments, and onCreate reads them back into mParam1
     * and mParam2.
     */
    public static LiveFullScreenFragment2 newInstance(String param1, String param2) {
        LiveFullScreenFragment2 fragment = new LiveFullScreenFragment2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liveTVActivity = (LiveTVActivity) getActivity();
        connectionInfo = liveTVActivity.connectionInfoModel;
        dateFormat = CommonUtils.getTimeFormat(getActivity());
        dateFormat.setTimeZone(TimeZone.getTimeZone(MyApplication.getInstance().getPrefManager().getTimeZoneId()));
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_full_screen, container, false);
        bindViews(view);
        setupInitialState();
        return view;
    }

    /**
     * Loads the category the activity already has selected. If the activity set openCatchUpOnStart
     * before this view existed, it opens the catch-up panel straight away. startCatchUp clears
     * that flag, so this happens only once.
     */
    private void setupInitialState() {
        setCurrentCategory(liveTVActivity.currentCategoryName);

        if (LiveTVActivity.openCatchUpOnStart)
            startCatchUp();
    }

    /**
     * Looks up every view from the inflated layout. It routes the category arrows, the player
     * surface, the subtitle button and the channel list button to onClick.
     */
    private void bindViews(View view) {
        channelLayout = view.findViewById(R.id.ll_channel);
        infoLayout = view.findViewById(R.id.rl_info);
        channelTopLayout = view.findViewById(R.id.rl_channel_top);
        categoryNameText = view.findViewById(R.id.text_channel_category_name);
        leftCategoryIcon = view.findViewById(R.id.iv_left_category);
        rightCategoryIcon = view.findViewById(R.id.iv_right_category);
        channelGrid = view.findViewById(R.id.recycler_channels);
        channelProgressBar = view.findViewById(R.id.channel_progressBar);
        noChannelText = view.findViewById(R.id.live_classic_no_channel);

        dateView = view.findViewById(R.id.live_date);
        clockView = view.findViewById(R.id.live_clock);
        channelNameText = view.findViewById(R.id.live_classic_channel_name);
        channelNumberText = view.findViewById(R.id.live_full_channel_no);
        channelLogo = view.findViewById(R.id.live_full_channel_logo);

        epgDetailsLayout = view.findViewById(R.id.ll_epg_details);
        currentEpgTimeText = view.findViewById(R.id.live_classic_current_epg_time);
        currentEpgNameText = view.findViewById(R.id.live_classic_current_epg_name);
        currentEpgDescriptionText = view.findViewById(R.id.live_classic_current_epg_description);
        epgProgressBar = view.findViewById(R.id.live_classic_epg_progress);
        playerView = view.findViewById(R.id.player_view);
        nextEpgTimeText = view.findViewById(R.id.live_classic_next_epg_time);
        nextEpgNameText = view.findViewById(R.id.live_classic_next_epg_name);
        secNextEpgTimeText = view.findViewById(R.id.live_classic_sec_next_epg_time);
        secNextEpgNameText = view.findViewById(R.id.live_classic_sec_next_epg_name);
        noEpgText = view.findViewById(R.id.live_classic_no_epg);
        openChannelListButton = view.findViewById(R.id.open_channel_list);

        channelByNumberLayout = view.findViewById(R.id.rl_channel_by_number);
        channelByNumberText = view.findViewById(R.id.tv_channel_by_number);
        channelByNumberView = view.findViewById(R.id.view_channel_by_number);
        channelNotFoundText = view.findViewById(R.id.text_channel_by_number_not_found);

        catchUpLayout = view.findViewById(R.id.ll_catch_up);
        catchUpTopLayout = view.findViewById(R.id.rl_catch_up_channel_top);
        catchUpChannelNameText = view.findViewById(R.id.text_catch_up_channel_name);
        catchUpGrid = view.findViewById(R.id.recycler_catch_up_channels);
        catchUpProgressBar = view.findViewById(R.id.catch_up_channel_progressBar);
        catchUpNoChannelText = view.findViewById(R.id.live_catch_up_no_channel);

        subtitleButton = view.findViewById(R.id.btn_subtitle);

        leftCategoryIcon.setOnClickListener(this);
        rightCategoryIcon.setOnClickListener(this);
        playerView.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        openChannelListButton.setOnClickListener(this);
    }

    /**
     * A null category leaves the panel untouched. Otherwise it sets the header text and starts an
     * asynchronous load of that category's channels.
     */
    private void setCurrentCategory(String categoryName) {
        AppUtils.log("key123_currentlyPlayingModel", String.valueOf(categoryName));

        if (categoryName != null) {
            categoryNameText.setText(categoryName);
            loadChannelsForCategory(categoryName);
        }
    }

    /**
     * Shows the progress bar, fills channelList off the UI thread, then binds it. The activity's
     * category cache is checked first, and the database is used only on a miss. If the activity
     * has no current channel yet, the first channel is made current and played. This means the
     * first load auto-plays item 0, while later category changes keep the playing channel.
     */
    private void loadChannelsForCategory(String categoryName) {
        @SuppressLint("StaticFieldLeak")
        BackgroundTask<Void, Void> task = new BackgroundTask<Void, Void>() {

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                channelProgressBar.setVisibility(View.VISIBLE);
                noChannelText.setVisibility(View.GONE);
            }

            @Override
            public Void doInBackground(Void... voids) {
                // With no connection, nothing is loaded and channelList keeps its previous
                // contents. The post-execute step then binds whatever was already there.
                if (connectionInfo != null) {
                    if (liveTVActivity.categoryChannelMap != null && liveTVActivity.categoryChannelMap.containsKey(categoryName)) {
                        channelList = liveTVActivity.categoryChannelMap.get(categoryName);
                    } else {
                        // On a cache miss a new list is filled. isXstreamMode picks
                        // which table is read, and both queries filter by connection uid and
                        // category name.
                        channelList = new ArrayList<>();
                        if (AppUtils.isXstreamMode()) {
                            if (channelList != null && !channelList.isEmpty())
                                channelList.clear();

                            channelList.addAll(AppDatabase.getInstance(liveTVActivity).getXstreamChannels(connectionInfo.getUid(), categoryName));
                        } else {
                            if (channelList != null && !channelList.isEmpty())
                                channelList.clear();

                            channelList.addAll(AppDatabase.getInstance(liveTVActivity).getM3uChannels(connectionInfo.getUid(), categoryName));
                        }
                    }
                }

                return null;
            }

            @Override
            public void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                channelProgressBar.setVisibility(View.GONE);
                if (channelList != null && channelList.size() > 0) {
                    if (liveTVActivity.currentlyPlayingModel == null) {
                        liveTVActivity.currentlyPlayingModel = channelList.get(0);
                        // List entries may be LiveChannelWithEpgModel wrappers. These are
                        // unwrapped with getLiveTVModel before playback, and the same unwrap
                        // pattern recurs throughout this class.
                        liveTVActivity.playChannel(LiveTVActivity.isChannelWithEpg(liveTVActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTVActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTVActivity.currentlyPlayingModel);
                    }
                }

                bindChannelList(channelList);
            }
        };

        task.execute();
    }

    /**
     * Builds a fresh ChannelAdapter each call and selects the playing channel's row. It wires row
     * selection to refresh the info area and restart the auto-hide timer. An empty or null list
     * hides the grid and focuses the no-channel text instead. handleLeftKey and handleRightKey
     * recognise that text's id, so the user can still step to another category.
     */
    private void bindChannelList(List<BaseModel> channelList) {
        // A one-element array so the anonymous listener can replace the remembered row. It holds
        // the last selected row view so that row can be deselected before the new one is marked.
        View[] views = {null};
        if (channelList != null && channelList.size() > 0) {
            channelGrid.setVisibility(View.VISIBLE);
            noChannelText.setVisibility(View.GONE);
            categoryNameText.setText(liveTVActivity.currentCategoryName);

            // onChannelPlay passes the player chosen on the row into playChannel's mode argument. playChannel
            // plays internally only when that string equals AppConstants.DEFAULT_PLAYER, and
            // otherwise hands it to the external player launcher. onChannelClick always passes
            // DEFAULT_PLAYER.
            ChannelAdapter adapter = new ChannelAdapter(liveTVActivity, channelList, liveTVActivity.currentlyPlayingModel,true, new ChannelAdapter.ChannelAdapterListener() {
                @Override
                public void onChannelPlay(RecyclerView.ViewHolder holder, LiveChannelModel liveTvChannelModel, int position, String player, boolean chosen) {
                    channelIndex = position;
                    playChannel(channelList, liveTvChannelModel, position, player);
                }

                @Override
                public void onChannelClick(RecyclerView.ViewHolder holder, LiveChannelModel liveTvChannelModel, int position) {
                    // The tapped row becomes the one the info bar and the arrows start from.
                    channelIndex = position;
                    playChannel(channelList, liveTvChannelModel, position, AppConstants.DEFAULT_PLAYER);
                }

                @Override
                public void onItemFocused(int i) {
                }

                @Override
                public void onItemFocusLost(int i) {
                }

            }, connectionInfo);
            // On TV devices the custom grid is set to one column with looping off. Otherwise it gets
            // a one-column GridLayoutManager.
            if (CommonUtils.isTvDevice(liveTVActivity)) {
                channelGrid.setNumColumns(1);
                channelGrid.setLoop(false);
            } else {
                channelGrid.setLayoutManager(new GridLayoutManager(liveTVActivity, 1));
            }
            channelGrid.setPreserveFocusAfterLayout(true);
            channelGrid.setAdapter(adapter);

            // getCurrentChannelIndex returns -1 when the playing channel is not in this list, for example
            // after stepping to another category. In that case the selection is not changed and
            // channelIndex goes to the top of this list, not to a row of the last one.
            int index = liveTVActivity.getCurrentChannelIndex(channelList);
            if (index != -1) {
                channelGrid.setSelectedPosition(index);
                channelIndex = index;
            } else {
                channelIndex = 0;
            }

            channelGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    super.onChildViewHolderSelected(parent, child, position, subposition);
                    try {
                        if (views[0] != null) {
                            views[0].setSelected(false);
                        }
                        ChannelAdapter.ChannelViewHolder holder = (ChannelAdapter.ChannelViewHolder) child;
                        views[0] = holder.itemView;
                        views[0].setSelected(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (position >= 0)
                            bindChannelInfo(channelList.get(position));
                        scheduleAutoHide();
                    }
                }
            });
            channelGrid.requestFocus();
            // Fills the info area from the playing channel, not from the highlighted row.
            bindChannelInfo(liveTVActivity.currentlyPlayingModel);
        } else {
            channelGrid.setVisibility(View.GONE);
            noChannelText.setVisibility(View.VISIBLE);
            noChannelText.requestFocus();
        }
    }

    /**
     * Fills name, number and logo, then hides the guide area and reschedules refreshEpgInfo.
     * Removing the pending runnable first means a burst of up or down presses triggers only one
     * guide lookup. That lookup is for the last channel, because refreshEpgInfo reads currentModel
     * when it runs. The number is cast to int, so any fraction is dropped.
     */
    private void bindChannelInfo(BaseModel baseChannelModel) {
        if (baseChannelModel != null) {
            LiveChannelModel model;
            if (LiveTVActivity.isChannelWithEpg(baseChannelModel))
                model = ((LiveChannelWithEpgModel) baseChannelModel).getLiveTVModel();
            else
                model = (LiveChannelModel) baseChannelModel;

            channelNameText.setText(model.getName());
            channelNameText.setSelected(true);
            channelNumberText.setText(String.valueOf((int) model.getNum()));
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.ic_smart_tv_svg);
            options.error(R.drawable.ic_smart_tv_svg);
            // Glide shows the TV drawable while loading and also when the icon URL fails or is
            // missing.
            Glide.with(liveTVActivity).load(model.getStream_icon()).apply(options).into(channelLogo);
            currentModel = baseChannelModel;
            ///Start epg binding
            epgDetailsLayout.setVisibility(View.INVISIBLE);
            noEpgText.setVisibility(View.INVISIBLE);
            mainHandler.removeCallbacks(epgRefreshRunnable);
            // 01 is an octal literal equal to 1, so the delay is 300 ms.
            mainHandler.postDelayed(epgRefreshRunnable, 01 * 300);
        }
    }

    /**
     * Bound to the main looper so the guide refresh always starts on the UI thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint("StaticFieldLeak")
    public Runnable epgRefreshRunnable = this::refreshEpgInfo;

    /**
     * Captures currentModel into the task when the task is created, so a channel change during the
     * load does not switch which model is read. An entry that already carries guide data uses its
     * own list. A plain channel has its list read from the database by its guide channel id.
     */
    private void refreshEpgInfo() {
        if (currentModel != null) {
            //bind epg
            @SuppressLint("StaticFieldLeak") BackgroundTask<Void, Void> task = new BackgroundTask<Void, Void>() {
                public LiveChannelWithEpgModel channelWithEpg = null;
                final BaseModel channelModel = currentModel;

                @Override
                public Void doInBackground(Void... voids) {
                    if (LiveTVActivity.isChannelWithEpg(channelModel)) {
                        channelWithEpg = (LiveChannelWithEpgModel) channelModel;
                    } else {
                        LiveChannelModel liveTVModel = (LiveChannelModel) channelModel;
                        Log.e(TAG, "setLiveTVInfoBar: liveTVModel" + liveTVModel.toString());
                        channelWithEpg = new LiveChannelWithEpgModel();
                        channelWithEpg.setEpg_list(AppDatabase.getInstance(liveTVActivity).getEpgList(liveTVModel.getEpg_channel_id()));
                    }

                    return null;
                }

                @Override
                public void onPostExecute(Void unused) {
                    super.onPostExecute(unused);


                    if (channelWithEpg.getEpg_list() != null && channelWithEpg.getEpg_list().size() > 0) {
                        noEpgText.setVisibility(View.GONE);
                        epgDetailsLayout.setVisibility(View.VISIBLE);

                        // Sorts ascending by start time, so the first entries that have not yet
                        // ended come out in order as current, next and after-next.
                        Collections.sort(channelWithEpg.getEpg_list(), (o1, o2) -> (int) (o1.getStart_time() - o2.getStart_time()));
                        // Rows the loop does not reach are cleared first, so no earlier channel's
                        // programme stays on screen.
                        nextEpgNameText.setText("");
                        nextEpgTimeText.setText("");
                        secNextEpgNameText.setText("");
                        secNextEpgTimeText.setText("");

                        boolean hasEpg = false;
                        // k counts how many slots have been filled. Example at 10:30 with entries
                        // 9-10, 10-11, 11-12, 12-13 and 13-14: 9-10 has ended and is skipped.
                        // 10-11 becomes current, 11-12 next and 12-13 second next. 13-14 reaches
                        // the final branch and the loop stops.
                        for (int i = 0, k = 0; i < channelWithEpg.getEpg_list().size(); i++) {
                            EPGModel epgModel = channelWithEpg.getEpg_list().get(i);
                            if (epgModel.getEnd_time() > System.currentTimeMillis()) {
                                if (k == 0) {
                                    k++;
                                    hasEpg = true;

                                    currentEpgNameText.setText(epgModel.getProgramme_title());
                                    currentEpgDescriptionText.setText(epgModel.getProgramme_desc());
                                    currentEpgTimeText.setText(dateFormat.format(epgModel.getStart_time()) + " - " + dateFormat.format(epgModel.getEnd_time()));

                                    // The bar's maximum is the programme length and its progress
                                    // is the elapsed time, both in milliseconds. Example: start
                                    // 10:00, end 11:00, now 10:15 gives max 3,600,000 and progress
                                    // 900,000, which is a quarter filled.
                                    long start = epgModel.getStart_time();
                                    long end = epgModel.getEnd_time();
                                    long duration = end - start;
                                    long current = System.currentTimeMillis() - start;

                                    epgProgressBar.setMax((int) duration);
                                    epgProgressBar.setProgress((int) current);
                                } else if (k == 1) {
                                    k++;
                                    hasEpg = true;

                                    nextEpgNameText.setText(epgModel.getProgramme_title());
                                    nextEpgTimeText.setText(dateFormat.format(epgModel.getStart_time()) + " - " + dateFormat.format(epgModel.getEnd_time()));
                                } else if (k == 2) {
                                    k++;
                                    hasEpg = true;

                                    secNextEpgNameText.setText(epgModel.getProgramme_title());
                                    secNextEpgTimeText.setText(dateFormat.format(epgModel.getStart_time()) + " - " + dateFormat.format(epgModel.getEnd_time()));
                                } else {
                                    hasEpg = true;
                                    break;
                                }
                            }
                        }
                        // hasEpg stays false only when every entry has already ended. All slots
                        // are then blanked and the no-guide text is shown.
                        if (!hasEpg) {
                            currentEpgNameText.setText("");
                            currentEpgDescriptionText.setText("");
                            currentEpgTimeText.setText("");
                            nextEpgNameText.setText("");
                            nextEpgTimeText.setText("");
                            secNextEpgNameText.setText("");
                            secNextEpgTimeText.setText("");
                            noEpgText.setVisibility(View.VISIBLE);
                            epgDetailsLayout.setVisibility(View.GONE);
                        }
                    } else {
                        noEpgText.setVisibility(View.VISIBLE);
                        epgDetailsLayout.setVisibility(View.GONE);
                    }
                }
            };

            task.execute();
        }
    }

    /**
     * Records the channel in recent plays first. In internal mode the list entry at index, wrapper
     * included, becomes the activity's current channel, its category becomes current, and the
     * activity plays it. In any other mode a stream URL is built and passed to the external player
     * launcher together with the mode string. A stream id that already contains "http" is used as
     * the URL. Otherwise CommonUtils builds a live "ts" URL from the connection.
     */
    private void playChannel(List<BaseModel> channels, LiveChannelModel channelModel, int index, String player) {
        if (channelModel != null) {
            saveChannelHistory(channelModel);
            if (player.equals(AppConstants.DEFAULT_PLAYER)) {
                liveTVActivity.currentlyPlayingModel = channels.get(index);
                liveTVActivity.currentCategoryName = channelModel.getCategory_name();
                liveTVActivity.playChannel(LiveTVActivity.isChannelWithEpg(liveTVActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTVActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTVActivity.currentlyPlayingModel);
            } else {
                String streamUrl = "";
                if (channelModel.getStream_id().contains("http")) {
                    streamUrl = channelModel.getStream_id();
                }else{
                    streamUrl = CommonUtils.buildStreamUrl(liveTVActivity, connectionInfo, "live", channelModel.getStream_id(), "ts");
                }
                if (streamUrl != null) {
                    CommonUtils.openExternalPlayer(liveTVActivity, player, streamUrl);
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void saveChannelHistory(LiveChannelModel channelModel) {
        BackgroundTask<Void, Void> task = new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                AppDatabase.getInstance(liveTVActivity).addRecentChannel(channelModel.getConnection_id(), channelModel.getStream_id());
                return null;
            }

            @Override
            public void onPostExecute(Void unused) {
                super.onPostExecute(unused);
            }
        };

        task.execute();
    }

    /**
     * Besides hiding the info bar, it resets channelIndex to the playing channel. The next up or
     * down press then starts browsing from what is playing, not from the last browsed entry.
     */
    private void hideInfoLayout() {
        infoLayout.setVisibility(View.GONE);
        currentFocusView = null;//cleared reference
        if (channelList != null) {
            int index = liveTVActivity.getCurrentChannelIndex(channelList);
            if (index != -1) {
                channelIndex = index;
            }
        }
    }

    /**
     * Also cancels any pending auto-hide, since the overlay it was meant for is already closed.
     */
    private void hideChannelLayout() {
        currentFocusView = null;//cleared reference
        channelLayout.setVisibility(View.GONE);
        autoHideHandler.removeCallbacks(hideRunnable);
    }

    /**
     * Cancels before posting, so each interaction restarts the full 15 seconds instead of stacking
     * several hides.
     */
    private void scheduleAutoHide() {
        int delay = 15000;
        autoHideHandler.removeCallbacks(hideRunnable);
        autoHideHandler.postDelayed(hideRunnable, delay);
    }

    /**
     * Hides whichever overlay currentFocusView points to when the runnable fires, not the one that
     * was open when it was scheduled.
     */
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentFocusView != null) {
                currentFocusView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Closes one overlay per press, in this order: channel list, catch-up, info bar, number entry.
     * It returns true when something was closed. It returns false when nothing is showing, so the
     * activity can handle back itself. The timer is cancelled first in every case.
     */
    public boolean handleBackPressed() {
        autoHideHandler.removeCallbacks(hideRunnable);
        if (channelLayout.getVisibility() == View.VISIBLE) {
            channelLayout.setVisibility(View.GONE);
            return true;
        } else if (catchUpLayout.getVisibility() == View.VISIBLE) {
            catchUpLayout.setVisibility(View.GONE);
            return true;
        } else if (infoLayout.getVisibility() == View.VISIBLE) {
            hideInfoLayout();
            return true;
        } else if (channelByNumberLayout.getVisibility() == View.VISIBLE) {
            channelByNumberLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Acts only on ACTION_DOWN. Keys that are not listed, and key-up events, return false so the
     * activity keeps its default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        AppUtils.log("channel_by_num", String.valueOf(keyCode));

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    isHandled = handleCenterClick();
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    isHandled = selectPreviousChannel();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    isHandled = selectNextChannel();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    isHandled = handleLeftKey();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    isHandled = handleRightKey();
                    break;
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
                    isHandled = handleNumberKey(keyCode);
                    break;
            }
        }

        return isHandled;
    }

    /**
     * The first digit, when the entry box is hidden or the buffer is empty, closes the other
     * overlays and opens the box. It also schedules one lookup 3 seconds later, and digits typed
     * within that window only append. Example: pressing 1, 2 and 5 within 3 seconds displays
     * "125", and the lookup searches for channel 125. The method always returns true, so digit
     * keys are always consumed.
     */
    private boolean handleNumberKey(int keyCode) {
        int number = -1;
        AppUtils.log("channel_no123_isEmpty", String.valueOf(TextUtils.isEmpty(channelNumberInput)));

        if (channelByNumberLayout.getVisibility() == View.GONE || TextUtils.isEmpty(channelNumberInput)) {
            hideInfoLayout();
            hideChannelLayout();
            catchUpLayout.setVisibility(View.GONE);
            channelByNumberLayout.setVisibility(View.VISIBLE);
            channelByNumberView.setVisibility(View.GONE);
            channelNotFoundText.setVisibility(View.GONE);

            // look up the typed channel number once input has settled
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.log("channel_no123_mHandler", String.valueOf(hideHandler));
                    loadChannelByNumber(Long.parseLong(channelByNumberText.getText().toString()));
                    channelNumberInput = "";
                }
            }, 3000);//3sec delay
        }

        // Maps each key code to its digit. number stays -1 only for an unmapped code, in which
        // case nothing is appended.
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

        if (number != -1) {
            channelNumberInput += String.valueOf(number);
            AppUtils.log("channel_no123_number_text_1111", String.valueOf(channelNumberInput));
            channelByNumberText.setText(channelNumberInput);
        }

        return true;
    }

    @SuppressLint("StaticFieldLeak")
    private void loadChannelByNumber(long number) {
        BackgroundTask<Void, Void> task = new BackgroundTask<Void, Void>() {
            public LiveChannelWithEpgModel channelWithEpg;

            @Override
            public Void doInBackground(Void... voids) {
                channelWithEpg = AppDatabase.getInstance(liveTVActivity).getChannelByNumber(connectionInfo.getUid(), number);
                return null;
            }

            @Override
            public void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                AppUtils.log("channel_no123_", String.valueOf(channelWithEpg));
                if (channelWithEpg != null) {
                    channelByNumberLayout.setVisibility(View.GONE);
                    liveTVActivity.currentlyPlayingModel = channelWithEpg;
                    liveTVActivity.playChannel(channelWithEpg.getLiveTVModel());

                    bindChannelInfo(channelWithEpg);
                    infoLayout.setVisibility(View.VISIBLE);
                    currentFocusView = infoLayout;
                    scheduleAutoHide();

                    liveTVActivity.currentCategoryName = channelWithEpg.getLiveTVModel().getCategory_name();
                    loadChannelsForCategory(liveTVActivity.currentCategoryName);
                } else {
                    channelByNumberView.setVisibility(View.VISIBLE);
                    channelNotFoundText.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.log("channel_no123_", String.valueOf(channelWithEpg));
                            channelByNumberLayout.setVisibility(View.GONE);
                        }
                    }, 2000);
                }
            }
        };

        task.execute();
    }

    /**
     * With no panel open, it rebuilds and opens the channel list and starts the hide timer. With
     * the info bar open and the browsed channelIndex differing from the playing channel, it plays
     * the browsed channel internally. In all other cases it returns false, so the press goes on to
     * normal handling, such as the focused list row.
     */
    private boolean handleCenterClick() {
        AppUtils.log("center123_", "onCenterClick");
        AppUtils.log("center123_ll_channel", String.valueOf(channelLayout.getVisibility()));
        AppUtils.log("center123_rl_info", String.valueOf(infoLayout.getVisibility()));

        if (channelLayout.getVisibility() == View.GONE && infoLayout.getVisibility() == View.GONE && catchUpLayout.getVisibility() == View.GONE) {
            AppUtils.log("center123_", "iffff");
            if (channelList != null) {
                bindChannelList(channelList);
            }
            channelLayout.setVisibility(View.VISIBLE);
            currentFocusView = channelLayout;//asking view to cleared from reference
            scheduleAutoHide();
            return true;
        } else {
            if (infoLayout.getVisibility() == View.VISIBLE) {
                AppUtils.log("center123_", "elseeeiffff");
                if (channelList != null && !channelList.isEmpty() && liveTVActivity.getCurrentChannelIndex(channelList) != channelIndex) {
                    playChannel(channelList, LiveTVActivity.isChannelWithEpg(channelList.get(channelIndex)) ? ((LiveChannelWithEpgModel) channelList.get(channelIndex)).getLiveTVModel() : (LiveChannelModel) channelList.get(channelIndex), channelIndex, AppConstants.DEFAULT_PLAYER);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Works only while the channel list and catch-up panel are closed, so the grid keeps its own
     * up and down navigation. The first press opens the info bar on channelIndex. Later presses
     * browse upward with wrap-around, for example in a list of 5 at index 0 the next entry is
     * index 4. Browsing does not play anything.
     */
    private boolean selectPreviousChannel() {
        if (channelLayout.getVisibility() == View.GONE && catchUpLayout.getVisibility() == View.GONE) {
            if (infoLayout.getVisibility() == View.GONE) {
                infoLayout.setVisibility(View.VISIBLE);
                currentFocusView = infoLayout;//asking view to cleared from reference
                scheduleAutoHide();
                if (channelList != null && !channelList.isEmpty()) {
                    bindChannelInfo(channelList.get(channelIndex));
                }
            } else if (infoLayout.getVisibility() == View.VISIBLE) {
                if (channelList != null && !channelList.isEmpty()) {
                    if (channelIndex == 0) {
                        bindChannelInfo(channelList.get(channelList.size() - 1));
                        channelIndex = channelList.size() - 1;
                    } else {
                        channelIndex--;
                        bindChannelInfo(channelList.get(channelIndex));
                    }
                }
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Mirror of selectPreviousChannel. The first press opens the info bar, and later presses move
     * down, wrapping from the last index to 0. For example, size 5 at index 4 goes to 0.
     */
    private boolean selectNextChannel() {
        if (channelLayout.getVisibility() == View.GONE && catchUpLayout.getVisibility() == View.GONE) {
            if (infoLayout.getVisibility() == View.GONE) {
                infoLayout.setVisibility(View.VISIBLE);
                currentFocusView = infoLayout;//asking view to cleared from reference
                scheduleAutoHide();
                if (channelList != null && !channelList.isEmpty())
                    bindChannelInfo(channelList.get(channelIndex));
            } else if (infoLayout.getVisibility() == View.VISIBLE) {
                if (channelList == null || channelList.isEmpty())
                    return false;

                if (channelIndex == channelList.size() - 1) {
                    bindChannelInfo(channelList.get(0));
                    channelIndex = 0;
                } else {
                    channelIndex++;
                    bindChannelInfo(channelList.get(channelIndex));
                }
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Switches category only when focus is on a channel row or the no-channel text. Otherwise it
     * returns false, so the key moves focus normally.
     */
    private boolean handleRightKey() {
        if (liveTVActivity.getCurrentFocus() != null && (liveTVActivity.getCurrentFocus().getId() == R.id.ll_live_channel_item || liveTVActivity.getCurrentFocus().getId() == R.id.live_classic_no_channel)) {
            switchToNextCategory();
            return true;
        }

        return false;
    }

    private boolean handleLeftKey() {
        if (liveTVActivity.getCurrentFocus() != null && (liveTVActivity.getCurrentFocus().getId() == R.id.ll_live_channel_item || liveTVActivity.getCurrentFocus().getId() == R.id.live_classic_no_channel)) {
            switchToPreviousCategory();
            return true;
        }

        return false;
    }

    /**
     * Takes the entry after the activity's current index in categoryList, wrapping from the
     * last to 0. An index of -1 does nothing. That entry's category becomes current before any
     * checks run. Archive entries, and entries whose category name lacks "24" when
     * SHOW_24_ONLY is set, cause a recursive call after currentCategoryName has been
     * updated. Parental-controlled entries go through the access dialog, and all others are loaded
     * directly. A round that skips every entry ends on the one it started from, loading nothing.
     */
    private void switchToNextCategory() {
        if (liveTVActivity.categoryList != null && liveTVActivity.getCurrentCategoryIndex() != -1) {
            LiveChannelModel nextCategory;
            int index = liveTVActivity.getCurrentCategoryIndex();
            if (index == liveTVActivity.categoryList.size() - 1) {
                nextCategory = liveTVActivity.categoryList.get(0);
            } else {
                nextCategory = liveTVActivity.categoryList.get(index + 1);
            }
            liveTVActivity.currentCategoryName = nextCategory.getCategory_name();

            if (nextCategory.isArchive()) {
                if (++skippedCategories < liveTVActivity.categoryList.size()) {
                    switchToNextCategory();
                }
            } else if (!nextCategory.getCategory_name().contains("24") && AppConstants.SHOW_24_ONLY) {
                if (++skippedCategories < liveTVActivity.categoryList.size()) {
                    switchToNextCategory();
                }
            } else {
                if (nextCategory.isParental_control()) {
                    handleParentalDirection("right", nextCategory);
                } else {
                    setCurrentCategory(nextCategory.getCategory_name());
                }
            }
            skippedCategories = 0;
        }
    }

    /**
     * Takes the entry before the activity's current index in categoryList, wrapping from
     * index 0 to the last entry. An index of -1 does nothing. That entry's category becomes the
     * activity's current category.
     */
    private void switchToPreviousCategory() {
        AppUtils.log("groupList123_", String.valueOf(liveTVActivity.categoryList));
        if (liveTVActivity.categoryList != null && liveTVActivity.getCurrentCategoryIndex() != -1) {
            LiveChannelModel previousCategory;
            int index = liveTVActivity.getCurrentCategoryIndex();

            if (index == 0) {
                previousCategory = liveTVActivity.categoryList.get(liveTVActivity.categoryList.size() - 1);
            } else {
                previousCategory = liveTVActivity.categoryList.get(index - 1);
            }

            liveTVActivity.currentCategoryName = previousCategory.getCategory_name();

            if (previousCategory.isArchive()) {
                if (++skippedCategories < liveTVActivity.categoryList.size()) {
                    switchToPreviousCategory();
                }
            } else if (!previousCategory.getCategory_name().contains("24") && AppConstants.SHOW_24_ONLY) {
                if (++skippedCategories < liveTVActivity.categoryList.size()) {
                    switchToPreviousCategory();
                }
            } else {
                if (previousCategory.isParental_control()) {
                    handleParentalDirection("left", previousCategory);
                } else {
                    setCurrentCategory(previousCategory.getCategory_name());
                }
            }
            skippedCategories = 0;
        }
    }

    /**
     * For a parental-controlled entry, it shows the settings dialog. Granting access loads the
     * entry's category. Cancelling re-runs the left or right key handler named by the direction
     * string, which steps again from the category already set. Without parental control, it
     * re-runs that handler directly.
     */
    private void handleParentalDirection(String direction, LiveChannelModel liveTvChannelModel) {
        if (liveTvChannelModel != null && liveTvChannelModel.isParental_control()) {
            DialogHelper.showParentalControlDialog(liveTVActivity, new DialogListeners.ConfirmListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    setCurrentCategory(liveTvChannelModel.getCategory_name());
                }

                @Override
                public void onCancel(Dialog dialog) {
                    if (direction.equals("left")) {
                        handleLeftKey();
                    } else if (direction.equals("right")) {
                        handleRightKey();
                    }
                }
            });
        } else {
            if (direction.equals("left")) {
                handleLeftKey();
            } else if (direction.equals("right")) {
                handleRightKey();
            }
        }
    }

    /**
     * Drives one catch-up request: onStart, then onResponse, then onSuccess, with onError on
     * failure. getRequestBody supplies the form fields for the first request. The shows field carries
     * the parsed list from onResponse to onSuccess.
     */
    public HttpCallback catchUpCallback = new HttpCallback() {
        private ArrayList<CatchupShowModel> shows;

        @Override
        public void onStart() {
            catchUpProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(String message, int errorCode) {
            catchUpProgressBar.setVisibility(View.GONE);
            // For error code 5 only, and only when no retry is in flight and apiUrl is set, it
            // resends the same four fields as query parameters appended to apiUrl. This callback
            // handles the result again. If that retry fails the same way, the flag is still true,
            // so control falls through to the no-shows text.
            if (errorCode == 5) {
                // retry once with the parameters appended to the URL
                if (!catchUpRequestInFlight && apiUrl != null && !apiUrl.equalsIgnoreCase("")) {
                    catchUpRequestInFlight = true;
                    HashMap<String, String> map = new LinkedHashMap<>();
                    map.put("username", FetchDataActivity.getUsername(false, liveTVActivity.connectionInfoModel));
                    map.put("password", FetchDataActivity.getPassword(false, liveTVActivity.connectionInfoModel));
                    map.put("action", "get_simple_data_table");
                    map.put("stream_id", LiveTVActivity.isChannelWithEpg(liveTVActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTVActivity.currentlyPlayingModel).getLiveTVModel().getStream_id() : ((LiveChannelModel) liveTVActivity.currentlyPlayingModel).getStream_id());
                    new HttpRequestTask(liveTVActivity, HttpRequestTask.REQUEST_GET, AppUtils.buildUrl(apiUrl, map), null, catchUpCallback).execute();
                    return;
                }
            }

            // On a final failure it shows the no-shows text and lets the auto-hide timer close the
            // catch-up panel. The chain has ended, so the next request may retry once again.
            catchUpRequestInFlight = false;
            catchUpNoChannelText.setVisibility(View.VISIBLE);
            currentFocusView = catchUpLayout;
            scheduleAutoHide();
        }

        @Override
        public RequestBody getRequestBody() {
            // A multipart form with the connection credentials, the action name and the current
            // channel's stream id, unwrapped from an EPG wrapper when needed.
            return new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("username", FetchDataActivity.getUsername(false, liveTVActivity.connectionInfoModel))
                    .addFormDataPart("password", FetchDataActivity.getPassword(false, liveTVActivity.connectionInfoModel))
                    .addFormDataPart("action", "get_simple_data_table")
                    .addFormDataPart("stream_id", LiveTVActivity.isChannelWithEpg(liveTVActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTVActivity.currentlyPlayingModel).getLiveTVModel().getStream_id() : ((LiveChannelModel) liveTVActivity.currentlyPlayingModel).getStream_id())
                    .build();
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public void onResponse(String response) {
            shows = new ArrayList<>();
            try {
                catchUpRequestInFlight = false;
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("epg_listings")) {
                    JSONArray epg_listings = jsonObject.getJSONArray("epg_listings");
                    for (int i = 0; i < epg_listings.length(); i++) {
                        JSONObject obj = epg_listings.getJSONObject(i);
                        if (obj.has("has_archive") && obj.get("has_archive") instanceof Integer && obj.getInt("has_archive") == 1) {
                            CatchupShowModel showModel = new CatchupShowModel();
                            showModel.setStream_id(LiveTVActivity.isChannelWithEpg(liveTVActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTVActivity.currentlyPlayingModel).getLiveTVModel().getStream_id() : ((LiveChannelModel) liveTVActivity.currentlyPlayingModel).getStream_id());
                            if (obj.has("id")) {
                                showModel.setId(obj.getString("id"));
                            }
                            if (obj.has("epg_id")) {
                                showModel.setEpg_id(obj.getString("epg_id"));
                            }
                            if (obj.has("title")) {
                                String base64String = obj.getString("title");
                                // The title arrives Base64-encoded and is decoded to UTF-8 text.
                                byte[] decodedBytes = android.util.Base64.decode(base64String, android.util.Base64.DEFAULT);
                                showModel.setProgramTitle(new String(decodedBytes, StandardCharsets.UTF_8));
                            }
                            if (obj.has("lang")) {
                                showModel.setLang(obj.getString("lang"));
                            }
                            if (obj.has("description")) {
                                String base64String = obj.getString("description");
                                byte[] decodedBytes = android.util.Base64.decode(base64String, android.util.Base64.DEFAULT);
                                showModel.setDescription(new String(decodedBytes, StandardCharsets.UTF_8));
                            }
                            if (obj.has("channel_id")) {
                                showModel.setChannel_id(obj.getString("channel_id"));
                            }
                            if (obj.has("now_playing")) {
                                showModel.setNow_playing(obj.getInt("now_playing"));
                            }
                            if (obj.has("has_archive")) {
                                showModel.setHas_archive(obj.getInt("has_archive"));
                            }
                            if (obj.has("end")) {
                                showModel.setEnd(obj.getString("end"));
                            }
                            if (obj.has("start")) {
                                showModel.setStart(obj.getString("start"));
                            }
                            if (obj.has("stop_timestamp")) {
                                showModel.setStop_timestamp(obj.getString("stop_timestamp"));
                            }
                            if (obj.has("start_timestamp")) {
                                String start_timestamp = obj.getString("start_timestamp");
                                showModel.setStart_timestamp(start_timestamp);
                                // start_timestamp is in seconds, so it is multiplied by 1000 to
                                // get milliseconds, for example 1,700,000,000 becomes
                                // 1,700,000,000,000. A show is kept only when AppUtils.formatDate
                                // gives the same string for its start and for the current time.
                                // Listings without start_timestamp are never added.
                                String date_string = AppUtils.formatDate(Long.parseLong(start_timestamp) * 1000L);
                                AppUtils.log("catch121_date_string", String.valueOf(date_string));
                                String today_date_string = AppUtils.formatDate(System.currentTimeMillis());
                                if (date_string != null && date_string.equals(today_date_string)) {
                                    shows.add(showModel);
                                }
                            }
                        }
                    }
                    Collections.reverse(shows);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSuccess() {
            catchUpProgressBar.setVisibility(View.GONE);
            catchUpNoChannelText.setVisibility(View.GONE);

            bindCatchUpShows(shows);
        }

        @Override
        public void onStream(InputStream inputStream) {
        }
    };

    /**
     * With shows, it builds a CatchUpAdapter whose row click plays the show at that position, and
     * selects the first row. With none, it hides the grid and shows and focuses "No Shows Found.",
     * so the panel still holds focus.
     */
    private void bindCatchUpShows(ArrayList<CatchupShowModel> shows) {
        if (shows != null && shows.size() > 0) {
            catchUpGrid.setVisibility(View.VISIBLE);
            catchUpNoChannelText.setVisibility(View.GONE);

            CatchUpAdapter catchUpAdapter = new CatchUpAdapter(liveTVActivity, shows, true, new CatchUpAdapter.CatchUpListener() {
                @Override
                public void onItemClick(CatchUpAdapter.CatchUpViewHolder holder, int position) {
                    playCatchupShow(shows.get(position));
                }

                @Override
                public void onItemSelected(CatchUpAdapter.CatchUpViewHolder holder, int position) {

                }
            });

            catchUpGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    super.onChildViewHolderSelected(parent, child, position, subposition);
                }
            });

            // TV devices use the custom grid with one column. Other devices get a vertical
            // LinearLayoutManager.
            if (CommonUtils.isTvDevice(liveTVActivity)) {
                catchUpGrid.setNumColumns(1);

            } else {
                catchUpGrid.setLayoutManager(new LinearLayoutManager(liveTVActivity));
            }
            catchUpGrid.setAdapter(catchUpAdapter);
            catchUpGrid.setSelectedPosition(0);
        } else {
            catchUpGrid.setVisibility(View.GONE);
            catchUpNoChannelText.setVisibility(View.VISIBLE);
            catchUpNoChannelText.setText("No Shows Found.");
            catchUpNoChannelText.requestFocus();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_left_category:
                switchToPreviousCategory();
                break;
            case R.id.iv_right_category:
                switchToNextCategory();
                break;
            case R.id.player_view:
                if (channelLayout.getVisibility() == View.GONE && infoLayout.getVisibility() == View.GONE) {
                    infoLayout.setVisibility(View.VISIBLE);
                    currentFocusView = infoLayout;//asking view to cleared from reference
                    scheduleAutoHide();
                    if (channelList != null && !channelList.isEmpty()) {
                        bindChannelInfo(channelList.get(channelIndex));
                    }
                    return;
                } else {
                    return;
                }
            case R.id.btn_subtitle:
                liveTVActivity.showSubtitleOptions();
                return;
            case R.id.open_channel_list:
                infoLayout.setVisibility(View.GONE);
                if (channelList != null) {
                    bindChannelList(channelList);
                }
                channelLayout.setVisibility(View.VISIBLE);
                currentFocusView = channelLayout;//asking view to cleared from reference
                break;
            default:
                return;
        }
        scheduleAutoHide();
    }

    /**
     * Clears openCatchUpOnStart first so setupInitialState cannot start it twice. It needs a current
     * channel. It opens the catch-up panel over the other overlays and shows the channel name. The
     * request goes to the domain's player_api.php, unless the connection has server info, in which
     * case FetchDataActivity supplies the URL. The URL is saved in apiUrl so onError can retry
     * against it.
     */
    public void startCatchUp() {
        LiveTVActivity.openCatchUpOnStart = false;
        if (liveTVActivity.currentlyPlayingModel != null) {
            catchUpLayout.setVisibility(View.VISIBLE);
            channelLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);

            catchUpChannelNameText.setText((LiveTVActivity.isChannelWithEpg(liveTVActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTVActivity.currentlyPlayingModel).getLiveTVModel().getName() : ((LiveChannelModel) liveTVActivity.currentlyPlayingModel).getName()));
            String url = liveTVActivity.connectionInfoModel.getDomain_url() + "/" + "player_api.php";
            if (FetchDataActivity.isCodeLogin(liveTVActivity.connectionInfoModel))
                url = FetchDataActivity.getApiUrl(false, liveTVActivity.connectionInfoModel);

            AppUtils.log("catch121_url", String.valueOf(url));
            apiUrl = url;
            new HttpRequestTask(liveTVActivity, HttpRequestTask.REQUEST_POST, url, null, catchUpCallback).execute();
        }
    }

    /**
     * Duration is in minutes: (stop − start) / 60 on second timestamps, so 3600 seconds gives 60.
     * The start text is reformatted from "yyyy-MM-dd HH:mm:ss" to "yyyy-MM-dd:HH-mm". The
     * timeshift URL uses the server-info live TV base with FetchDataActivity credentials when
     * present, or else the connection's domain and its own credentials. The player opens only if
     * the URL contains "http". It is sent the player model, the "catchup" source, the connection
     * as JSON and the stream id.
     */
    private void playCatchupShow(CatchupShowModel showModel) {
        if (showModel != null) {
            long start_timestamp_int = Long.parseLong(showModel.getStart_timestamp());
            long end_timestamp_int = Long.parseLong(showModel.getStop_timestamp());
            if (start_timestamp_int != -1L && end_timestamp_int != -1L) {
                long duration = (end_timestamp_int - start_timestamp_int) / 60;
                String startTime = AppUtils.convertDateFormat(showModel.getStart(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd:HH-mm");
                AppUtils.log("catchplay12_duration", String.valueOf(duration));
                AppUtils.log("catchplay12_startTime", String.valueOf(startTime));
                if (liveTVActivity.connectionInfoModel != null) {
                    String url = "";
                    if (FetchDataActivity.isCodeLogin(liveTVActivity.connectionInfoModel)) {
                        Gson gson = new Gson();
                        ModelServerinfo modelServerinfo = gson.fromJson(liveTVActivity.connectionInfoModel.getCodelogindata(), ModelServerinfo.class);
                        url = modelServerinfo.getServerInfo().getLivetv().getUrl() + "/streaming/timeshift.php?username=" + FetchDataActivity.getUsername(false, liveTVActivity.connectionInfoModel) + "&password=" + FetchDataActivity.getPassword(false, liveTVActivity.connectionInfoModel) + "&stream=" + showModel.getStream_id() + "&start=" + startTime + "&duration=" + duration;
                    } else {
                        url = liveTVActivity.connectionInfoModel.getDomain_url() + "/streaming/timeshift.php?username=" + liveTVActivity.connectionInfoModel.getUsername() + "&password=" + liveTVActivity.connectionInfoModel.getPassword() + "&stream=" + showModel.getStream_id() + "&start=" + startTime + "&duration=" + duration;
                    }
                    if (url.contains("http") || url.contains("https")) {
                        PlayerModel playerModel = new PlayerModel();
                        playerModel.setMedia_name(showModel.getProgramTitle());
                        playerModel.setMedia_url(url);
                        playerModel.setWhat(MyApplication.getInstance().getPrefManager().getDefaultPlayer());
                        Intent intent = new Intent(liveTVActivity, VideoPlayerActivity.class);
                        intent.putExtra("player_model", playerModel);
                        intent.putExtra("whatfrom", "catchup");
                        Bundle bundle = new Bundle();
                        bundle.putString("connectionInfoModel1", new Gson().toJson(liveTVActivity.connectionInfoModel));
                        intent.putExtra("bundledata", bundle);
                        intent.putExtra("Stream_ids", showModel.getStream_id());
                        liveTVActivity.startActivity(intent);
                    }
                }
            }
        }
    }
}
