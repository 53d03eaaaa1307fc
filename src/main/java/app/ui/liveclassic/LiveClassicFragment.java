/*
 * Drives a channel browser for a LiveTVActivity247 host: it loads the host's current category from
 * the host's channelListMap or from AppDatabase, sorts it by the saved order, lists it in a one-column
 * grid and shows the selected channel's name with its current, next and second-next EPG entries.
 * Arrow buttons and D-pad left/right step through the host's groupList with wrap-around and
 * parental checks. Taps start channels in the host, switch its player mode or hand a URL to
 * another player. A Cast path resolves the URL before queueing it remotely. State such as
 * currentChannel and currentCategory lives on the host, which onCreate caches.
 */
package app.ui.liveclassic;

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
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.LiveTVActivity247;
import com.purple.iptv.player.activities.SettingListActivity;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.EPGModel;
import com.purple.iptv.player.models.LiveChannel247WithEpgModel;
import com.purple.iptv.player.models.LiveChannelModel247;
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
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.common.CommonUtils;
import app.common.DialogHelper;
import app.common.DialogListeners;
import app.database.AppDatabase;
import app.util.AppConstants;
import app.utils.AppFlags;
import app.utils.SpeedListener;
import app.utils.SpeedMonitor;
import app.util.AppUtils;
import app.vod.adapter.ChannelAdapter;
import lib.report.ReportIssueHelper;
import app.network.task.BackgroundTask;

/**
 * Classic-style browser for 24/7 live channels with EPG info, search, sorting and cast support.
 */
public class LiveClassicFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "LiveClassicFragment";
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String PARAM1_KEY = "param1";
    private static final String PARAM2_KEY = "param2";

    private String argument1;
    private String argument2;

    /**
     * Host cast from getActivity() in onCreate; every later access, including the getActivity(LiveClassicFragment)
     * overload, returns this field, so it is null until onCreate has run.
     */
    private LiveTVActivity247 liveTvActivity;
    /**
     * Copied from the host in onCreate; loadChannelsForCategory loads nothing while it is null, and the
     * popup menu captures a local copy of it when the menu is built.
     */
    public ConnectionInfoModel connectionInfo;
    private RemoteConfigModel remoteConfig;
    /**
     * Formatter for EPG start and end times; onCreate sets its time zone from the preference, so times
     * follow the user's chosen zone rather than the device default.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Created and started in loadInitialChannels; onResume and onPause attach and detach speedListener on it,
     * and onDestroy stops it.
     */
    private SpeedMonitor speedMonitor;

    private RelativeLayout channelPanel;
    private LinearLayout liveLayout;
    private RelativeLayout channelTopBar;
    private TextView categoryNameText;
    private ImageView leftCategoryArrow;
    private ImageView rightCategoryArrow;
    private ImageView aspectButton;
    private LiveVerticalGridView channelGrid;
    private ProgressBar channelProgress;
    private TextView noChannelText;
    private WDate dateView;
    private WDigitalClock clockView;

    private TextView channelNameText;
    private LinearLayout epgDetailsLayout;
    private TextView currentEpgTime;
    private TextView currentEpgName;
    private TextView currentEpgDescription;
    private ProgressBar epgProgress;
    private TextView nextEpgTime;
    private TextView nextEpgName;
    private TextView secondNextEpgTime;
    private TextView secondNextEpgName;
    private TextView noEpgText;

    private FrameLayout castFrame;
    private ImageView castOnButton;
    private ImageView castOffButton;
    public MediaRouteButton mediaRouteButton;

    private ImageView searchButton;
    private ImageView menuButton;
    private RelativeLayout searchHeader;
    private ImageView searchBackButton;
    private SearchEditTextView searchEditText;
    private ImageView searchCancelButton;

    /**
     * Rebuilt on every displayChannels call; sortChannels only notifies the current instance, so
     * it stays null until the first non-empty list is shown.
     */
    private ChannelAdapter channelAdapter;
    /**
     * Full list of the current category. Search filtering never changes it, so clearing the search
     * redisplays it unchanged; loading either points it at a list from the host's channelListMap or
     * at a new list filled from the database.
     */
    public List<BaseModel> channelList = new ArrayList<>();
    /**
     * Adapter position of the last grid selection, written by the grid's selection listener;
     * handleKeyEvent only moves focus up to the search controls when it is 0.
     */
    public int selectedPosition;
    /**
     * Groups the current arrow move has skipped, so a list where every group is skipped ends the
     * move after one round instead of recursing for ever.
     */
    private int skippedGroups = 0;
    public HashMap<String, String> requestHeaders;

    private View playerView;

    private TextView speedText;
    private TextView p2pIndicatorText;
    public ProgressDialog progressDialog;
    /**
     * Only the most recent menu; showPopupMenu dismisses it before replacing it, and every menu
     * entry dismisses it through getPopupWindow before acting.
     */
    private PopupWindow popupWindow;
    /**
     * Receives rates from speedMonitor and shows them only while the speed-and-date preference is
     * on; the update is posted with runOnUiThread because TextView changes must happen on the UI
     * thread.
     */
    private SpeedListener speedListener = new SpeedListener() {
        @Override
        public void onSpeedUpdate(final double downloadRate, final double uploadRate) {
            getActivity(LiveClassicFragment.this).runOnUiThread(new Runnable() {
                public void run() {
                    String dSpeed = AppUtils.formatSpeed(downloadRate, false);
                    String uSpeed = AppUtils.formatSpeed(uploadRate, false);
                    if (MyApplication.getInstance().getPrefManager().isShowDateAndSpeed()) {
                        getSpeedText(LiveClassicFragment.this).setText(AppUtils.formatSpeedText(dSpeed, uSpeed));
                    }
                }
            });
        }
    };
    /**
     * Main-thread handler used to debounce the EPG refresh; showChannelInfo removes and reposts
     * refreshEpgRunnable on it.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Model whose EPG updateEpgInfo loads; set by showChannelInfo, so it follows the grid
     * selection and not only the channel that is playing.
     */
    private BaseModel pendingModel = null;
    /**
     * Static, so its value is shared by every instance; onCreate sets it from
     * FetchDataActivity.isConnectionSupported for the current connection.
     */
    public static boolean fromMain = false;
    // ******************** p2p *************//
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs 15 seconds after setP2pIndicator(true) and swaps the indicator bar from bg_p2p to
     * bg_p2p_alpha; setP2pIndicator cancels any pending run first, so each enable restarts the
     * 15-second wait.
     */
    public Runnable p2pBlinkRunnable = new Runnable() {
        @Override
        public void run() {
            p2pView.setBackground(ContextCompat.getDrawable(getActivity(LiveClassicFragment.this), R.drawable.bg_p2p_alpha));
        }
    };
    private View p2pView;
    // ******************** cast *************//
    private CastContext castContext;
    /**
     * Session held by this fragment: read from the shared CastContext in bindViews and replaced by
     * the session listener when a session starts or resumes; playOnCast and loadRemoteMedia return
     * early while it is null.
     */
    private CastSession castSession;
    /**
     * Built only on non-TV devices in bindViews; onResume registers it only when both it and castContext
     * exist.
     */
    private SessionManagerListener<CastSession> sessionListener;
    /**
     * Static flag set after a successful queueLoad in playOnCast and cleared when a session ends
     * or fails to start or resume; while true, taps on the player view are ignored.
     */
    public static boolean castConnected = false;
    /**
     * Last item built by playOnCast; loadRemoteMedia reuses it when a session starts or resumes
     * and does nothing while it is null.
     */
    public MediaInfo mediaInfo;
    /**
     * Written on the background thread of playOnCast and read in its onPostExecute: the stream URL
     * with its .ts ending rewritten to .m3u8 and redirects resolved.
     */
    public String castUrl = "";

    /**
     * Packs both strings into a Bundle under PARAM1_KEY and PARAM2_KEY and passes it to setArguments; onCreate
     * reads the same keys back through getArguments() into argument1 and argument2.
     */
    public static LiveClassicFragment newInstance(String param1, String param2) {
        LiveClassicFragment fragment = new LiveClassicFragment();
        Bundle args = new Bundle();
        args.putString(PARAM1_KEY, param1);
        args.putString(PARAM2_KEY, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true when a key-down is consumed. Left and right act only while focus is on a
     * channel row or on the no-channel text, which displayChannels focuses for an empty list, and
     * step to the previous or next category. Up on row 0 jumps to the search field if the search
     * header is open, else to the search button. Every other key, and every key-up, returns false
     * so the caller can handle it.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        AppUtils.log("keycode12as3_", String.valueOf(keyCode));
        AppUtils.log("keycode12as3_getCurrentFocus", String.valueOf(getActivity(LiveClassicFragment.this).getCurrentFocus()));

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // left & right feature
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (getActivity(LiveClassicFragment.this).getCurrentFocus() != null && (getActivity(LiveClassicFragment.this).getCurrentFocus().getId() == R.id.ll_live_channel_item || getActivity(LiveClassicFragment.this).getCurrentFocus().getId() == R.id.live_classic_no_channel)) {
                        showPreviousCategory();
                        return true;
                    } else if (getActivity(LiveClassicFragment.this).getCurrentFocus() != null && (getActivity(LiveClassicFragment.this).getCurrentFocus().getId() == R.id.ll_live_channel_item ||
                            getActivity(LiveClassicFragment.this).getCurrentFocus().getId() == R.id.live_classic_no_channel)) {
                        showNextCategory();
                        return true;
                    } else {
                        return false;
                    }

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (getActivity(LiveClassicFragment.this).getCurrentFocus() != null && (getActivity(LiveClassicFragment.this).getCurrentFocus().getId() == R.id.ll_live_channel_item || getActivity(LiveClassicFragment.this).getCurrentFocus().getId() == R.id.live_classic_no_channel)) {
                        showNextCategory();
                        return true;

                    } else {
                        return false;
                    }
                case KeyEvent.KEYCODE_DPAD_UP:
                    // selectedPosition comes from the grid's selection listener, so 0 means the
                    // top row of whatever list is shown, filtered or not.
                    if (getActivity(LiveClassicFragment.this).getCurrentFocus() != null && selectedPosition == 0) {
                        if (getActivity(LiveClassicFragment.this).getCurrentFocus().getId() == R.id.ll_live_channel_item || getActivity(LiveClassicFragment.this).getCurrentFocus().getId() == R.id.live_classic_no_channel) {
                            if (searchHeader.getVisibility() == View.VISIBLE) {
                                searchEditText.requestFocus();
                            } else {
                                searchButton.requestFocus();
                            }
                            return true;
                        }
                    }
                    break;
            }
        }

        return false;
    }

    /**
     * Casts the host's currentChannel using a URL derived from url. Returns at once when there is
     * no session or when both isConnected() and isConnecting() are false on it. The rewrite and redirect lookup run in
     * the background because resolveRedirect does network I/O; building the media item and loading
     * it happen on the UI thread in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    public void playOnCast(String url) {
        if (castSession == null || (castSession != null && !castSession.isConnected() && !castSession.isConnecting())) {
            Log.e(TAG, "playoncast: cast not connected");
            return;
        }
        Log.e(TAG, "playoncast: 1");
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                castUrl = url.replaceAll("\\.ts$", ".m3u8");
                Log.e(TAG, "playoncast: 2 beforeurl" + "");
                try {
                    // Only a malformed URL is caught here; resolveRedirect itself returns its
                    // input on any failure, so castUrl then keeps the rewritten value.
                    castUrl = resolveRedirect(new URL(castUrl)).toString();
                    Log.e(TAG, "playoncast onCreate: after url" + castUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                Log.e(TAG, "playoncast: 3");
                LiveChannelModel247 mChannel;
                // currentChannel may be a LiveChannel247WithEpgModel wrapper or a bare
                // LiveChannelModel247; the same unwrap pattern recurs throughout this class.
                if (LiveTVActivity247.isChannelWithEpg(getActivity(LiveClassicFragment.this).currentChannel)) {
                    mChannel = ((LiveChannel247WithEpgModel) getActivity(LiveClassicFragment.this).currentChannel).getLiveTVModel();
                } else {
                    mChannel = (LiveChannelModel247) getActivity(LiveClassicFragment.this).currentChannel;
                }
                // The MIME type is HLS to match the .m3u8 rewrite above, and the stream icon is
                // passed for both image slots.
                mediaInfo = AppUtils.buildMediaInfo(mChannel.getName(),
                        mChannel.getCategory_name(), "",
                        333, castUrl, "application/x-mpegurl",
                        mChannel.getStream_icon(), mChannel.getStream_icon(), null);
                if (mediaInfo != null) {
                    // Continues only when isConnected() is true on the session this fragment stored.
                    if (getCastSession(LiveClassicFragment.this) != null && getCastSession(LiveClassicFragment.this).isConnected()) {
                        Log.e(TAG, "playoncast: 4");
                        if (getCastSession(LiveClassicFragment.this) != null && !getCastSession(LiveClassicFragment.this).isConnected()) {
                            getCastSession(LiveClassicFragment.this).isConnecting();
                        }
                        // A single autoplaying queue item built from mediaInfo.
                        MediaQueueItem mediaItem = new MediaQueueItem.Builder(mediaInfo)
                                .setAutoplay(true)
                                .setPreloadTime(20.0)
                                .build();


                        // The session used for loading is read again from the shared CastContext
                        // rather than taken from the castSession field.
                        CastContext mCastContext = CastContext.getSharedInstance(getActivity(LiveClassicFragment.this));
                        CastSession mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
                        MediaQueueItem[] playerItems = {mediaItem};

                        if (mCastSession != null && mCastSession.isConnected()) {
                            RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();

                            // Loads the one-item array starting at index 0; only after this call
                            // is castConnected set and the host told through onCastStarted.
                            remoteMediaClient.queueLoad(playerItems, 0, 0, null);
                            castConnected = true;
                            getActivity(LiveClassicFragment.this).onCastStarted();
                        } else {
                            Log.e(TAG, "playoncast: 5");
                            Log.w(TAG, "showQueuePopup(): not connected to a cast device");
                        }
                    } else {
                        Log.e(TAG, "playoncast: 6");
                    }
                } else {
                    Log.e(TAG, "playoncast onPostExecute: meadiainfo is null");
                }

            }
        }.execute();
    }

    public void clearCastState() {
    }

    public static URL resolveRedirect(URL url) {
        try {
    	HttpURLConnection ucon = (HttpURLConnection) url.openConnection();//open a connection to that source
    	// Sends a fixed desktop-browser User-Agent and an Accept-Language header with every hop.
    	ucon.setRequestProperty("User-Agent",
    			"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Safari/537.36");
    	ucon.setInstanceFollowRedirects(false);
    	ucon.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
    	ucon.connect();
    	int status = ucon.getResponseCode();

    	boolean redirect = (status == HttpURLConnection.HTTP_SEE_OTHER || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP);
    	if (redirect) {
    	    // get redirect url from "location" header field
    		String newSource = ucon.getHeaderField("Location");
    		ucon.disconnect();
    		if(newSource.startsWith("/"))
    			newSource = url.getProtocol() + "://" + url.getAuthority() + newSource;

        	  return resolveRedirect(new URL(newSource));
        } else {
            ucon.disconnect();
            return url;
        }
    } catch (Exception e) {
       e.printStackTrace();
    	System.out.println(e.getMessage());
    }
    return url;


    }

    private void onCastButtonPressed() {
    }

    /**
     * Reads what the rest of the class relies on: the host cast from getActivity(), its connection, the
     * remote config and the EPG time format set to the preferred zone. argument1 and argument2
     * stay null when getArguments() returns null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liveTvActivity = (LiveTVActivity247) getActivity();
        connectionInfo = liveTvActivity.connectionInfoModel;
        fromMain = FetchDataActivity.isConnectionSupported(connectionInfo);
        remoteConfig = MyApplication.getInstance().getPrefManager().getRemoteConfig();
        timeFormat = CommonUtils.getTimeFormat(liveTvActivity);
        timeFormat.setTimeZone(TimeZone.getTimeZone(MyApplication.getInstance().getPrefManager().getTimeZoneId()));

        if (getArguments() != null) {
            argument1 = getArguments().getString(PARAM1_KEY);
            argument2 = getArguments().getString(PARAM2_KEY);
        }
    }

    /**
     * bindViews must run first, because loadInitialChannels immediately toggles the progress bar
     * and no-channel views it looks up; loadInitialChannels also creates the speed monitor that onDestroy
     * later stops.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live_classic, container, false);

        bindViews(rootView);
        loadInitialChannels();

        return rootView;
    }

    /**
     * Stops the monitor started in loadInitialChannels.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        speedMonitor.stop();
    }

    /**
     * Detaches the Cast session listener and speedListener, the counterparts of the adds in
     * onResume; the null checks cover a call before onCreateView has created them.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (castContext != null && sessionListener != null) {
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        }
        if (speedMonitor != null) {
            speedMonitor.removeListener(speedListener);
        }
    }

    /**
     * Request code 1 is the one requestStoragePermission uses. The category is shown whether
     * permission was granted or denied, so a refusal only reaches the log; an empty grantResults
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {

            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "onRequestPermissionsResult: permission not  done");
            } else {
                Log.e(TAG, "onRequestPermissionsResult: permission done");
            }
            showCategory(liveTvActivity.currentCategory);
        }
    }

    /**
     * Registers the Cast listener through castContext.getSessionManager() and the speed listener; each is skipped
     * when its object was never created, as on TV devices, after a failed Cast setup, or before
     * onCreateView.
     */
    @Override
    public void onResume() {
        if (castContext != null && sessionListener != null) {
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
        }
        super.onResume();

        if (speedMonitor != null) {
            speedMonitor.addListener(speedListener);
        }
    }

    /**
     * Below API 23 permissionCheck stays 0, which equals PERMISSION_GRANTED, so older devices go
     * straight to showing the category; on newer ones a missing permission triggers a request
     * answered in onRequestPermissionsResult with code 1.
     */
    public void requestStoragePermission() {
        int permissionCheck = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            permissionCheck = ContextCompat.checkSelfPermission(liveTvActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        else
            showCategory(liveTvActivity.currentCategory);
    }

    /**
     * Shows or hides both the label and the bar. Enabling also resets the bar to bg_p2p and
     * restarts the 15-second timer that swaps it to the faded background; disabling only hides the
     * views.
     */
    public void setP2pIndicator(boolean isEnable) {
        Log.e(TAG, "enabledisablep2pindicator: '" + isEnable);
        p2pIndicatorText.setVisibility(isEnable ? View.VISIBLE : View.INVISIBLE);
        p2pView.setVisibility(isEnable ? View.VISIBLE : View.INVISIBLE);
        if (isEnable) {
            p2pView.setBackground(ContextCompat.getDrawable(liveTvActivity, R.drawable.bg_p2p));
            uiHandler.removeCallbacks(p2pBlinkRunnable);
            uiHandler.postDelayed(p2pBlinkRunnable, 15000);
        }
    }

    /**
     * One listener for every button bound in bindViews, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cast_off:
                // Subscribed users go straight on; others see the rewarded-ad dialog only when an
                // ad exists, is ready and the in-app subscription flag is on, and otherwise also
                // go straight on.
                if (liveTvActivity.appConfig.isIs_subscribed()) {
                    onCastButtonPressed();
                } else {
                    if (liveTvActivity.rewardedAd != null && liveTvActivity.appConfig.getSub_in_app_status() && CommonUtils.isAdLoaded(liveTvActivity.rewardedAd)) {
                        CommonUtils.showRewardedUnlockDialog(LiveClassicFragment.this.liveTvActivity,
                                LiveClassicFragment.this.liveTvActivity.getString(R.string.str_rewarded_unlock_cast_header),
                                LiveClassicFragment.this.liveTvActivity.getString(R.string.str_rewarded_unlock_cast_text), LiveClassicFragment.this.liveTvActivity.rewardedAd);
                    } else {
                        onCastButtonPressed();
                    }
                }
                break;
            case R.id.btn_cast_on:
                onCastButtonPressed();
                break;
            case R.id.iv_left_category:
                showPreviousCategory();
                break;

            case R.id.iv_right_category:
                showNextCategory();
                break;

            case R.id.live_search:
                // INVISIBLE keeps the top bar's layout space while the search header is shown.
                channelTopBar.setVisibility(View.INVISIBLE);
                searchHeader.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                break;

            case R.id.live_menu:
                showPopupMenu(v, new DialogListeners.PopupItemListener() {
                    @Override
                    public void onPopupItemSelected(Dialog dialog, int choice) {
                        // The sort dialog's choice goes straight to sortChannels, which also saves
                        // it as the order applied to later loads.
                        sortChannels(choice);
                    }
                }, liveTvActivity.mediaType);
                break;

            case R.id.iv_search_back:
                // Clearing the text and redisplaying channelList restores the unfiltered list
                // before the header closes.
                searchEditText.setText("");
                displayChannels(channelList);
                channelTopBar.setVisibility(View.VISIBLE);
                searchHeader.setVisibility(View.GONE);
                break;

            case R.id.btn_search_cancel:
                // Cancel restores the full list but keeps the search header open.
                searchEditText.setText("");
                displayChannels(channelList);
                break;

            case R.id.player_view:
                // While casting, taps on the local player area do nothing.
                if (castConnected) {
                    return;
                }
                if (liveTvActivity.currentChannel != null) {
                    LiveChannelModel247 liveTVModel = LiveTVActivity247.isChannelWithEpg(liveTvActivity.currentChannel) ? ((LiveChannel247WithEpgModel) liveTvActivity.currentChannel).getLiveTVModel() : (LiveChannelModel247) liveTvActivity.currentChannel;
                    if (liveTVModel != null) {
                        // Replays the current channel as if its row were tapped; because it
                        // matches currentChannel, handleChannelClick takes its same-channel branch
                        // and, with no active external player, switches the host's player mode
                        // when the preferred player is DEFAULT_PLAYER or SECOND_PLAYER, otherwise
                        // plays it with the preferred player.
                        handleChannelClick(channelList, liveTVModel, liveTvActivity.getCurrentChannelIndex(channelList), AppConstants.DEFAULT_PLAYER);
                    }
                }
                break;
        }
    }

    /**
     * Returns true only when it closed an open search header and restored the full list; otherwise
     * false, so the caller handles back itself.
     */
    public boolean handleBackPressed() {
        if (searchHeader != null && searchHeader.getVisibility() == View.VISIBLE) {
            searchHeader.setVisibility(View.GONE);
            channelTopBar.setVisibility(View.VISIBLE);
            searchEditText.setText("");
            displayChannels(channelList);
            return true;
        }
        return false;
    }

    /**
     * Called from onCreateView and, through refreshChannels, after the archive toggle in the menu;
     * each call reloads the host's current category and replaces the SpeedMonitor with a new one
     * that speedListener follows.
     */
    private void loadInitialChannels() {
        showCategory(liveTvActivity.currentCategory);

        if (speedMonitor != null) {
            speedMonitor.stop();
        }
        speedMonitor = new SpeedMonitor(SpeedMonitor.SpeedMode.ALL);
        speedMonitor.addListener(speedListener);
        speedMonitor.start();
    }

    /**
     * Looks up every view, routes clicks to onClick, and sets up Cast, search and
     * preference-driven visibility. Every other method that touches a view field needs this to
     * have run, since those fields are null until here.
     */
    private void bindViews(View rootView) {
        Log.e(TAG, "bindViews: ");
        channelPanel = rootView.findViewById(R.id.ll_channel);
        liveLayout = rootView.findViewById(R.id.ll_live);
        channelTopBar = rootView.findViewById(R.id.rl_channel_top);
        categoryNameText = rootView.findViewById(R.id.text_channel_category_name);
        leftCategoryArrow = rootView.findViewById(R.id.iv_left_category);
        rightCategoryArrow = rootView.findViewById(R.id.iv_right_category);
        aspectButton = rootView.findViewById(R.id.mAspect);
        channelGrid = rootView.findViewById(R.id.recycler_channels);
        channelProgress = rootView.findViewById(R.id.channel_progressBar);
        noChannelText = rootView.findViewById(R.id.live_classic_no_channel);
        dateView = rootView.findViewById(R.id.live_date);
        clockView = rootView.findViewById(R.id.live_clock);
        channelNameText = rootView.findViewById(R.id.live_classic_channel_name);
        p2pIndicatorText = rootView.findViewById(R.id.p2pindicator);
        p2pView = rootView.findViewById(R.id.view_p2p);
        epgDetailsLayout = rootView.findViewById(R.id.ll_epg_details);
        currentEpgTime = rootView.findViewById(R.id.live_classic_current_epg_time);
        currentEpgName = rootView.findViewById(R.id.live_classic_current_epg_name);
        currentEpgDescription = rootView.findViewById(R.id.live_classic_current_epg_description);
        epgProgress = rootView.findViewById(R.id.live_classic_epg_progress);
        playerView = rootView.findViewById(R.id.player_view);
        speedText = rootView.findViewById(R.id.text_downloadspeed);
        nextEpgTime = rootView.findViewById(R.id.live_classic_next_epg_time);
        nextEpgName = rootView.findViewById(R.id.live_classic_next_epg_name);
        secondNextEpgTime = rootView.findViewById(R.id.live_classic_sec_next_epg_time);
        secondNextEpgName = rootView.findViewById(R.id.live_classic_sec_next_epg_name);
        noEpgText = rootView.findViewById(R.id.live_classic_no_epg);

        castFrame = rootView.findViewById(R.id.frame_cast);
        castOnButton = rootView.findViewById(R.id.btn_cast_on);
        castOffButton = rootView.findViewById(R.id.btn_cast_off);
        searchButton = rootView.findViewById(R.id.live_search);
        menuButton = rootView.findViewById(R.id.live_menu);
        searchHeader = rootView.findViewById(R.id.rl_search_header);
        searchBackButton = rootView.findViewById(R.id.iv_search_back);
        searchEditText = rootView.findViewById(R.id.et_search);
        searchCancelButton = rootView.findViewById(R.id.btn_search_cancel);

        leftCategoryArrow.setOnClickListener(this);
        rightCategoryArrow.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        castOnButton.setOnClickListener(this);
        castOffButton.setOnClickListener(this);
        searchBackButton.setOnClickListener(this);
        searchCancelButton.setOnClickListener(this);
        playerView.setOnClickListener(this);

        //setup cast
        mediaRouteButton = rootView.findViewById(R.id.mediaRouteButton);
        // Cast is offered only on non-TV devices; if building the listener or reading the shared
        // CastContext throws, the route button is hidden and castContext may stay null, which
        // makes onResume skip registration.
        CastButtonFactory.setUpMediaRouteButton(liveTvActivity, mediaRouteButton);
        if (!CommonUtils.isTvDevice(liveTvActivity)) {
            mediaRouteButton.setVisibility(View.VISIBLE);
            try {
                createSessionListener();
                castContext = CastContext.getSharedInstance(liveTvActivity);
                castSession = castContext.getSessionManager().getCurrentCastSession();
            } catch (Exception ex) {
                ex.printStackTrace();
                mediaRouteButton.setVisibility(View.GONE);
            }
        } else {
            mediaRouteButton.setVisibility(View.GONE);
        }

        //search change listener
        searchEditText.setSearchListener(query -> onSearchTextChanged(query));

        // The aspect button's visibility and click action are set once here, from the preference
        // as it is at bind time.
        setupAspectButton();

        // R.id.live_date is the same view held in dateView; it is shown only when the
        // speed-and-date preference is on, the same preference that gates speed updates.
        boolean showDate = MyApplication.getInstance().getPrefManager().isShowDateAndSpeed();
        View dateLayout = rootView.findViewById(R.id.live_date);

        if (showDate) {
            dateLayout.setVisibility(View.VISIBLE);
        } else {
            dateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds, but does not register, the Cast session listener; onResume registers it. Started and
     * resumed sessions are stored and the last mediaInfo is loaded with autoplay. Ended,
     * start-failed and resume-failed sessions clear castConnected and tell the host. Ending,
     * resuming, starting and suspended events are ignored, so a suspension leaves castConnected as
     * it was.
     */
    private void createSessionListener() {
        sessionListener = new SessionManagerListener<CastSession>() {
            private void onSessionActive(CastSession session) {
                setCastSession(LiveClassicFragment.this, session);
                Log.e(TAG, "onApplicationConnected: called");
                // Position 0 with autoplay; loadRemoteMedia does nothing if playOnCast has not
                // built a mediaInfo yet.
                loadRemoteMediaOf(LiveClassicFragment.this, 0, true);
            }

            private void onSessionGone() {
                Log.e(TAG, "onApplicationDisconnected: called");
                castConnected = false;
                getActivity(LiveClassicFragment.this).onCastDisconnected();
            }

            @Override
            public void onSessionEnded(CastSession session, int error) {
                onSessionGone();
            }

            @Override
            public void onSessionEnding(CastSession session) {
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onSessionGone();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onSessionActive(session);
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onSessionGone();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onSessionActive(session);
            }

            @Override
            public void onSessionStarting(CastSession session) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }
        };
    }

    /**
     * Steps to the previous entry of the host's groupList, wrapping from index 0 to the last
     * index (with 5 categories, 0 goes to 4). Archive entries, and entries whose name lacks "24"
     * while SHOW_24_ONLY is set, are skipped by calling this method again; a round that skips
     * every entry ends on the one it started from, opening nothing. Nothing happens
     * when groupList is null or the current category index is -1.
     */
    private void showPreviousCategory() {
        if (liveTvActivity.groupList != null && liveTvActivity.getCurrentCategoryIndex() != -1) {
            int currentIndex = liveTvActivity.getCurrentCategoryIndex();
            int targetIndex;
            if (currentIndex == 0) {
                targetIndex = liveTvActivity.groupList.size() - 1;
            } else {
                targetIndex = currentIndex - 1;
            }
            LiveChannelModel247 previousCategory = liveTvActivity.groupList.get(targetIndex);
            // currentCategory is updated before the skip check, so it already names the skipped
            // entry when the recursive call begins.
            liveTvActivity.currentCategory = previousCategory.getCategory_name();
            if (previousCategory.isArchive() || (!previousCategory.getCategory_name().contains("24") && AppConstants.SHOW_24_ONLY)) {
                if (++skippedGroups < liveTvActivity.groupList.size()) {
                    showPreviousCategory();
                }
            } else {
                // A parental-controlled category goes through the PIN dialog, which keeps moving
                // left if cancelled.
                if (previousCategory.isParental_control()) {
                    handleParentalControl("left", previousCategory);
                } else {
                    showCategory(previousCategory.getCategory_name());
                }
            }
            skippedGroups = 0;
        }
    }

    /**
     * Mirror of showPreviousCategory moving forward: the last index wraps to 0 (with 5
     * categories, 4 goes to 0), the same skip rule recurses, and a flagged category waits for the
     * parental dialog.
     */
    private void showNextCategory() {
        AppUtils.log("right123_", "onRightClick");
        AppUtils.log("right123_", String.valueOf(liveTvActivity.groupList));
        if (liveTvActivity.groupList == null || liveTvActivity.getCurrentCategoryIndex() == -1) {
            return;
        }

        int currentIndex = liveTvActivity.getCurrentCategoryIndex();
        int targetIndex;

        if (currentIndex == liveTvActivity.groupList.size() - 1) {
            targetIndex = 0;
        } else {
            targetIndex = currentIndex + 1;
        }

        LiveChannelModel247 nextCategory = liveTvActivity.groupList.get(targetIndex);
        liveTvActivity.currentCategory = nextCategory.getCategory_name();

        if (nextCategory.isArchive() || (!nextCategory.getCategory_name().contains("24") && AppConstants.SHOW_24_ONLY)) {
            if (++skippedGroups < liveTvActivity.groupList.size()) {
                showNextCategory();
            }
        } else {
            if (nextCategory.isParental_control()) {
                handleParentalControl("right", nextCategory);
            } else {
                showCategory(nextCategory.getCategory_name());
            }
        }
        skippedGroups = 0;
    }

    /**
     * Shows the parental dialog for a flagged category: confirming loads it, cancelling takes one
     * more step in direction, which may reach another flagged category and show the dialog again.
     * Only "left" and "right" move; any other string does nothing on cancel. A null or unflagged
     * channel skips the dialog and just takes the step.
     */
    private void handleParentalControl(String direction, LiveChannelModel247 channel) {
        if (channel != null && channel.isParental_control()) {
            DialogHelper.showParentalControlDialog(liveTvActivity, new DialogListeners.ConfirmListener() {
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
        } else {
            if (direction.equals("left")) {
                showPreviousCategory();
            } else if (direction.equals("right")) {
                showNextCategory();
            }
        }
    }

    /**
     * A null name is ignored, leaving the current list and header untouched; otherwise the header
     * text changes at once and the channels load in the background.
     */
    private void showCategory(String categoryName) {
        AppUtils.log("key123_currentlyPlayingModel", String.valueOf(categoryName));
        if (categoryName != null) {
            categoryNameText.setText(categoryName);
            loadChannelsForCategory(categoryName);
        }
    }

    /**
     * Fills channelList for category and then shows it. The background step either points
     * channelList at the host's cached list for that category or, if none is cached, queries
     * AppDatabase with one of eight methods picked by three switches: the show-archive preference,
     * the channel-filter preference and AppUtils.isEpgListEnabled(). With no connectionInfo nothing
     * loads and the previous channelList is shown again.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadChannelsForCategory(String category) {

        new BackgroundTask<Void, Void>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                channelProgress.setVisibility(View.VISIBLE);
                noChannelText.setVisibility(View.GONE);
            }

            @Override
            public Void doInBackground(Void... voids) {
                if (connectionInfo == null) {
                    return null;
                }

                // A cached list wins over the database, so the archive and filter preferences only
                // affect categories not in channelListMap.
                if (getActivity(LiveClassicFragment.this).channelListMap != null && getActivity(LiveClassicFragment.this).channelListMap.containsKey(category)) {
                    Log.e(TAG, "doInBackground: from map");
                    channelList = getActivity(LiveClassicFragment.this).channelListMap.get(category);
                } else {
                    Log.e(TAG, "doInBackground: from db");
                    // A new list, so the one the adapter (or the host's cache) holds is not emptied
                    // on this thread.
                    channelList = new ArrayList<>();
                    // Every branch clears channelList and then adds the query result, so the list
                    // ends up holding only this category.
                    if (!MyApplication.getInstance().getPrefManager().isArchiveMode()) {
                        if (!MyApplication.getInstance().getPrefManager().isChannelFilterEnabled()) {
                            if (AppUtils.isEpgListEnabled()) {
                                if (channelList != null && !channelList.isEmpty()) {
                                    channelList.clear();
                                }
                                if (channelList == null) {
                                    return null;
                                }
                                channelList.addAll(AppDatabase.getInstance(getActivity(LiveClassicFragment.this)).getEpgChannels(connectionInfo.getUid(), category));
                            } else {
                                if (channelList != null && !channelList.isEmpty()) {
                                    channelList.clear();
                                }
                                if (channelList == null) {
                                    return null;
                                }
                                channelList.addAll(AppDatabase.getInstance(getActivity(LiveClassicFragment.this)).getChannels(connectionInfo.getUid(), category));
                            }
                        } else {
                            if (AppUtils.isEpgListEnabled()) {
                                if (channelList != null && !channelList.isEmpty()) {
                                    channelList.clear();
                                }
                                if (channelList == null) {
                                    return null;
                                }
                                channelList.addAll(AppDatabase.getInstance(getActivity(LiveClassicFragment.this)).getFilteredEpgChannels(connectionInfo.getUid(), category, false));
                            } else {
                                if (channelList != null && !channelList.isEmpty()) {
                                    channelList.clear();
                                }
                                if (channelList == null) {
                                    return null;
                                }
                                channelList.addAll(AppDatabase.getInstance(getActivity(LiveClassicFragment.this)).getFilteredChannels(connectionInfo.getUid(), category, false));
                            }
                        }
                    } else {
                        if (!MyApplication.getInstance().getPrefManager().isChannelFilterEnabled()) {
                            if (AppUtils.isEpgListEnabled()) {
                                if (channelList != null && !channelList.isEmpty()) {
                                    channelList.clear();
                                }
                                if (channelList == null) {
                                    return null;
                                }
                                channelList.addAll(AppDatabase.getInstance(getActivity(LiveClassicFragment.this)).getArchiveEpgChannels(connectionInfo.getUid(), category));
                            } else {
                                if (channelList != null && !channelList.isEmpty()) {
                                    channelList.clear();
                                }
                                if (channelList == null) {
                                    return null;
                                }
                                channelList.addAll(AppDatabase.getInstance(getActivity(LiveClassicFragment.this)).getArchiveChannels(connectionInfo.getUid(), category));
                            }
                        } else {
                            if (AppUtils.isEpgListEnabled()) {
                                if (channelList != null && !channelList.isEmpty()) {
                                    channelList.clear();
                                }
                                if (channelList == null) {
                                    return null;
                                }
                                channelList.addAll(AppDatabase.getInstance(getActivity(LiveClassicFragment.this)).getFilteredArchiveEpgChannels(connectionInfo.getUid(), category, false));
                            } else {
                                if (channelList != null && !channelList.isEmpty()) {
                                    channelList.clear();
                                }
                                if (channelList == null) {
                                    return null;
                                }
                                channelList.addAll(AppDatabase.getInstance(getActivity(LiveClassicFragment.this)).getFilteredArchiveChannels(connectionInfo.getUid(), category, false));
                            }
                        }
                    }
                }
                return null;
            }

            // Applies the saved sort order before display so the grid never shows unsorted rows.
            // If the host has no current channel yet, the first sorted channel becomes current and
            // starts playing, which gives a first launch something to play. displayChannels runs
            // even for an empty list so the no-channel text appears.
            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                channelProgress.setVisibility(View.GONE);
                sortChannels(MyApplication.getInstance().getPrefManager().getChannelSortOrder());
                if (channelList != null && channelList.size() > 0) {
                    if (getActivity(LiveClassicFragment.this).currentChannel == null) {
                        getActivity(LiveClassicFragment.this).currentChannel = channelList.get(0);
                        getActivity(LiveClassicFragment.this).playLiveChannel(LiveTVActivity247.isChannelWithEpg(getActivity(LiveClassicFragment.this).currentChannel) ? ((LiveChannel247WithEpgModel) getActivity(LiveClassicFragment.this).currentChannel).getLiveTVModel() : (LiveChannelModel247) getActivity(LiveClassicFragment.this).currentChannel);
                    }
                }
                displayChannels(channelList);
            }
        }.execute();
    }

    /**
     * Shows channels, either channelList or a filtered copy, through a new ChannelAdapter. TV
     * devices get one column without looping; others get a one-span GridLayoutManager. The current
     * channel's index is preselected when found, and each selection change moves the highlight,
     * updates the info panel and records selectedPosition. A null or empty list hides the grid and
     * focuses the no-channel text so D-pad keys still reach handleKeyEvent.
     */
    private void displayChannels(List<BaseModel> channels) {
        // One-element array so the anonymous listener can replace the reference; it tracks the
        // highlighted row so only one row is marked selected at a time.
        final View[] lastSelected = {null};

        if (channels != null && channels.size() > 0) {
            channelGrid.setVisibility(View.VISIBLE);
            noChannelText.setVisibility(View.GONE);

            channelAdapter = new ChannelAdapter(liveTvActivity, channels, liveTvActivity.currentChannel, true, new ChannelAdapter.ChannelAdapterListener() {
                @Override
                public void onChannelClick(RecyclerView.ViewHolder holder, LiveChannelModel247 channel, int position) {
                    // A tap plays through handleChannelClick and then refreshes the info panel for
                    // the tapped row.
                    showChannelOf(LiveClassicFragment.this, channels, channel, position, AppConstants.DEFAULT_PLAYER);
                    showChannelInfoOf(LiveClassicFragment.this, channels.get(position));
                }

                @Override
                public void onChannelPlay(RecyclerView.ViewHolder holder, LiveChannelModel247 channel, int position, String userSelectedPlayer, boolean isExoPlayer) {
                    // A long press carries the chosen player and the isExoPlayer flag into
                    // handleChannelSelect, where the flag becomes isChecked.
                    handleChannelClickOf(LiveClassicFragment.this, channels, channel, position, userSelectedPlayer, isExoPlayer);
                }

                @Override
                public void onItemFocused(int position) {

                }
            }, connectionInfo);
            if (CommonUtils.isTvDevice(liveTvActivity)) {
                channelGrid.setNumColumns(1);
                channelGrid.setLoop(false);
            } else {
                channelGrid.setLayoutManager(new GridLayoutManager(liveTvActivity, 1));
            }
            channelGrid.setPreserveFocusAfterLayout(true);
            channelGrid.setAdapter(channelAdapter);

            // -1 means the current channel is not in this list, for example after filtering, and
            // the grid keeps its default position.
            int selectedIndex = liveTvActivity.getCurrentChannelIndex(channels);
            if (selectedIndex != -1) {
                channelGrid.setSelectedPosition(selectedIndex);
                channelGrid.scrollToPosition(selectedIndex);
            }
            channelGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subPosition) {
                    super.onChildViewHolderSelected(parent, child, position, subPosition);

                    // Errors while moving the highlight or reading the row are caught, so one bad
                    // position does not stop later selections from being handled.
                    try {
                        if (lastSelected[0] != null) {
                            lastSelected[0].setSelected(false);
                        }

                        lastSelected[0] = ((ChannelAdapter.ChannelViewHolder) child).itemView;
                        lastSelected[0].setSelected(true);

                        showChannelInfoOf(LiveClassicFragment.this, channels.get(position));
                        selectedPosition = position;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            channelGrid.requestFocus();

            // After any redisplay the info panel shows the host's current channel, even when that
            // channel is not in the list being shown.
            showChannelInfo(LiveTVActivity247.isChannelWithEpg(liveTvActivity.currentChannel) ? ((LiveChannel247WithEpgModel) liveTvActivity.currentChannel).getLiveTVModel() : (LiveChannelModel247) liveTvActivity.currentChannel);
        } else {
            channelGrid.setVisibility(View.GONE);
            noChannelText.setVisibility(View.VISIBLE);
            // Making the empty-state text focusable gives D-pad focus a target once the grid is
            // gone.
            noChannelText.setFocusable(true);
            noChannelText.requestFocus();
        }
    }

    /**
     * Sets the name at once, records baseModel for the EPG refresh, and hides both the EPG details
     * and the no-EPG text until that refresh decides which to show. The refresh runs 300 ms later
     * and any pending one is removed first, so scrolling quickly through rows triggers a single
     * EPG lookup for the row where scrolling stops. A null model skips the name but still clears
     * pendingModel.
     */
    private void showChannelInfo(BaseModel baseModel) {
        if (baseModel != null) {
            LiveChannelModel247 channel = LiveTVActivity247.isChannelWithEpg(baseModel) ? ((LiveChannel247WithEpgModel) baseModel).getLiveTVModel() : (LiveChannelModel247) baseModel;
            channelNameText.setText(channel.getName());
            channelNameText.setSelected(true);
        }

        pendingModel = baseModel;
        epgDetailsLayout.setVisibility(View.INVISIBLE);
        noEpgText.setVisibility(View.INVISIBLE);

        handler.removeCallbacks(refreshEpgRunnable);
        handler.postDelayed(refreshEpgRunnable, 300);
    }

    /**
     * Sorts channelList in place and saves choice as the default. Choice 1 orders by getNum
     * ascending, 3 by name A to Z and 4 by name Z to A, both ignoring case; any other value treats
     * every pair as equal, and since Collections.sort is stable the loaded order stays. A null or
     * empty list returns before saving, so the choice is not stored then.
     */
    private void sortChannels(int choice) {
        if (channelList == null || channelList.size() <= 0) return;

        saveSortOrder(choice);
        try {
            // 1: by channel number, 3: name A-Z, 4: name Z-A
            Collections.sort(channelList, (a, b) -> {
                switch (choice) {
                    case 1:
                        if (a instanceof LiveChannel247WithEpgModel) {
                            return (int) (((LiveChannel247WithEpgModel) a).getLiveTVModel().getNum() - ((LiveChannel247WithEpgModel) b).getLiveTVModel().getNum());
                        } else {
                            return (int) (((LiveChannelModel247) a).getNum() - ((LiveChannelModel247) b).getNum());
                        }
                    case 3:
                        if (a instanceof LiveChannel247WithEpgModel) {
                            return ((LiveChannel247WithEpgModel) a).getLiveTVModel().getName().compareToIgnoreCase(((LiveChannel247WithEpgModel) b).getLiveTVModel().getName());
                        } else {
                            return ((LiveChannelModel247) a).getName().compareToIgnoreCase(((LiveChannelModel247) b).getName());
                        }
                    case 4:
                        if (a instanceof LiveChannel247WithEpgModel) {
                            return ((LiveChannel247WithEpgModel) b).getLiveTVModel().getName().compareToIgnoreCase(((LiveChannel247WithEpgModel) a).getLiveTVModel().getName());
                        } else {
                            return ((LiveChannelModel247) b).getName().compareToIgnoreCase(((LiveChannelModel247) a).getName());
                        }
                    default:
                        return 0;
                }
            });
        } catch (Exception e) {
        }

        // Only the current adapter is notified; a filtered copy on screen is a separate list and
        // is not resorted.
        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }
    }

    private void saveSortOrder(int order) {
        MyApplication.getInstance().getPrefManager().setChannelSortOrder(order);
    }

    /**
     * Keeps channels whose name contains query, ignoring case, and shows them as a new list while
     * channelList stays whole. An empty query matches every named channel, so clearing the field
     * shows the full list again; channels with a null name are always left out. The first element
     * decides whether all rows are read as wrappers or bare models.
     */
    private void filterChannels(String query) {
        if (channelList == null || channelList.isEmpty()) {
            return;
        }

        if (LiveTVActivity247.isChannelWithEpg(channelList.get(0))) {
            List<BaseModel> filteredList = new ArrayList<>();

            for (int i = 0; i < channelList.size(); i++) {
                LiveChannel247WithEpgModel channel = (LiveChannel247WithEpgModel) channelList.get(i);
                String channelName = channel.getLiveTVModel().getName();
                if (channelName != null && channelName.toLowerCase().contains(query.toLowerCase())) {
                    filteredList.add(channel);
                }
            }

            displayChannels(new ArrayList<>(filteredList));
            // displayChannels moves focus to the grid, so focus goes back to the search field
            // while the header is open, letting typing continue.
            if (searchHeader.getVisibility() == View.VISIBLE) {
                searchEditText.requestFocus();
            }
        } else {
            List<BaseModel> filteredList = new ArrayList<>();

            for (int i = 0; i < channelList.size(); i++) {
                LiveChannelModel247 channel = (LiveChannelModel247) channelList.get(i);
                String channelName = channel.getName();
                if (channelName != null && channelName.toLowerCase().contains(query.toLowerCase())) {
                    filteredList.add(channel);
                }
            }

            displayChannels(new ArrayList<>(filteredList));
            if (searchHeader.getVisibility() == View.VISIBLE) {
                searchEditText.requestFocus();
            }
        }
    }

    /**
     * Shows the button only when the aspect-button preference is on; a click changes the aspect
     * ratio of the other player when the host reports one active, otherwise of the host's built-in
     * player.
     */
    private void setupAspectButton() {
        if (MyApplication.getInstance().getPrefManager().isShowAspectButton()) {
            aspectButton.setVisibility(View.VISIBLE);
        } else {
            aspectButton.setVisibility(View.GONE);
        }

        aspectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity(LiveClassicFragment.this).isExoPlayer()) {
                    getActivity(LiveClassicFragment.this).changeExoAspectRatio();
                } else {
                    getActivity(LiveClassicFragment.this).vlcVideoView.autochnageaspectratio();
                }
            }
        });
    }

    /**
     * Builds and shows the overflow menu under anchorView, dismissing any menu still open so only
     * one exists. The PopupWindow is created focusable, and each entry dismisses it through the
     * current popupWindow field before acting. popupTitle is passed on to the sort dialog, whose
     * choice goes to mPopupItemListener.
     */
    private void showPopupMenu(View anchorView, DialogListeners.PopupItemListener mPopupItemListener, String popupTitle) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        LayoutInflater inflater = (LayoutInflater) liveTvActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.layout_popup_header, null);

        LinearLayout llHome = customView.findViewById(R.id.linear_home);
        LinearLayout llSorting = customView.findViewById(R.id.linear_sorting);
        LinearLayout llRefreshData = customView.findViewById(R.id.linear_refresh_data);
        LinearLayout llRefreshEpgData = customView.findViewById(R.id.linear_refresh_epg_data);
        LinearLayout llSettings = customView.findViewById(R.id.linear_settings);
        LinearLayout llLogout = customView.findViewById(R.id.linear_logout);
        LinearLayout llClose = customView.findViewById(R.id.linear_close);
        LinearLayout llArchive = customView.findViewById(R.id.linear_archive);
        LinearLayout llRefresh = customView.findViewById(R.id.linear_refresh);
        TextView tvRefresh = customView.findViewById(R.id.txtrefrshwhat);
        LinearLayout llReport = customView.findViewById(R.id.linear_report_app);

        // rm is read once here and captured by the settings handler, so that handler uses the
        // config as it was when the menu opened.
        RemoteConfigModel rm = MyApplication.getRemoteConfig();

        // The report entry appears only when both report e-mail fields are set.
        if (hasReportEmail(rm)) {
            llReport.setVisibility(View.VISIBLE);
        } else {
            llReport.setVisibility(View.GONE);
        }

        llReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getPopupWindow(LiveClassicFragment.this) != null) {
                    getPopupWindow(LiveClassicFragment.this).dismiss();
                }
                new ReportIssueHelper().reportIssue(getActivity(LiveClassicFragment.this), connectionInfo, "openPopup live clasic");
            }
        });

        tvRefresh.setText(liveTvActivity.getString(R.string.refresh_channels));
        llArchive.setVisibility(View.VISIBLE);
        llRefresh.setVisibility(View.VISIBLE);

        llArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getPopupWindow(LiveClassicFragment.this) != null) {
                    getPopupWindow(LiveClassicFragment.this).dismiss();
                }

                // Flips the archive preference and reloads the current category, which then uses
                // the matching archive or non-archive queries for categories not cached in
                // channelMap.
                if (MyApplication.getInstance().getPrefManager().isArchiveMode()) {
                    MyApplication.getInstance().getPrefManager().setArchiveMode(false);
                } else {
                    MyApplication.getInstance().getPrefManager().setArchiveMode(true);
                }

                refreshChannels(LiveClassicFragment.this);
            }
        });

        llRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts data fetching for this connection as a 24/7 refresh and finishes the
                // host, so this fragment goes away with it.
                Intent intent = new Intent(getActivity(LiveClassicFragment.this), FetchDataActivity.class);
                intent.putExtra("connectionInfoModel", connectionInfo);
                intent.putExtra("fromMain", true);
                intent.putExtra("isrefresh", true);
                intent.putExtra("media_type", "24_7");
                getActivity(LiveClassicFragment.this).startActivity(intent);
                getActivity(LiveClassicFragment.this).finish();
            }
        });

        llSorting.setVisibility(View.VISIBLE);

        popupWindow = new PopupWindow(customView, (int) liveTvActivity.getResources().getDimension(R.dimen.popup_dialog_width), LinearLayout.LayoutParams.WRAP_CONTENT, true);
        // Local copy captured by the home and settings handlers.
        ConnectionInfoModel connectionInfoModel = connectionInfo;

        llHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getPopupWindow(LiveClassicFragment.this) != null) {
                    getPopupWindow(LiveClassicFragment.this).dismiss();
                }
                // Home opens the dashboard only when a connection is known.
                if (connectionInfoModel != null) {
                    Intent intent = new Intent(getActivity(LiveClassicFragment.this), DashBoardActivity.class);
                    intent.putExtra("connectionInfoModel", connectionInfoModel);
                    getActivity(LiveClassicFragment.this).startActivity(intent);
                }
            }
        });

        llSorting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getPopupWindow(LiveClassicFragment.this) != null) {
                    getPopupWindow(LiveClassicFragment.this).dismiss();
                }
                if (mPopupItemListener != null) {
                    DialogHelper.showSortDialog(getActivity(LiveClassicFragment.this), mPopupItemListener, popupTitle);
                }
            }
        });

        // The settings entry is hidden by preference, but its handler below is attached either
        // way.
        if (MyApplication.getInstance().getPrefManager().isSettingsHidden()) {
            llSettings.setVisibility(View.GONE);
        } else {
            llSettings.setVisibility(View.VISIBLE);
        }

        llSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getPopupWindow(LiveClassicFragment.this) != null) {
                    getPopupWindow(LiveClassicFragment.this).dismiss();
                }

                // Three outcomes: open settings directly, open them after the password dialog
                // confirms, or show a no-permission toast; cancelling the password dialog does
                // nothing.
                if (AppUtils.canOpenSettings(rm)) {
                    Intent intent = new Intent(getActivity(LiveClassicFragment.this), SettingListActivity.class);
                    intent.putExtra("connectionInfoModel", connectionInfoModel);
                    getActivity(LiveClassicFragment.this).startActivity(intent);
                } else if (AppUtils.isSettingsPasswordProtected(rm)) {
                    DialogHelper.showSettingsPasswordDialog(getActivity(LiveClassicFragment.this), new DialogListeners.ConfirmListener() {
                        @Override
                        public void onConfirm(Dialog dialog) {
                            Intent intent = new Intent(getActivity(LiveClassicFragment.this), SettingListActivity.class);
                            intent.putExtra("connectionInfoModel", connectionInfoModel);
                            getActivity(LiveClassicFragment.this).startActivity(intent);
                        }

                        @Override
                        public void onCancel(Dialog dialog) {

                        }
                    });
                } else {
                    Toast.makeText(getActivity(LiveClassicFragment.this), getActivity(LiveClassicFragment.this).getResources().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
                }
            }
        });

        llClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getPopupWindow(LiveClassicFragment.this) != null) {
                    getPopupWindow(LiveClassicFragment.this).dismiss();
                }
            }
        });

        // Shown directly below the anchor with no offset.
        if (popupWindow != null && anchorView != null) {
            popupWindow.showAsDropDown(anchorView, 0, 0);
        }
    }

    /**
     * True only when rm is non-null and both the from and to report addresses are non-null and
     * non-empty.
     */
    public static boolean hasReportEmail(RemoteConfigModel rm) {
        return rm != null && rm.getReport_issue_from_email() != null && !rm.getReport_issue_from_email().equals("") && rm.getReport_issue_to_email() != null && !rm.getReport_issue_to_email().equals("");
    }

    /**
     * Called by the search field's listener on each change of its text.
     */
    private void onSearchTextChanged(CharSequence query) {
        filterChannels(query.toString());
    }

    // ==================== ACCESSOR METHODS ====================
    private void showChannelOf(LiveClassicFragment liveClassicFragment, List<BaseModel> channels, LiveChannelModel247 channel, int position, String packageRes) {
        // Forwards to handleChannelClick on the given instance; every caller in this class passes
        // this.
        liveClassicFragment.handleChannelClick(channels, channel, position, packageRes);
    }

    /**
     * Handles a normal tap. When the remote config has recent play on and default play off, the
     * channel is first saved as recently watched. Tapping the current channel (same stream id)
     * uses the active external player if one is set, else switches the host's player mode when
     * both the preferred player and packageRes are DEFAULT_PLAYER or the preferred player is
     * SECOND_PLAYER, else plays with the preferred player. Another channel with DEFAULT_PLAYER
     * becomes current and starts in the host; any other packageRes plays externally without
     * changing currentChannel.
     */
    private void handleChannelClick(final List<BaseModel> channels, LiveChannelModel247 channel, int position, String packageRes) {
        Log.e(TAG, "onChannelClick: package_name:" + packageRes);
        Log.e(TAG, "onChannelClick: remoteConfigModel:" + remoteConfig);
        if (channel != null) {
            Log.e(TAG, "onChannelClick: package_name 1");
            // Save channel for recently watched
            if (remoteConfig != null) {
                Log.e(TAG, "onChannelClick: package_name 2");
                Log.e(TAG, "onChannelClick: rm is not null");
                System.out.print("onChannelClick: remoteConfigModel" + remoteConfig);
                if (remoteConfig.isRecent_play() && !remoteConfig.isDefault_play()) {
                    // if not default play
                    Log.e(TAG, "onChannelClick: set  recent");
                    saveRecentChannel(channel);
                } else {
                    Log.e(TAG, "onChannelClick: set not recent");
                }
            } else {
                Log.e(TAG, "onChannelClick: rm is  null");
            }

            if (liveTvActivity.currentChannel != null && channel.getStream_id().equals((LiveTVActivity247.isChannelWithEpg(liveTvActivity.currentChannel) ? ((LiveChannel247WithEpgModel) liveTvActivity.currentChannel).getLiveTVModel() : (LiveChannelModel247) liveTvActivity.currentChannel).getStream_id())) {
                Log.e(TAG, "onChannelClick: package_name 3");
                String selectedPlayer = MyApplication.getInstance().getPrefManager().getDefaultPlayer();

                if (AppFlags.castSession != null) {
                    Log.e(TAG, "onChannelClick: package_name 4");
                    CommonUtils.castStream(liveTvActivity, connectionInfo, channel);
                } else if ((selectedPlayer.equals(AppConstants.DEFAULT_PLAYER) && packageRes.equals(AppConstants.DEFAULT_PLAYER)) || selectedPlayer.equals(AppConstants.SECOND_PLAYER)) {
                    Log.e(TAG, "onChannelClick: package_name 5");
                    liveTvActivity.switchPlayerMode(1);
                } else {
                    Log.e(TAG, "onChannelClick: package_name 6");
                    playChannel(channel, selectedPlayer);
                }
            } else {
                Log.e(TAG, "onChannelClick: package_name 7");
                if (packageRes.equals(AppConstants.DEFAULT_PLAYER)) {
                    Log.e(TAG, "onChannelClick: package_name 8");
                    // channels.get(position) is stored rather than channel so currentChannel keeps
                    // the list's element type, wrapper with EPG data included.
                    liveTvActivity.currentChannel = channels.get(position);

                    // While browsing favourites, compared ignoring case, the category stays as it
                    // is instead of switching to the channel's own category.
                    if (!liveTvActivity.currentCategory.equalsIgnoreCase("FAVOURITES")) {
                        Log.e(TAG, "onChannelClick: package_name 9");
                        liveTvActivity.currentCategory = channel.getCategory_name();
                    }
                    liveTvActivity.playLiveChannel(LiveTVActivity247.isChannelWithEpg(liveTvActivity.currentChannel) ? ((LiveChannel247WithEpgModel) liveTvActivity.currentChannel).getLiveTVModel() : (LiveChannelModel247) liveTvActivity.currentChannel);
                } else {
                    Log.e(TAG, "onChannelClick: package_name 10");
                    playChannel(channel, packageRes);
                }
            }
        }
    }

    /**
     * Forwards to showChannelInfo on the given instance.
     */
    private void showChannelInfoOf(LiveClassicFragment liveClassicFragment, BaseModel baseModel) {
        liveClassicFragment.showChannelInfo(baseModel);
    }

    /**
     * Forwards the long-press choice to handleChannelSelect, where the last flag is named
     * isChecked.
     */
    private void handleChannelClickOf(LiveClassicFragment liveClassicFragment, List<BaseModel> channels, LiveChannelModel247 channel, int position, String packageRes, boolean isChecked) {
        liveClassicFragment.handleChannelSelect(channels, channel, position, packageRes, isChecked);
    }

    /**
     * Long-press variant of handleChannelClick with the same recent-channel saving. For the
     * current channel an active external player still takes it first; otherwise isChecked true
     * plays externally with packageRes, and false switches the host's player mode when the
     * preferred player is DEFAULT_PLAYER or SECOND_PLAYER, else plays with the preferred player.
     * For another channel, DEFAULT_PLAYER or SECOND_PLAYER makes it current and starts it in the
     * host; any other choice plays it externally.
     */
    private void handleChannelSelect(final List<BaseModel> channels, LiveChannelModel247 channel, int position, String packageRes, boolean isChecked) {
        Log.e(TAG, "onChannelClick: package_name:" + packageRes);
        Log.e(TAG, "onChannelClick: remoteConfigModel:" + remoteConfig);
        if (channel != null) {
            Log.e(TAG, "onChannelClick: package_name 1");
            // Save channel for recently watched
            if (remoteConfig != null) {
                Log.e(TAG, "onChannelClick: package_name 2");
                Log.e(TAG, "onChannelClick: rm is not null");
                System.out.print("onChannelClick: remoteConfigModel" + remoteConfig);
                if (remoteConfig.isRecent_play() && !remoteConfig.isDefault_play()) {
                    // if not default play
                    Log.e(TAG, "onChannelClick: set  recent");
                    saveRecentChannel(channel);
                } else {
                    Log.e(TAG, "onChannelClick: set not recent");
                }
            } else {
                Log.e(TAG, "onChannelClick: rm is  null");
            }

            if (liveTvActivity.currentChannel != null && channel.getStream_id().equals((LiveTVActivity247.isChannelWithEpg(liveTvActivity.currentChannel) ? ((LiveChannel247WithEpgModel) liveTvActivity.currentChannel).getLiveTVModel() : (LiveChannelModel247) liveTvActivity.currentChannel).getStream_id())) {
                Log.e(TAG, "onChannelClick: package_name 3");
                String selectedPlayer = MyApplication.getInstance().getPrefManager().getDefaultPlayer();

                if (AppFlags.castSession != null) {
                    Log.e(TAG, "onChannelClick: package_name 4");
                    CommonUtils.castStream(liveTvActivity, connectionInfo, channel);
                } else if ((selectedPlayer.equals(AppConstants.DEFAULT_PLAYER) || selectedPlayer.equals(AppConstants.SECOND_PLAYER)) && !isChecked) {
                    Log.e(TAG, "onChannelClick: package_name 5");
                    liveTvActivity.switchPlayerMode(1);
                } else if (!isChecked) {
                    Log.e(TAG, "onChannelClick: package_name 6");
                    playChannel(channel, selectedPlayer);
                } else {
                    playChannel(channel, packageRes);
                }
            } else {
                Log.e(TAG, "onChannelClick: package_name 7");
                if (packageRes.equals(AppConstants.DEFAULT_PLAYER) || packageRes.equals(AppConstants.SECOND_PLAYER)) {
                    Log.e(TAG, "onChannelClick: package_name 8");
                    liveTvActivity.currentChannel = channels.get(position);

                    if (!liveTvActivity.currentCategory.equalsIgnoreCase("FAVOURITES")) {
                        Log.e(TAG, "onChannelClick: package_name 9");
                        liveTvActivity.currentCategory = channel.getCategory_name();
                    }
                    liveTvActivity.playLiveChannel(LiveTVActivity247.isChannelWithEpg(liveTvActivity.currentChannel) ? ((LiveChannel247WithEpgModel) liveTvActivity.currentChannel).getLiveTVModel() : (LiveChannelModel247) liveTvActivity.currentChannel);
                } else {
                    Log.e(TAG, "onChannelClick: package_name 10");
                    playChannel(channel, packageRes);
                }
            }
        }
    }

    /**
     * Single field so showChannelInfo can cancel a pending refresh with removeCallbacks before
     * posting a new one.
     */
    @SuppressLint("StaticFieldLeak")
    public Runnable refreshEpgRunnable = () -> {
        updateEpgInfo();
    };

    /**
     * Shows EPG for pendingModel. A wrapper already carries its EPG list; for a bare
     * model the list is read from the database by its EPG channel id in the background. The list
     * is sorted by start time and the first three entries not yet ended fill the current, next and
     * second-next rows, the current one with a progress bar. A missing or empty list, or one where
     * everything has ended, shows the no-EPG text instead.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateEpgInfo() {
        Log.e(TAG, "......................setlivetvinfo............: ");
        if (pendingModel != null) {
            new BackgroundTask<Void, Void>() {
                // Result passed from the background step to onPostExecute.
                public LiveChannel247WithEpgModel epgInfoModel = null;

                @Override
                public Void doInBackground(Void... voids) {
                    if (LiveTVActivity247.isChannelWithEpg(pendingModel)) {
                        epgInfoModel = (LiveChannel247WithEpgModel) pendingModel;
                    } else {
                        LiveChannelModel247 liveTVModel = (LiveChannelModel247) pendingModel;
                        Log.e(TAG, "setLiveTVInfoBar: liveTVModel" + liveTVModel.toString());
                        epgInfoModel = new LiveChannel247WithEpgModel();
                        epgInfoModel.setEpg_list(AppDatabase.getInstance(getActivity(LiveClassicFragment.this)).getEpgList(liveTVModel.getEpg_channel_id()));
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (epgInfoModel != null && epgInfoModel.getEpg_list() != null && epgInfoModel.getEpg_list().size() > 0) {
                        getNoEpgText(LiveClassicFragment.this).setVisibility(View.GONE);
                        getEpgDetailsLayout(LiveClassicFragment.this).setVisibility(View.VISIBLE);

                        // Sorts the model's own list in place; the int cast keeps the sign of the
                        // difference, so a start time 1,800,000 ms earlier sorts first.
                        Collections.sort(epgInfoModel.getEpg_list(), (m1, m2) -> (int) (m1.getStart_time() - m2.getStart_time()));

                        // Slots the loop does not reach are cleared first, so no earlier
                        // channel's programme stays on screen.
                        getNextEpgName(LiveClassicFragment.this).setText("");
                        getNextEpgTime(LiveClassicFragment.this).setText("");
                        getSecondNextEpgName(LiveClassicFragment.this).setText("");
                        getSecondNextEpgTime(LiveClassicFragment.this).setText("");
                        int i = 0;
                        boolean isSet = false;
                        for (EPGModel epgModel : epgInfoModel.getEpg_list()) {
                            // Finished programmes are skipped; the first unfinished one counts as
                            // current even if it has not started yet.
                            if (epgModel.getEnd_time() > System.currentTimeMillis()) {
                                if (i == 0) {
                                    ++i;
                                    isSet = true;
                                    getCurrentEpgName(LiveClassicFragment.this).setText(epgModel.getProgramme_title());
                                    getCurrentEpgDescription(LiveClassicFragment.this).setText(epgModel.getProgramme_desc());
                                    getCurrentEpgTime(LiveClassicFragment.this).setText(String.format("%s - %s", getTimeFormat(LiveClassicFragment.this).format(epgModel.getStart_time()), getTimeFormat(LiveClassicFragment.this).format(epgModel.getEnd_time())));

                                    // Progress is in milliseconds: for a 10:00 to 11:00 programme
                                    // at 10:15, max is 3,600,000 and progress 900,000, a quarter
                                    // filled.
                                    long epgDuration = epgModel.getEnd_time() - epgModel.getStart_time();
                                    long elapsedTime = System.currentTimeMillis() - epgModel.getStart_time();
                                    getEpgProgress(LiveClassicFragment.this).setMax((int) epgDuration);
                                    getEpgProgress(LiveClassicFragment.this).setProgress((int) elapsedTime);

                                } else if (i == 1) {
                                    ++i;
                                    isSet = true;
                                    getNextEpgName(LiveClassicFragment.this).setText(epgModel.getProgramme_title());
                                    getNextEpgTime(LiveClassicFragment.this).setText(String.format("%s - %s", getTimeFormat(LiveClassicFragment.this).format(epgModel.getStart_time()), getTimeFormat(LiveClassicFragment.this).format(epgModel.getEnd_time())));
                                } else if (i == 2) {
                                    // The third match fills the second-next row and ends the loop;
                                    // later entries are never read.
                                    isSet = true;
                                    getSecondNextEpgName(LiveClassicFragment.this).setText(epgModel.getProgramme_title());
                                    getSecondNextEpgTime(LiveClassicFragment.this).setText(String.format("%s - %s", getTimeFormat(LiveClassicFragment.this).format(epgModel.getStart_time()), getTimeFormat(LiveClassicFragment.this).format(epgModel.getEnd_time())));
                                    break;
                                }
                            }
                        }
                        // nothing current or upcoming: clear old info and show the no-EPG text
                        if (!isSet) {
                            getCurrentEpgName(LiveClassicFragment.this).setText("");
                            getCurrentEpgDescription(LiveClassicFragment.this).setText("");
                            getCurrentEpgTime(LiveClassicFragment.this).setText("");

                            getNextEpgName(LiveClassicFragment.this).setText("");
                            getNextEpgTime(LiveClassicFragment.this).setText("");
                            getSecondNextEpgName(LiveClassicFragment.this).setText("");
                            getSecondNextEpgTime(LiveClassicFragment.this).setText("");

                            getNoEpgText(LiveClassicFragment.this).setVisibility(View.VISIBLE);
                            getEpgDetailsLayout(LiveClassicFragment.this).setVisibility(View.GONE);
                        }
                    } else {
                        // No EPG entries at all for this model.
                        getNoEpgText(LiveClassicFragment.this).setVisibility(View.VISIBLE);
                        getEpgDetailsLayout(LiveClassicFragment.this).setVisibility(View.GONE);
                    }
                }
            }.execute();
        }
    }

    /**
     * Records connection id and stream id as recently watched on a background thread; nothing
     * follows on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveRecentChannel(LiveChannelModel247 channel) {
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                AppDatabase.getInstance(getActivity(LiveClassicFragment.this)).addRecentChannel(channel.getConnection_id(), channel.getStream_id());
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Hands a stream URL to the player named by packageRes. A stream id containing "http" is used
     * as the URL itself; otherwise AppUtils builds a live URL with the ts extension from the
     * connection and stream id. A null URL is ignored.
     */
    private void playChannel(LiveChannelModel247 channel, String packageRes) {
        String streamUrl;

        if (channel.getStream_id().contains("http")) {
            streamUrl = channel.getStream_id();
        } else {
            streamUrl = CommonUtils.buildStreamUrl(liveTvActivity, connectionInfo, "live", channel.getStream_id(), "ts");
        }

        if (streamUrl != null) {
            CommonUtils.openExternalPlayer(liveTvActivity, packageRes, streamUrl);
        }
    }

    /**
     * Static forwarder so the session listener can reach loadRemoteMedia on this instance.
     */
    private static void loadRemoteMediaOf(LiveClassicFragment liveClassicFragment, int position, boolean isPlay) {
        liveClassicFragment.loadRemoteMedia(position, isPlay);
    }

    /**
     * These accessors take the fragment explicitly and read or write its field; every call in this
     * class passes LiveClassicFragment.this.
     */
    private CastSession getCastSession(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.castSession;
    }

    /**
     * Stores the session and returns it; callers here ignore the returned value.
     */
    private CastSession setCastSession(LiveClassicFragment liveClassicFragment, CastSession castSession) {
        liveClassicFragment.castSession = castSession;
        return castSession;
    }

    /**
     * Loads mediaInfo on the session's getRemoteMediaClient() with the autoplay flag and passes position
     * through setCurrentTime. It needs a session, a non-null client and a mediaInfo built earlier by
     * playOnCast, and returns quietly when any is missing. A callback is registered through registerCallback
     * first; when its onStatusUpdated() runs it passes itself to unregisterCallback.
     */
    private void loadRemoteMedia(int position, boolean autoPlay) {
        Log.e(TAG, "loadRemoteMedia: called 1");
        if (castSession == null) {
            return;
        }
        Log.e(TAG, "loadRemoteMedia: called 2");
        final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        if (mediaInfo == null) {
            Log.e(TAG, "loadRemoteMedia: mediaInfo is null");
            return;
        }
        Log.e(TAG, "loadRemoteMedia: called 3");
        remoteMediaClient.registerCallback(new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {

                Log.e(TAG, "loadRemoteMedia: called 4");
                remoteMediaClient.unregisterCallback(this);
            }
        });
        Log.e(TAG, "loadRemoteMedia: called 5");
        remoteMediaClient.load(new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(autoPlay)
                .setCurrentTime(position)
                .build());
    }

    private LinearLayout getEpgDetailsLayout(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.epgDetailsLayout;
    }

    private TextView getNoEpgText(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.noEpgText;
    }

    private TextView getCurrentEpgName(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.currentEpgName;
    }

    private TextView getCurrentEpgDescription(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.currentEpgDescription;
    }

    private TextView getCurrentEpgTime(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.currentEpgTime;
    }

    private SimpleDateFormat getTimeFormat(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.timeFormat;
    }

    private ProgressBar getEpgProgress(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.epgProgress;
    }

    private TextView getNextEpgTime(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.nextEpgTime;
    }

    private TextView getNextEpgName(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.nextEpgName;
    }

    private TextView getSecondNextEpgName(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.secondNextEpgName;
    }

    private TextView getSecondNextEpgTime(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.secondNextEpgTime;
    }

    private PopupWindow getPopupWindow(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.popupWindow;
    }

    private TextView getSpeedText(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.speedText;
    }

    /**
     * Overload distinct from Fragment's no-argument getActivity(): it returns the
     * LiveTVActivity247 cached in onCreate, so host fields and methods are reachable without a cast.
     */
    private LiveTVActivity247 getActivity(LiveClassicFragment liveClassicFragment) {
        return liveClassicFragment.liveTvActivity;
    }

    /**
     * Reruns the initial load; used by the archive toggle in the menu.
     */
    private void refreshChannels(LiveClassicFragment liveClassicFragment) {
        liveClassicFragment.loadInitialChannels();
    }
    // ==================== END ACCESSOR METHODS ====================
}
