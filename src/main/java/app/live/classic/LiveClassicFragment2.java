/*
 * Shows a one-column list of live channels for one category beside a player, with programme-guide
 * details for the selected row, a live speed readout and a menu for sorting, archive mode, refresh
 * and settings. Channels come from the hosting LiveTVActivity's per-category map or, failing that,
 * from the database. A tap plays the channel inside the activity, goes full screen, casts it, or
 * hands its URL to an external player. A refresh posts a category request whose callback builds an
 * id-to-name map, then FetchLiveStreamsTask downloads the live stream list, tags each channel with
 * its category and earlier favourite state, stores them, and opens the category list in place of
 * this screen. The fragment shares the playing model, current category name and category list with
 * its activity, which must be a LiveTVActivity because onCreate casts it.
 */
package app.live.classic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.CategoryListActivity;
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
import com.purple.iptv.player.models.SeriesModel;
import com.purple.iptv.player.models.VodModel;
import com.purple.iptv.player.views.LiveVerticalGridView;
import com.purple.iptv.player.views.SearchEditTextView;
import com.purple.iptv.player.views.WDate;
import com.purple.iptv.player.views.WDigitalClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.network.callback.HttpCallback;
import app.network.task.HttpRequestTask;
import app.network.task.BackgroundTask;
import app.core.network.NetworkSetup;
import app.core.prompt.UnlockPrompt;
import lib.report.ReportIssueHelper;
import app.database.AppDatabase;
import app.common.CommonUtils;
import app.common.DialogHelper;
import app.common.DialogListeners;
import app.util.AppConstants;
import app.utils.AppFlags;
import app.util.AppUtils;
import app.utils.SpeedListener;
import app.utils.SpeedMonitor;
import app.vod.adapter.ChannelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.jetbrains.annotations.Nullable;

/**
 * Must be hosted by a LiveTVActivity: onCreate casts getActivity() to it, and many methods read or
 * write that activity's playing model, category name and category list. It is its own click
 * listener, so onClick dispatches on the ids of the views wired in bindViews.
 */
public class LiveClassicFragment2 extends Fragment implements View.OnClickListener
{
	/**
	 * Argument keys for newInstance; onCreate reads them back into mParam1 and mParam2.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	
	private static final String TAG = "LiveClassicFragment";
	
	private String mParam1;
	private String mParam2;
	
	private LiveTVActivity liveTVActivity;
	private RelativeLayout channelLayout;
	private LinearLayout liveLayout;
	private RelativeLayout channelTopLayout;
	private TextView categoryNameText;
	private ImageView leftCategoryButton;
	private ImageView rightCategoryButton;
	private LiveVerticalGridView channelGrid;
	private WDate dateView;
	private WDigitalClock clockView;
	
	private TextView channelNameText;
	private LinearLayout epgDetailsLayout;
	private TextView epgTimeText;
	private TextView epgNameText;
	private TextView epgDescriptionText;
	private ProgressBar epgProgress;
	private TextView nextEpgTimeText;
	private TextView nextEpgNameText;
	private TextView secondNextEpgTimeText;
	private TextView secondNextEpgNameText;
	private TextView noEpgText;
	private TextView noChannelText;
	/**
	 * Channels of the category last loaded, replaced by loadChannelsForCategory on a background
	 * thread and read on the UI thread afterwards. Searching shows filtered copies without
	 * changing this list, so back and cancel restore the full list from here.
	 */
	public List<BaseModel> channelList = new ArrayList<>();
	private ProgressBar channelProgressBar;
	public ConnectionInfoModel connectionInfo;
	
	private View playerView;
	private TextView downloadSpeedText;
	private FrameLayout castFrame;
	private ImageView castOnButton;
	private ImageView castOffButton;
	
	private ImageView searchButton;
	private ImageView menuButton;
	private RelativeLayout searchHeader;
	private ImageView searchBackButton;
	private SearchEditTextView searchEditText;
	private ImageView searchCancelButton;
	
	private SpeedMonitor speedMonitor;
	private ChannelAdapter channelAdapter;
	private RemoteConfigModel remoteConfigModel;
	
	private PopupWindow popupWindow;
	/**
	 * Maps category id to "name_index", built by categoryCallback.onResponse and handed to
	 * FetchLiveStreamsTask; stays null until a refresh response arrives.
	 */
	public HashMap<String, String> categoryMap;
	/**
	 * Spinner shown by categoryCallback.onStart and dismissed by onError or by
	 * FetchLiveStreamsTask.onPostExecute, so it stays up across both requests of a refresh.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Set by fetchPortalLive; when true, a successful stream download ends by opening the live
	 * category list.
	 */
	private boolean refreshing;
	/**
	 * Row last selected in the grid, written by the selection listener in displayChannels;
	 * handleKeyEvent treats 0 as the top row, from which DPAD up leaves the list.
	 */
	public int selectedChannelPosition;
	/**
	 * Categories the current arrow move has skipped, so a list where every category is skipped
	 * ends the move after one round instead of recursing for ever.
	 */
	private int skippedCategories = 0;
	
	/**
	 * Formats download and upload speeds and writes them to the speed text, but only while the
	 * date-and-speed preference is on. Posting to the UI thread lets the monitor report from any
	 * thread. When the preference is off, the text keeps whatever it last showed.
	 */
	private SpeedListener speedListener = new SpeedListener()
	{
		@Override
		public void onSpeedUpdate(final double downloadSpeed, final double uploadSpeed)
		{
			liveTVActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					String downloadText = AppUtils.formatSpeed(downloadSpeed, false);
					String uploadText = AppUtils.formatSpeed(uploadSpeed, false);
					
					if(MyApplication.getInstance().getPrefManager().isShowDateAndSpeed())
					{
						downloadSpeedText.setText(AppUtils.formatSpeedText(downloadText, uploadText));
					}
				}
			});
			
		}
	};
	/**
	 * Format for programme start and end times, set in onCreate to the preferred time zone so
	 * guide times match the user's chosen zone.
	 */
	private SimpleDateFormat dateFormat;
	
	public LiveClassicFragment2()
	{
		// Required empty public constructor
	}
	
	/**
	 * Loads the activity's current category and restarts the speed monitor. The old monitor is
	 * stopped first because the archive toggle calls this again; without that step a second
	 * monitor would keep running beside the new one.
	 */
	private void loadInitialData()
	{
		loadCategory(liveTVActivity.currentCategoryName);
		if(speedMonitor != null)
		{
			speedMonitor.stop();
		}
		speedMonitor = new SpeedMonitor(SpeedMonitor.SpeedMode.ALL);
		speedMonitor.addListener(speedListener);
		speedMonitor.start();
	}
	
	/**
	 * Finds every view in the inflated layout, sends button clicks to onClick, passes each search
	 * text change to filterChannels, and sets the cast buttons for the device. It must run before
	 * loadInitialData, which writes to the category title and channel views found here.
	 */
	private void bindViews(View view)
	{
		Log.e(TAG, "bindViews: ");
		channelLayout = view.findViewById(R.id.ll_channel);
		liveLayout = view.findViewById(R.id.ll_live);
		channelTopLayout = view.findViewById(R.id.rl_channel_top);
		categoryNameText = view.findViewById(R.id.text_channel_category_name);
		leftCategoryButton = view.findViewById(R.id.iv_left_category);
		rightCategoryButton = view.findViewById(R.id.iv_right_category);
		channelGrid = view.findViewById(R.id.recycler_channels);
		channelProgressBar = view.findViewById(R.id.channel_progressBar);
		
		noChannelText = view.findViewById(R.id.live_classic_no_channel);
		
		dateView = view.findViewById(R.id.live_date);
		clockView = view.findViewById(R.id.live_clock);
		channelNameText = view.findViewById(R.id.live_classic_channel_name);
		
		epgDetailsLayout = view.findViewById(R.id.ll_epg_details);
		epgTimeText = view.findViewById(R.id.live_classic_current_epg_time);
		epgNameText = view.findViewById(R.id.live_classic_current_epg_name);
		epgDescriptionText = view.findViewById(R.id.live_classic_current_epg_description);
		epgProgress = view.findViewById(R.id.live_classic_epg_progress);
		
		playerView = view.findViewById(R.id.player_view);
		downloadSpeedText = view.findViewById(R.id.text_downloadspeed);
		
		nextEpgTimeText = view.findViewById(R.id.live_classic_next_epg_time);
		nextEpgNameText = view.findViewById(R.id.live_classic_next_epg_name);
		secondNextEpgTimeText = view.findViewById(R.id.live_classic_sec_next_epg_time);
		secondNextEpgNameText = view.findViewById(R.id.live_classic_sec_next_epg_name);
		noEpgText = view.findViewById(R.id.live_classic_no_epg);
		
		castFrame = view.findViewById(R.id.frame_cast);
		castOnButton = view.findViewById(R.id.btn_cast_on);
		castOffButton = view.findViewById(R.id.btn_cast_off);
		
		searchButton = view.findViewById(R.id.live_search);
		menuButton = view.findViewById(R.id.live_menu);
		
		searchHeader = view.findViewById(R.id.rl_search_header);
		searchBackButton = view.findViewById(R.id.iv_search_back);
		searchEditText = view.findViewById(R.id.et_search);
		searchCancelButton = view.findViewById(R.id.btn_search_cancel);
		
		leftCategoryButton.setOnClickListener(this);
		rightCategoryButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		
		castOnButton.setOnClickListener(this);
		castOffButton.setOnClickListener(this);
		
		searchBackButton.setOnClickListener(this);
		searchCancelButton.setOnClickListener(this);
		
		playerView.setOnClickListener(this);
		
		searchEditText.setSearchListener(new SearchEditTextView.SearchListener()
		{
			
			@Override
			public void onSearch(CharSequence charSequence)
			{
				filterChannels(charSequence.toString());
			}
			
		});
		
		updateCastButtons();
	}
	
	/**
	 * Called for a category that needs the parental code. If the user cancels, it moves one more
	 * category in the same direction ("left" or "right") so the arrow press is not lost, and a
	 * confirmed code loads the category. A null or unprotected model also just moves on in that
	 * direction; any other direction string does nothing.
	 */
	private void checkParentalControl(final String direction, final LiveChannelModel model)
	{
		if(model != null && model.isParental_control())
		{
			DialogHelper.showParentalControlDialog(liveTVActivity, new DialogListeners.ConfirmListener()
			{
				@Override
				public void onCancel(Dialog dialog)
				{
					if(direction.equals("left"))
					{
						showPreviousCategory();
					}
					else if(direction.equals("right"))
					{
						showNextCategory();
					}
				}
				
				@Override
				public void onConfirm(Dialog dialog)
				{
					loadCategory(model.getCategory_name());
				}
			});
			
		}
		else
		{
			if(direction.equals("left"))
			{
				showPreviousCategory();
			}
			else if(direction.equals("right"))
			{
				showNextCategory();
			}
		}
	}
	
	/**
	 * Starts a refresh: posts to the portal's player_api.php with categoryCallback, which requests
	 * the live categories and then chains into FetchLiveStreamsTask. The flag goes into a field
	 * because the last step reads it after both requests have finished.
	 */
	private void fetchPortalLive(boolean refreshing)
	{
		this.refreshing = refreshing;
		Log.e(TAG, "fetchPortalLive: called");
		String url = connectionInfo.getDomain_url() + "/player_api.php";
		new HttpRequestTask(liveTVActivity, HttpRequestTask.REQUEST_POST, url, null, categoryCallback).execute();
		AppUtils.log("LiveClassicFragmentlive_category", String.valueOf(url));
	}
	
	/**
	 * Fills channelList for one category off the UI thread. It uses the activity's
	 * categoryChannelMap when that holds the category; otherwise it queries the database for this
	 * connection, taking archive channels when archive mode is on. With no connection the list is
	 * left as it was. After loading, if nothing is playing yet, the first channel starts, with a
	 * LiveChannelWithEpgModel unwrapped to its LiveChannelModel.
	 */
	@SuppressLint("StaticFieldLeak")
	private void loadChannelsForCategory(final String categoryName)
	{
		new BackgroundTask<Void, Void>()
		{
			
			
			@Override
			public void onPreExecute()
			{
				super.onPreExecute();
				
				// The spinner is on and the empty message hidden while the query runs;
				// onPostExecute turns the spinner off, and displayChannels then chooses between
				// the grid and the empty message.
				channelProgressBar.setVisibility(View.VISIBLE);
				noChannelText.setVisibility(View.GONE);
			}
			
			@Override
			public Void doInBackground(Void... voids)
			{
				if(connectionInfo != null)
				{
					if(liveTVActivity.categoryChannelMap != null && liveTVActivity.categoryChannelMap.containsKey(categoryName))
					{
						Log.e(TAG, "doInBackground: from map");
						channelList = liveTVActivity.categoryChannelMap.get(categoryName);
					}
					else
					{
						Log.e(TAG, "doInBackground: from db");
						channelList = new ArrayList<>();
						if(!MyApplication.getInstance().getPrefManager().isArchiveMode())
						{
							if(channelList != null && !channelList.isEmpty())
							{
								channelList.clear();
							}
							channelList.addAll(AppDatabase.getInstance(liveTVActivity).getEpgChannelsByCategory(connectionInfo.getUid(), categoryName));
						}
						else
						{
							if(channelList != null && !channelList.isEmpty())
							{
								channelList.clear();
							}
							channelList.addAll(AppDatabase.getInstance(liveTVActivity).getArchiveEpgChannelsByCategory(connectionInfo.getUid(), categoryName));
						}
					}
				}
				return null;
			}
			
			@Override
			public void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				
				channelProgressBar.setVisibility(View.GONE);
				if(channelList != null && channelList.size() > 0)
				{
					if(liveTVActivity.currentlyPlayingModel == null)
					{
						liveTVActivity.currentlyPlayingModel = channelList.get(0);
						liveTVActivity.playChannel(LiveTVActivity.isChannelWithEpg(liveTVActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTVActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTVActivity.currentlyPlayingModel);
					}
				}
				displayChannels(channelList);
			}
			
		}.execute();
	}
	
	/**
	 * Collects the names of this connection's live, movie and series favourites, checking each
	 * item's connection id against the current uid. parseChannels matches downloaded channels
	 * against these names, so every channel that shares a favourite's name is marked as a
	 * favourite too. It runs on the download task's background thread because it queries the
	 * database.
	 */
	private ArrayList<String> getFavouriteChannelNames()
	{
		ArrayList<String> favChannelName = new ArrayList<>();
		List<BaseModel> favouriteList = AppDatabase.getInstance(liveTVActivity).getFavourites(connectionInfo.getUid());
		AppUtils.log("previouslyFavourite123_connectionInfoModel", String.valueOf(connectionInfo));
		AppUtils.log("previouslyFavourite123_favouriteList", String.valueOf(favouriteList.size()));
		if(favouriteList != null)
		{
			for(int i = 0; i < favouriteList.size(); i++)
			{
				BaseModel baseModel = favouriteList.get(i);
				AppUtils.log("previouslyFavourite123_baseModel", String.valueOf(baseModel));
				if(baseModel instanceof LiveChannelWithEpgModel)
				{
					
					LiveChannelWithEpgModel liveChannelWithEpgModel = (LiveChannelWithEpgModel) baseModel;
					if(liveChannelWithEpgModel.getLiveTVModel().getConnection_id() == connectionInfo.getUid())
					{
						favChannelName.add(liveChannelWithEpgModel.getLiveTVModel().getName());
					}
				}
				else if(baseModel instanceof VodModel)
				{
					VodModel vodModel = (VodModel) baseModel;
					if(vodModel.getConnection_id() == connectionInfo.getUid())
					{
						favChannelName.add(vodModel.getName());
					}
				}
				else if(baseModel instanceof SeriesModel)
				{
					SeriesModel seriesModel = (SeriesModel) baseModel;
					if(seriesModel.getConnection_id() == connectionInfo.getUid())
					{
						favChannelName.add(seriesModel.getName());
					}
				}
				
			}
		}
		return favChannelName;
	}
	
	/**
	 * Handles a tap from the grid. A recent play is recorded only when the remote config enables
	 * recent play and disables default play. If the tapped channel has the same stream id as the
	 * one playing, it is cast when a cast session exists. It goes full screen when both the saved
	 * default player and this tap use the built-in player, and otherwise opens in the saved
	 * default player. A different channel plays in the activity when the built-in player is
	 * requested, or else in the named external player.
	 */
	private void onChannelClick(List<BaseModel> channelList, LiveChannelModel channel, int position, String package_name)
	{
		Log.e(TAG, "onChannelClick: package_name:" + package_name);
		
		Log.e(TAG, "onChannelClick: remoteConfigModel:" + remoteConfigModel);
		if(channel != null)
		{
			Log.e(TAG, "onChannelClick: package_name 1");
			if(remoteConfigModel != null)
			{
				Log.e(TAG, "onChannelClick: package_name 2");
				Log.e(TAG, "onChannelClick: rm is not null");
				System.out.print("onChannelClick: remoteConfigModel" + remoteConfigModel);
				
				if(remoteConfigModel.isRecent_play() && !remoteConfigModel.isDefault_play())
				{
					Log.e(TAG, "onChannelClick: set  recent");
					recordRecentPlay(channel);
				}
				else
				{
					Log.e(TAG, "onChannelClick: set not recent");
				}
				
			}
			else
			{
				Log.e(TAG, "onChannelClick: rm is  null");
			}
			
			// Compares stream ids, unwrapping the playing model when it carries EPG, so the same
			// channel reached through a different list still counts as the one playing.
			if(liveTVActivity.currentlyPlayingModel != null && channel.getStream_id().equals((LiveTVActivity.isChannelWithEpg(liveTVActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTVActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTVActivity.currentlyPlayingModel).getStream_id()))
			{
				Log.e(TAG, "onChannelClick: package_name 3");
				String default_package_name = MyApplication.getInstance().getPrefManager().getDefaultPlayer();
				if(AppFlags.castSession != null)
				{
					Log.e(TAG, "onChannelClick: package_name 4");
					CommonUtils.castStream(liveTVActivity, connectionInfo, channel);
				}
				else if(default_package_name.equals(AppConstants.DEFAULT_PLAYER) && package_name.equals(AppConstants.DEFAULT_PLAYER))
				{
					Log.e(TAG, "onChannelClick: package_name 5");
					liveTVActivity.isFullScreen = true;
					liveTVActivity.changeScreenMode(1);
				}
				else
				{
					Log.e(TAG, "onChannelClick: package_name 6");
					playChannel(channel, default_package_name);
				}
			}
			else
			{
				Log.e(TAG, "onChannelClick: package_name 7");
				if(package_name.equals(AppConstants.DEFAULT_PLAYER))
				{
					Log.e(TAG, "onChannelClick: package_name 8");
					// position indexes the list passed in, which is the list displayChannels was
					// given, so a filtered search list resolves to the right model. The activity's
					// category name stays FAVOURITES while favourites are shown; otherwise it
					// switches to the channel's own category.
					liveTVActivity.currentlyPlayingModel = channelList.get(position);
					if(!liveTVActivity.currentCategoryName.equalsIgnoreCase("FAVOURITES"))
					{
						Log.e(TAG, "onChannelClick: package_name 9");
						liveTVActivity.currentCategoryName = channel.getCategory_name();
					}
					liveTVActivity.playChannel(LiveTVActivity.isChannelWithEpg(liveTVActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTVActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTVActivity.currentlyPlayingModel);
				}
				else
				{
					Log.e(TAG, "onChannelClick: package_name 10");
					playChannel(channel, package_name);
				}
			}
		}
	}
	
	
	/**
	 * Same flow as onChannelClick, for the adapter's play action, which names a player and passes
	 * a favourite flag. For the channel already playing, the flag changes the choice: with isFav
	 * the named package is used, and without it a built-in default goes full screen while any
	 * other default opens that player. Example: the playing channel is tapped again, there is no
	 * cast session, the default player is built-in and isFav is true, so playChannel runs with
	 * packageName instead of going full screen.
	 */
	private void onChannelClickWithFlag(List<BaseModel> channelList, LiveChannelModel channel, int position, String package_name, boolean isFav)
	{
		Log.e(TAG, "onChannelClick: package_name:" + package_name);
		
		Log.e(TAG, "onChannelClick: remoteConfigModel:" + remoteConfigModel);
		if(channel != null)
		{
			Log.e(TAG, "onChannelClick: package_name 1");
			if(remoteConfigModel != null)
			{
				Log.e(TAG, "onChannelClick: package_name 2");
				Log.e(TAG, "onChannelClick: rm is not null");
				System.out.print("onChannelClick: remoteConfigModel" + remoteConfigModel);
				
				if(remoteConfigModel.isRecent_play() && !remoteConfigModel.isDefault_play())
				{
					Log.e(TAG, "onChannelClick: set  recent");
					recordRecentPlay(channel);
				}
				else
				{
					Log.e(TAG, "onChannelClick: set not recent");
				}
				
			}
			else
			{
				Log.e(TAG, "onChannelClick: rm is  null");
			}
			
			if(liveTVActivity.currentlyPlayingModel != null && channel.getStream_id().equals((LiveTVActivity.isChannelWithEpg(liveTVActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTVActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTVActivity.currentlyPlayingModel).getStream_id()))
			{
				Log.e(TAG, "onChannelClick: package_name 3");
				String default_package_name = MyApplication.getInstance().getPrefManager().getDefaultPlayer();
				if(AppFlags.castSession != null)
				{
					Log.e(TAG, "onChannelClick: package_name 4");
					CommonUtils.castStream(liveTVActivity, connectionInfo, channel);
				}
				else if(default_package_name.equals(AppConstants.DEFAULT_PLAYER) && !isFav)
				{
					Log.e(TAG, "onChannelClick: package_name 5");
					liveTVActivity.isFullScreen = true;
					liveTVActivity.changeScreenMode(1);
				}
				else if(isFav)
				{
					playChannel(channel, package_name);
				}
				else
				{
					Log.e(TAG, "onChannelClick: package_name 6");
					playChannel(channel, default_package_name);
				}
			}
			else
			{
				Log.e(TAG, "onChannelClick: package_name 7");
				if(package_name.equals(AppConstants.DEFAULT_PLAYER))
				{
					Log.e(TAG, "onChannelClick: package_name 8");
					liveTVActivity.currentlyPlayingModel = channelList.get(position);
					if(!liveTVActivity.currentCategoryName.equalsIgnoreCase("FAVOURITES"))
					{
						Log.e(TAG, "onChannelClick: package_name 9");
						liveTVActivity.currentCategoryName = channel.getCategory_name();
					}
					liveTVActivity.playChannel(LiveTVActivity.isChannelWithEpg(liveTVActivity.currentlyPlayingModel) ? ((LiveChannelWithEpgModel) liveTVActivity.currentlyPlayingModel).getLiveTVModel() : (LiveChannelModel) liveTVActivity.currentlyPlayingModel);
				}
				else
				{
					Log.e(TAG, "onChannelClick: package_name 10");
					playChannel(channel, package_name);
				}
			}
		}
	}
	
	/**
	 * Moves to the category before the current one, wrapping from index 0 to the last. Archive
	 * categories, and categories without "24" in the name when SHOW_24_ONLY is set, are skipped by
	 * recursing. Because && binds before ||, archive categories are skipped whatever the flag.
	 * currentCategoryName is set even for a skipped category, before the recursive call asks the
	 * activity for the current index again.
	 */
	private void showPreviousCategory()
	{
		if(liveTVActivity.categoryList != null && liveTVActivity.getCurrentCategoryIndex() != -1)
		{
			int currentIndex = liveTVActivity.getCurrentCategoryIndex();
			LiveChannelModel previousItem;
			if(currentIndex == 0)
			{
				previousItem = liveTVActivity.categoryList.get(liveTVActivity.categoryList.size() - 1);
			}
			else
			{
				previousItem = liveTVActivity.categoryList.get(currentIndex - 1);
			}
			liveTVActivity.currentCategoryName = previousItem.getCategory_name();
			if(previousItem.isArchive() || !previousItem.getCategory_name().contains("24") && AppConstants.SHOW_24_ONLY)
			{
				// Example with three categories that all fail the test: the calls raise the
				// counter to 1, 2 and 3, and the third call stops because 3 is not below 3. Each
				// call zeroes the counter on its way out, after any deeper call has returned.
				if(++skippedCategories < liveTVActivity.categoryList.size())
				{
					showPreviousCategory();
				}
			}
			else
			{
				// Protected categories go through checkParentalControl, which calls this method
				// again on cancel to step past them.
				if(previousItem.isParental_control())
				{
					checkParentalControl("left", previousItem);
				}
				else
				{
					loadCategory(previousItem.getCategory_name());
				}
			}
			skippedCategories = 0;
		}
	}
	
	/**
	 * Mirrors showPreviousCategory in the forward direction, wrapping from the last index to 0,
	 * with the same skip rule, counter and parental check.
	 */
	private void showNextCategory()
	{
		AppUtils.log("right123_", "onRightClick");
		AppUtils.log("right123_", String.valueOf(liveTVActivity.categoryList));
		if(liveTVActivity.categoryList != null && liveTVActivity.getCurrentCategoryIndex() != -1)
		{
			
			int currentIndex = liveTVActivity.getCurrentCategoryIndex();
			LiveChannelModel nextItem;
			if(currentIndex == liveTVActivity.categoryList.size() - 1)
			{
				nextItem = liveTVActivity.categoryList.get(0);
			}
			else
			{
				nextItem = liveTVActivity.categoryList.get(currentIndex + 1);
			}
			liveTVActivity.currentCategoryName = nextItem.getCategory_name();
			if(nextItem.isArchive() || !nextItem.getCategory_name().contains("24") && AppConstants.SHOW_24_ONLY)
			{
				if(++skippedCategories < liveTVActivity.categoryList.size())
				{
					showNextCategory();
				}
			}
			else
			{
				if(nextItem.isParental_control())
				{
					checkParentalControl("right", nextItem);
				}
				else
				{
					loadCategory(nextItem.getCategory_name());
				}
			}
			skippedCategories = 0;
			
		}
	}
	
	/**
	 * Filters channelList by a case-insensitive substring of the channel name and shows the
	 * matches without changing channelList. The first element decides whether every element is
	 * read as a LiveChannelWithEpgModel or as a plain LiveChannelModel. Channels with no name
	 * never match, and an empty query matches every named channel. Focus returns to the search
	 * field afterwards because displayChannels requests focus for the grid.
	 */
	private void filterChannels(String text)
	{
		if(channelList != null && !channelList.isEmpty())
		{
			if(LiveTVActivity.isChannelWithEpg(channelList.get(0)))
			{
				List<LiveChannelWithEpgModel> updatedList = new ArrayList<>();
				for(int i = 0; i < channelList.size(); i++)
				{
					LiveChannelWithEpgModel liveModel = (LiveChannelWithEpgModel) channelList.get(i);
					String channelName = liveModel.getLiveTVModel().getName();
					if(channelName != null && channelName.toLowerCase().contains(text.toLowerCase()))
					{
						updatedList.add(liveModel);
					}
				}
				displayChannels(new ArrayList<BaseModel>(updatedList));
				if(searchHeader.getVisibility() == View.VISIBLE)
				{
					searchEditText.requestFocus();
				}
			}
			else
			{
				List<LiveChannelModel> updatedList = new ArrayList<>();
				for(int i = 0; i < channelList.size(); i++)
				{
					LiveChannelModel model = (LiveChannelModel) channelList.get(i);
					String channelName = model.getName();
					if(channelName != null && channelName.toLowerCase().contains(text.toLowerCase()))
					{
						updatedList.add(model);
					}
				}
				displayChannels(new ArrayList<BaseModel>(updatedList));
				if(searchHeader.getVisibility() == View.VISIBLE)
				{
					searchEditText.requestFocus();
				}
			}
			
		}
		
	}
	
	/**
	 * Opens the category list for a media type and finishes the activity. For a portal connection
	 * it first counts that type's categories in the database on a background thread. With at least
	 * one category it opens CategoryListActivity; with none it opens FetchDataActivity marked
	 * fromMain so the data is fetched first. Other connection types go straight to
	 * CategoryListActivity. An unknown media type leaves hasCategories false.
	 */
	@SuppressLint("StaticFieldLeak")
	private void openCategoryList(final String media_type)
	{
		if(connectionInfo != null && connectionInfo.getType().equals("portal"))
		{
			new BackgroundTask<Void, Void>()
			{
				public boolean hasCategories = false;
				
				@Override
				public Void doInBackground(Void... voids)
				{
					if(connectionInfo.getType().equals("portal"))
					{
						if(media_type.equals("live"))
						{
							if(AppDatabase.getInstance(liveTVActivity).getLiveCategoryCount(connectionInfo.getUid()) > 0)
							{
								hasCategories = true;
							}
						}
						else if(media_type.equals("movie"))
						{
							if(AppDatabase.getInstance(liveTVActivity).getMovieCategoryCount(connectionInfo.getUid()) > 0)
							{
								hasCategories = true;
							}
						}
						else if(media_type.equals("series"))
						{
							if(AppDatabase.getInstance(liveTVActivity).getSeriesCategoryCount(connectionInfo.getUid()) > 0)
							{
								hasCategories = true;
							}
						}
					}
					return null;
				}
				
				@Override
				public void onPostExecute(Void aVoid)
				{
					super.onPostExecute(aVoid);
					Intent intent;
					if(hasCategories)
					{
						intent = new Intent(liveTVActivity, CategoryListActivity.class);
						intent.putExtra("connectionInfoModel", connectionInfo);
					}
					else
					{
						intent = new Intent(liveTVActivity, FetchDataActivity.class);
						intent.putExtra("connectionInfoModel", connectionInfo);
						intent.putExtra("fromMain", true);
					}
					intent.putExtra("media_type", media_type);
					startActivity(intent);
					liveTVActivity.finish();
				}
			}.execute();
		}
		else
		{
			Intent categoryIntent = new Intent(liveTVActivity, CategoryListActivity.class);
			categoryIntent.putExtra("connectionInfoModel", connectionInfo);
			categoryIntent.putExtra("media_type", media_type);
			startActivity(categoryIntent);
			liveTVActivity.finish();
		}
		
	}
	
	/**
	 * Standard factory that stores both strings as fragment arguments so they survive recreation;
	 * onCreate reads them back.
	 */
	public static LiveClassicFragment2 newInstance(String param1, String param2)
	{
		LiveClassicFragment2 fragment = new LiveClassicFragment2();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Gives a live, movie or series model the "Uncategorised" id and name with default category
	 * index 10000. That index differs from the positions 0 to n-1 that onResponse appends, as long
	 * as there are fewer than 10000 categories. Other model types are left unchanged.
	 */
	private void assignUncategorised(BaseModel baseModel)
	{
		if(baseModel instanceof LiveChannelModel)
		{
			LiveChannelModel channel = (LiveChannelModel) baseModel;
			channel.setCategory_id("Uncategorised");
			channel.setCategory_name("Uncategorised");
			channel.setDefault_category_index(10000);
		}
		else if(baseModel instanceof VodModel)
		{
			VodModel channel = (VodModel) baseModel;
			channel.setCategory_id("Uncategorised");
			channel.setCategory_name("Uncategorised");
			channel.setDefault_category_index(10000);
		}
		else if(baseModel instanceof SeriesModel)
		{
			SeriesModel channel = (SeriesModel) baseModel;
			channel.setCategory_id("Uncategorised");
			channel.setCategory_name("Uncategorised");
			channel.setDefault_category_index(10000);
		}
	}
	
	/**
	 * Sorts the field channelList in place with the chosen comparator, then redraws the current
	 * adapter; nothing happens until displayChannels has created an adapter. Only
	 * LiveChannelWithEpgModel items are compared: when the first argument is not one, the cases
	 * run through to default and return 0.
	 */
	private void sortChannels(final int sortType)
	{
		if(channelAdapter != null)
		{
			try
			{
				Collections.sort(channelList, new Comparator<BaseModel>()
				{
					@Override
					public int compare(BaseModel model1, BaseModel model)
					{
						// 1: by number, 3: by name ascending, 4: by name descending
						switch(sortType)
						{
							case 1:
								if(LiveTVActivity.isChannelWithEpg(model1))
								{
									// Example: channel numbers 5 and 12 give 5 - 12 = -7, so 5
									// sorts first; the long difference is cast to int.
									return (int) (((LiveChannelWithEpgModel) model1).getLiveTVModel().getNum() - ((LiveChannelWithEpgModel) model).getLiveTVModel().getNum());
								}
							case 3:
								if(LiveTVActivity.isChannelWithEpg(model1))
								{
									return (((LiveChannelWithEpgModel) model1).getLiveTVModel().getName().compareToIgnoreCase(((LiveChannelWithEpgModel) model).getLiveTVModel().getName()));
								}
							case 4:
								if(LiveTVActivity.isChannelWithEpg(model1))
								{
									// The arguments are swapped relative to the case above, giving
									// Z to A order.
									return (((LiveChannelWithEpgModel) model).getLiveTVModel().getName().compareToIgnoreCase(((LiveChannelWithEpgModel) model1).getLiveTVModel().getName()));
								}
							default:
								return 0;
						}
					}
				});
			}
			catch(Exception e)
			{
			
			}
			channelAdapter.notifyDataSetChanged();
		}
	}
	
	private void resetSearchState()
	{
	
	}
	
	/**
	 * Caches the host activity, its connection and the remote config before any view exists, so
	 * bindViews and loadInitialData in onCreateView can use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		liveTVActivity = (LiveTVActivity) getActivity();
		connectionInfo = liveTVActivity.connectionInfoModel;
		
		remoteConfigModel = MyApplication.getInstance().getPrefManager().getRemoteConfig();
		
		dateFormat = CommonUtils.getTimeFormat(liveTVActivity);
		dateFormat.setTimeZone(TimeZone.getTimeZone(MyApplication.getInstance().getPrefManager().getTimeZoneId()));
		
		if(getArguments() != null)
		{
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
		
		
	}
	
	/**
	 * Inflates the layout, binds the views, then loads the current category and starts the speed
	 * monitor. The order matters because loadInitialData writes to the views bound here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_live_radio, container, false);
		
		bindViews(view);
		loadInitialData();
		return view;
	}
	
	/**
	 * Stops the monitor started in loadInitialData so it no longer reports once the fragment is
	 * gone.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		speedMonitor.stop();
	}
	
	/**
	 * First stage of a refresh, driven by HttpRequestTask. It supplies the form body, shows a
	 * blocking spinner on start, parses the category array in onResponse and, in onSuccess, starts
	 * FetchLiveStreamsTask with the resulting map. onError dismisses the spinner and shows the
	 * message.
	 */
	public HttpCallback categoryCallback = new HttpCallback()
	{
		
		
		@Override
		public RequestBody getRequestBody()
		{
			// Form fields: the username and password that FetchDataActivity picks for the
			// SHOW_24_ONLY setting, and the action get_live_categories.
			return new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("username", FetchDataActivity.getUsername(AppConstants.SHOW_24_ONLY, connectionInfo)).addFormDataPart("password", FetchDataActivity.getPassword(AppConstants.SHOW_24_ONLY, connectionInfo)).addFormDataPart("action", "get_live_categories").build();
		}
		
		@Override
		public void onStart()
		{
			progressDialog = new ProgressDialog(liveTVActivity);
			progressDialog.setMessage("Please wait Refreshing now...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss it; it stays up until an error or the end
			// of the stream download.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		public void onError(String errorMessage, int resultCode)
		{
			if(progressDialog != null)
			{
				progressDialog.dismiss();
			}
			Toast.makeText(liveTVActivity, errorMessage, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onResponse(String data)
		{
			// A fresh map per response, so categories from an earlier refresh never carry into
			// this one. Example:
			// [{"category_id":"7","category_name":"News"},{"category_id":"9","category_name":"Sports_HD"}]
			// gives 7 -> News_0 and 9 -> Sports_HD_1. A later duplicate id overwrites the earlier
			// entry.
			categoryMap = new HashMap<>();
			try
			{
				JSONArray jsonarray = new JSONArray(data);
				
				// maps category id to "<category name>_<index>"
				for(int i = 0; i < jsonarray.length(); i++)
				{
					JSONObject jsonObject = jsonarray.getJSONObject(i);
					String id = jsonObject.getString("category_id");
					String name = jsonObject.getString("category_name") + "_" + i;
					categoryMap.put(id, name);
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				AppUtils.log("LiveClassicFragmentlive_category_ee", String.valueOf(e));
				// Malformed JSON is rethrown unchecked after logging, leaving categoryMap with
				// whatever entries were added before the failure.
				throw new IllegalStateException(e);
			}
		}
		
		@Override
		public HashMap<String, String> getHeaders()
		{
			return null;
		}
		
		@Override
		public void onStream(@Nullable InputStream jsonStream)
		{
		
		}
		
		@Override
		public void onSuccess()
		{
			// Reads the categoryMap filled by onResponse and passes that same map object to
			// FetchLiveStreamsTask, then shows the unlock prompt while the download runs in the
			// background.
			String url = FetchDataActivity.getApiUrl(AppConstants.SHOW_24_ONLY, connectionInfo);
			AppUtils.log("LiveClassicFragmenthashMap", String.valueOf(categoryMap));
			new FetchLiveStreamsTask(categoryMap).execute(url);
			AppUtils.log("LiveClassicFragmentlive_category_success", String.valueOf(url));
			showUnlockPrompt();
		}
	};
	
	private void showUnlockPrompt()
	{
		new UnlockPrompt().show(connectionInfo, liveTVActivity);
	}
	
	/**
	 * Second stage of a refresh: posts get_live_streams to the API url, reads the whole response
	 * into memory, turns each JSON object into a LiveChannelModel and stores them all for the
	 * connection. resultCode starts at 0 and becomes 1 only after parsing and storing succeed. Any
	 * exception, including the IllegalStateException that parseChannels throws on bad JSON,
	 * therefore ends as the internal server error message in onPostExecute.
	 */
	@SuppressLint("StaticFieldLeak")
	public class FetchLiveStreamsTask extends AsyncTask<String, String, Void>
	{
		
		/**
		 * Byte count of the last read, kept in a field and used as the read loop's variable in
		 * doInBackground.
		 */
		private long bytesRead;
		public int resultCode = 0;
		public String errorMessage = "";
		public HashMap<String, String> categories;
		
		public FetchLiveStreamsTask(HashMap<String, String> categories)
		{
			this.categories = categories;
		}
		
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		public Void doInBackground(final String... params)
		{
			if(!isCancelled())
			{
				// The url must contain "http"; a null or other value sets the invalid-url error
				// without sending any request.
				if(params[0] != null && params[0].contains("http"))
				{
					MultipartBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("username", FetchDataActivity.getUsername(AppConstants.SHOW_24_ONLY, connectionInfo)).addFormDataPart("password", FetchDataActivity.getPassword(AppConstants.SHOW_24_ONLY, connectionInfo)).addFormDataPart("action", "get_live_streams").build();
					
					Request.Builder requestBuilder = new Request.Builder();
					requestBuilder.url(params[0]);
					requestBuilder.post(formBody);
					
					
					Request request = requestBuilder.build();
					
					List<ConnectionSpec> connectionSpecs = new ArrayList<>();
					// Connection specs are tried in order: a custom spec limited to TLS 1.0 to 1.2
					// with four ECDHE GCM suites, then OkHttp's COMPATIBLE_TLS, then CLEARTEXT so
					// plain http urls work too.
					connectionSpecs.add(new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS).supportsTlsExtensions(true).tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0).cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384).build());
					connectionSpecs.addAll(Arrays.asList(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));
					
					// The hostname verifier simply delegates to the platform default. The
					// three-minute timeouts give a large stream list time to arrive.
					OkHttpClient okHttpClient = new OkHttpClient.Builder().hostnameVerifier(new HostnameVerifier()
					{
						@Override
						public boolean verify(String s, SSLSession sslSession)
						{
							return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
						}
					}).connectionSpecs(connectionSpecs).connectTimeout(3, TimeUnit.MINUTES).readTimeout(3, TimeUnit.MINUTES).writeTimeout(3, TimeUnit.MINUTES).build();
					try
					{
						NetworkSetup.prepare();
						Response response = okHttpClient.newCall(request).execute();
						// networkResponse() is null when OkHttp answered without using the
						// network, which sets the internal server error. Any status other than 200
						// or 401 sets the no-internet message, while a 401 body is read and parsed
						// just like a 200 one.
						if(response.networkResponse() != null)
						{
							int status = response.networkResponse().code();
							AppUtils.log("LiveClassicFragmentfetch1231_status", String.valueOf(status));
							if(status == 200 || status == 401)
							{
								if(response.body() != null)
								{
									InputStream inputStream = response.body().byteStream();
									long length = response.body().contentLength();
									AppUtils.log("LiveClassicFragmentfetch1231_lengthoffile", String.valueOf(length));
									// Copies the body in 8 KB chunks and publishes a percentage
									// when the length is known. Example: for a 20,000-byte body,
									// the first 8,192 bytes give 8192 * 100 / 20000 = 40; an
									// unknown length (-1) publishes an empty string instead.
									byte[] buffer = new byte[8192];
									long totalBytesRead = 0;
									ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
									
									while((bytesRead = inputStream.read(buffer)) != -1)
									{
										totalBytesRead += bytesRead;
										for(int i = 0; i < bytesRead; i++)
										{
											responseBytes.write(buffer[i]);
										}
										if(length != -1)
										{
											publishProgress("" + (int) ((totalBytesRead * 100) / length));
										}
										else
										{
											publishProgress("");
										}
									}
									AppUtils.log("LiveClassicFragmentfetch1231_stringBuilder", String.valueOf(responseBytes.toString("UTF-8")));
									// Decodes the collected bytes as UTF-8 only after the whole
									// body is read, so a multi-byte character split across two
									// chunks still decodes correctly.
									parseChannels(responseBytes.toString("UTF-8"));
									inputStream.close();
									resultCode = 1;
									
								}
								else
								{
									resultCode = 0;
									errorMessage = liveTVActivity.getString(R.string.str_error_internal_server_error);
								}
							}
							else
							{
								resultCode = 0;
								errorMessage = liveTVActivity.getString(R.string.str_error_no_internet_connection);
							}
						}
						else
						{
							resultCode = 0;
							errorMessage = liveTVActivity.getString(R.string.str_error_internal_server_error);
						}
					}
					catch(Exception e)
					{
						resultCode = 0;
						e.printStackTrace();
						AppUtils.log("LiveClassicFragmentfetch1231_eeeee", String.valueOf(e));
						errorMessage = liveTVActivity.getString(R.string.str_error_internal_server_error);
					}
				}
				else
				{
					resultCode = 0;
					errorMessage = liveTVActivity.getString(R.string.str_error_invalid_url);
				}
				
			}
			return null;
		}
		
		@SuppressLint("SetTextI18n")
		@Override
		public void onProgressUpdate(String... progress)
		{
			super.onProgressUpdate(progress);
		}
		
		@Override
		public void onCancelled(Void result)
		{
		}
		
		/**
		 * Runs on the UI thread after the download, and dismisses the refresh spinner in either
		 * case. On failure it shows the stored message. On success after a manual refresh it shows
		 * a completion toast and replaces this screen with the live category list.
		 */
		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if(resultCode == 0)
			{
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
				Toast.makeText(liveTVActivity, errorMessage, Toast.LENGTH_LONG).show();
			}
			else
			{
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
				if(refreshing)
				{
					Toast.makeText(liveTVActivity, liveTVActivity.getResources().getString(R.string.refresh_complated), Toast.LENGTH_SHORT).show();
					openCategoryList("live");
					
				}
			}
		}
		
		/**
		 * Builds one LiveChannelModel per JSON object, setting only the keys present, then inserts
		 * the list for the connection and stamps the live refresh time. Missing keys leave the
		 * model's defaults. A JSON error inside the loop aborts the whole batch before anything is
		 * inserted.
		 */
		public void parseChannels(String json)
		{
			try
			{
				
				JSONArray jsonarray = new JSONArray(json);
				
				List<LiveChannelModel> tempChannelList = new ArrayList<>();
				ArrayList<String> previouslyFavouriteList = getFavouriteChannelNames();
				AppUtils.log("previouslyFavourite123_", String.valueOf(Arrays.asList(previouslyFavouriteList)));
				for(int i = 0; i < jsonarray.length(); i++)
				{
					JSONObject jsonObject1 = jsonarray.getJSONObject(i);
					LiveChannelModel channelModel = new LiveChannelModel();
					channelModel.setConnection_id(connectionInfo.getUid());
					if(jsonObject1.has("num"))
					{
						channelModel.setNum(jsonObject1.getLong("num"));
					}
					if(jsonObject1.has("name"))
					{
						channelModel.setName(jsonObject1.getString("name"));
					}
					if(jsonObject1.has("stream_type"))
					{
						// created_live is stored as live; every other stream type is kept as sent.
						channelModel.setStream_type(jsonObject1.getString("stream_type").equals("created_live") ? "live" : jsonObject1.getString("stream_type"));
					}
					if(jsonObject1.has("stream_id"))
					{
						channelModel.setStream_id(jsonObject1.getString("stream_id"));
					}
					if(jsonObject1.has("stream_icon"))
					{
						channelModel.setStream_icon(jsonObject1.getString("stream_icon"));
					}
					if(jsonObject1.has("epg_channel_id"))
					{
						channelModel.setEpg_channel_id(jsonObject1.getString("epg_channel_id"));
					}
					if(jsonObject1.has("added"))
					{
						channelModel.setAdded(jsonObject1.getString("added"));
					}
					
					// Only a string category_id is looked up. A number, null or other type makes
					// the channel Uncategorised, and a missing key leaves all category fields
					// unset. With a null categories map, a string id is kept but no name or index
					// is set.
					if(jsonObject1.has("category_id"))
					{
						if(jsonObject1.get("category_id") instanceof String)
						{
							channelModel.setCategory_id(jsonObject1.getString("category_id"));
							if(categories != null)
							{
								String name_and_index;
								name_and_index = categories.get(channelModel.getCategory_id());
								if(name_and_index != null && name_and_index.contains("_"))
								{
									// Splits at the last underscore so names containing
									// underscores survive: Sports_HD_1 gives the name Sports_HD
									// and index 1. An id missing from the map, or a value without
									// an underscore, becomes Uncategorised.
									String category_name = name_and_index.substring(0, name_and_index.lastIndexOf("_"));
									AppUtils.log("category123_category_name", category_name);
									int default_category_index = Integer.parseInt(name_and_index.substring(name_and_index.lastIndexOf("_") + 1));
									AppUtils.log("category123_default_category_index", String.valueOf(default_category_index));
									
									channelModel.setCategory_name(category_name);
									channelModel.setDefault_category_index(default_category_index);
								}
								else
								{
									assignUncategorised(channelModel);
								}
							}
						}
						else
						{
							assignUncategorised(channelModel);
						}
					}
					
					if(jsonObject1.has("custom_sid"))
					{
						channelModel.setCustom_sid(jsonObject1.getString("custom_sid"));
					}
					if(jsonObject1.has("tv_archive"))
					{
						channelModel.setTv_archive(jsonObject1.getString("tv_archive"));
					}
					if(jsonObject1.has("direct_source"))
					{
						channelModel.setDirect_source(jsonObject1.getString("direct_source"));
					}
					
					if(jsonObject1.has("tv_archive_duration"))
					{
						channelModel.setTv_archive_duration(jsonObject1.getString("tv_archive_duration"));
					}
					// Favourite state carries over by an exact name match against this
					// connection's earlier favourites; a null name matches only if the favourites
					// list holds a null.
					boolean isFav = false;
					AppUtils.log("previouslyFavourite123_getName", String.valueOf(channelModel.getName()));
					if(previouslyFavouriteList != null && previouslyFavouriteList.size() > 0)
					{
						
						if(previouslyFavouriteList.contains(channelModel.getName()))
						{
							AppUtils.log("previouslyFavourite123_getName", "iffff");
							isFav = true;
						}
					}
					channelModel.setFavourite(isFav);
					tempChannelList.add(channelModel);
					
				}
				// Stores the whole batch in one call, then records the refresh time for this
				// connection.
				AppDatabase.getInstance(liveTVActivity).insertLiveChannels(tempChannelList, connectionInfo.getUid());
				AppDatabase.getInstance(liveTVActivity).updateLiveRefreshTime(System.currentTimeMillis(), connectionInfo.getUid());
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				AppUtils.log("LiveClassicFragment_eeee", String.valueOf(e));
				throw new IllegalStateException(e);
			}
			
		}
	}
	
	/**
	 * Adds the channel to the recent list by connection id and stream id on a background thread,
	 * keeping database work off the UI thread; nothing follows on completion.
	 */
	@SuppressLint("StaticFieldLeak")
	private void recordRecentPlay(final LiveChannelModel model)
	{
		new BackgroundTask<Void, Void>()
		{
			@Override
			public Void doInBackground(Void... voids)
			{
				AppDatabase.getInstance(liveTVActivity).addRecentChannel(model.getConnection_id(), model.getStream_id());
				return null;
			}
			
			@Override
			public void onPostExecute(Void aVoid)
			{
				super.onPostExecute(aVoid);
			}
		}.execute();
	}
	
	/**
	 * Detaches the speed listener while paused so the speed text is not updated off screen;
	 * onResume attaches it again.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if(speedMonitor != null)
		{
			speedMonitor.removeListener(speedListener);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(speedMonitor != null)
		{
			speedMonitor.addListener(speedListener);
		}
	}
	
	/**
	 * Null names are ignored. The title always shows the radio channels string and both category
	 * arrows are hidden, so category moves here come from DPAD left and right in handleKeyEvent.
	 */
	private void loadCategory(String categoryName)
	{
		AppUtils.log("key123_currentlyPlayingModel", String.valueOf(categoryName));
		if(categoryName != null)
		{
			categoryNameText.setText(liveTVActivity.getResources().getString(R.string.radiochannels));
			rightCategoryButton.setVisibility(View.GONE);
			leftCategoryButton.setVisibility(View.GONE);
			loadChannelsForCategory(categoryName);
		}
	}
	
	/**
	 * Fills the guide panel for a channel that carries EPG data; plain channel models and null
	 * leave the panel as it is. When the list is empty or null, or every programme has ended, the
	 * no-EPG message replaces the details.
	 */
	private void updateEpgInfo(BaseModel model)
	{
		if(model != null)
		{
			if(LiveTVActivity.isChannelWithEpg(model))
			{
				LiveChannelWithEpgModel channelWithEpgModel = (LiveChannelWithEpgModel) model;
				LiveChannelModel liveTVModel = channelWithEpgModel.getLiveTVModel();
				channelNameText.setText(liveTVModel.getName());
				channelNameText.setSelected(true);
				
				if(channelWithEpgModel.getEpg_list() != null && channelWithEpgModel.getEpg_list().size() > 0)
				{
					boolean found = false;
					int epgCount = 0;
					noEpgText.setVisibility(View.GONE);
					epgDetailsLayout.setVisibility(View.VISIBLE);
					// Clearing the next slots first stops titles from a previous channel lingering
					// when fewer than three programmes remain.
					nextEpgNameText.setText("");
					nextEpgTimeText.setText("");
					secondNextEpgNameText.setText("");
					secondNextEpgTimeText.setText("");
					// fill the current, next and second next programmes that have not ended yet
					for(int i = 0; i < channelWithEpgModel.getEpg_list().size(); i++)
					{
						EPGModel epg = channelWithEpgModel.getEpg_list().get(i);
						if(epg.getEnd_time() > System.currentTimeMillis())
						{
							if(epgCount == 0)
							{
								epgNameText.setText(epg.getProgramme_title());
								epgDescriptionText.setText(epg.getProgramme_desc());
								epgTimeText.setText(String.format("%s - %s", dateFormat.format(epg.getStart_time()), dateFormat.format(epg.getEnd_time())));
								// Example: start 10:00, end 11:00 and now 10:15 give a max of
								// 3,600,000 ms and progress of 900,000 ms, a quarter full. The int
								// casts hold for programmes under about 24 days. When the first
								// unended programme has not yet started, elapsed is negative and
								// the bar shows empty.
								long endTime = epg.getEnd_time();
								long startTime = epg.getStart_time();
								long duration = endTime - startTime;
								long elapsedTime = System.currentTimeMillis() - startTime;
								epgProgress.setMax((int) duration);
								epgProgress.setProgress((int) elapsedTime);
								found = true;
							}
							else if(epgCount == 1)
							{
								nextEpgNameText.setText(epg.getProgramme_title());
								nextEpgTimeText.setText(String.format("%s - %s", dateFormat.format(epg.getStart_time()), dateFormat.format(epg.getEnd_time())));
								found = true;
							}
							else if(epgCount == 2)
							{
								secondNextEpgNameText.setText(epg.getProgramme_title());
								secondNextEpgTimeText.setText(String.format("%s - %s", dateFormat.format(epg.getStart_time()), dateFormat.format(epg.getEnd_time())));
								found = true;
							}
							epgCount++;
						}
					}
					if(!found)
					{
						epgNameText.setText("");
						epgDescriptionText.setText("");
						epgTimeText.setText("");
						nextEpgNameText.setText("");
						nextEpgTimeText.setText("");
						secondNextEpgNameText.setText("");
						secondNextEpgTimeText.setText("");
						noEpgText.setVisibility(View.VISIBLE);
						epgDetailsLayout.setVisibility(View.GONE);
					}
				}
				else
				{
					noEpgText.setVisibility(View.VISIBLE);
					epgDetailsLayout.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * On API 23 and above it requests storage write permission when missing and loads the category
	 * in onRequestPermissionsResult; otherwise it loads straight away. Request code 1 ties the two
	 * together.
	 */
	public void loadWithPermission()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(ContextCompat.checkSelfPermission(liveTVActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			}
			else
			{
				loadCategory(liveTVActivity.currentCategoryName);
			}
		}
		else
		{
			loadCategory(liveTVActivity.currentCategoryName);
		}
	}
	
	/**
	 * Loads the current category whether or not the permission was granted; the result only
	 * changes what is logged.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 1)
		{
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Log.e(TAG, "onRequestPermissionsResult: permission done");
			}
			else
			{
				Log.e(TAG, "onRequestPermissionsResult: permission not  done");
			}
			loadCategory(liveTVActivity.currentCategoryName);
		}
	}
	
	/**
	 * Lets the activity close the search bar before leaving. It restores the top bar and the
	 * unfiltered channelList and returns true to consume the press, or returns false when search
	 * is not open.
	 */
	public boolean handleBackPress()
	{
		if(searchHeader != null && searchHeader.getVisibility() == View.VISIBLE)
		{
			searchHeader.setVisibility(View.GONE);
			channelTopLayout.setVisibility(View.VISIBLE);
			searchEditText.setText("");
			displayChannels(channelList);
			return true;
		}
		return false;
	}
	
	/**
	 * Acts on key downs only; key ups and unhandled keys return false so the activity processes
	 * them. Left and right switch category when focus is on a channel row or on the no-channel
	 * message. displayChannels focuses that message for an empty category, so switching still
	 * works there.
	 */
	public boolean handleKeyEvent(int keyCode, KeyEvent event)
	{
		AppUtils.log("keycode12as3_", String.valueOf(keyCode));
		AppUtils.log("keycode12as3_getCurrentFocus", String.valueOf(liveTVActivity.getCurrentFocus()));
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch(keyCode)
			{
				
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if(liveTVActivity.getCurrentFocus() != null && (liveTVActivity.getCurrentFocus().getId() == R.id.ll_live_channel_item || liveTVActivity.getCurrentFocus().getId() == R.id.live_classic_no_channel))
					{
						showPreviousCategory();
						return true;
					}
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if(liveTVActivity.getCurrentFocus() != null && (liveTVActivity.getCurrentFocus().getId() == R.id.ll_live_channel_item || liveTVActivity.getCurrentFocus().getId() == R.id.live_classic_no_channel))
					{
						showNextCategory();
						return true;
					}
					break;
				// Up from the first row, position 0 as recorded by the selection listener, moves
				// focus to the search field if it is open, otherwise to the search button.
				case KeyEvent.KEYCODE_DPAD_UP:
					if(
						
							liveTVActivity.getCurrentFocus() != null && selectedChannelPosition == 0 &&
							(liveTVActivity.getCurrentFocus().getId() == R.id.ll_live_channel_item || liveTVActivity.getCurrentFocus().getId() == R.id.live_classic_no_channel)
					)
					{
						if(searchHeader.getVisibility() == View.VISIBLE)
						{
							searchEditText.requestFocus();
						}
						else
						{
							searchButton.requestFocus();
						}
						return true;
					}
					break;
			}
		}
		
		return false;
	}
	
	/**
	 * Back and cancel both clear the search text and show the full list; only back also hides the
	 * search header. The search button hides the top bar with INVISIBLE, keeping its space, and
	 * shows the header. The sort choice from the menu passes the selected position to
	 * sortChannels. Cast-off reacts only for users without a subscription, when a rewarded ad is
	 * loaded and the in-app status allows it.
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.iv_search_back:
			case R.id.btn_search_cancel:
				searchEditText.setText("");
				displayChannels(channelList);
				if(v.getId() == R.id.iv_search_back)
				{
					channelTopLayout.setVisibility(View.VISIBLE);
					searchHeader.setVisibility(View.GONE);
				}
				break;
			case R.id.player_view:
				liveTVActivity.isFullScreen = true;
				liveTVActivity.changeScreenMode(1);
				break;
			case R.id.iv_left_category:
				showPreviousCategory();
				break;
			case R.id.iv_right_category:
				showNextCategory();
				break;
			case R.id.live_search:
				channelTopLayout.setVisibility(View.INVISIBLE);
				searchHeader.setVisibility(View.VISIBLE);
				searchEditText.requestFocus();
				break;
			case R.id.live_menu:
				showPopupMenu(v, new DialogListeners.PopupItemListener()
				{
					@Override
					public void onPopupItemSelected(Dialog dialog, int position)
					{
						sortChannels(position);
					}
				});
				break;
			case R.id.btn_cast_off:
				if(!liveTVActivity.subscriptionModel.isIs_subscribed())
				{
					if(liveTVActivity.rewardedAd != null && liveTVActivity.subscriptionModel.getSub_in_app_status() && CommonUtils.isAdLoaded(liveTVActivity.rewardedAd))
					{
						CommonUtils.showRewardedUnlockDialog(liveTVActivity, liveTVActivity.getString(R.string.str_rewarded_unlock_cast_header), liveTVActivity.getString(R.string.str_rewarded_unlock_cast_text), liveTVActivity.rewardedAd);
					}
				}
				break;
		}
	}
	
	/**
	 * Builds the header menu and shows it under the given view, first dismissing any earlier popup
	 * so only one is open. The archive item flips archive mode and reruns loadInitialData, refresh
	 * calls fetchPortalLive(true), home opens the dashboard without finishing this screen, and
	 * sort opens the sort dialog that calls the listener. The report item is shown only when the
	 * remote config has report-issue settings.
	 */
	private void showPopupMenu(View view, final DialogListeners.PopupItemListener listener)
	{
		
		if(popupWindow != null)
		{
			popupWindow.dismiss();
		}
		
		LayoutInflater layoutInflater = (LayoutInflater) liveTVActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerPopupLayoutView = layoutInflater.inflate(R.layout.layout_popup_header, null);
		
		LinearLayout homeLayout = headerPopupLayoutView.findViewById(R.id.linear_home);
		LinearLayout sortingLayout = headerPopupLayoutView.findViewById(R.id.linear_sorting);
		LinearLayout refreshDataLayout = headerPopupLayoutView.findViewById(R.id.linear_refresh_data);
		LinearLayout refreshEpgDataLayout = headerPopupLayoutView.findViewById(R.id.linear_refresh_epg_data);
		LinearLayout settingsLayout = headerPopupLayoutView.findViewById(R.id.linear_settings);
		LinearLayout logoutLayout = headerPopupLayoutView.findViewById(R.id.linear_logout);
		LinearLayout closeLayout = headerPopupLayoutView.findViewById(R.id.linear_close);
		LinearLayout showArchiveLayout = headerPopupLayoutView.findViewById(R.id.linear_archive);
		LinearLayout linear_refresh = headerPopupLayoutView.findViewById(R.id.linear_refresh);
		TextView txtrefrshwhat = headerPopupLayoutView.findViewById(R.id.txtrefrshwhat);
		
		txtrefrshwhat.setText(R.string.refresh_channels);
		showArchiveLayout.setVisibility(View.VISIBLE);
		linear_refresh.setVisibility(View.VISIBLE);
		
		LinearLayout reportAppLayout = headerPopupLayoutView.findViewById(R.id.linear_report_app);
		// This local config shadows the field and comes from MyApplication.getRemoteConfig(), so
		// the report and settings checks use it rather than the value read in onCreate.
		final RemoteConfigModel remoteConfigModel = MyApplication.getRemoteConfig();
		
		if(LiveClassicFragment.isReportIssueConfigured(remoteConfigModel))
		{
			reportAppLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			reportAppLayout.setVisibility(View.GONE);
		}
		
		
		reportAppLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(popupWindow != null)
				{
					popupWindow.dismiss();
				}
				new ReportIssueHelper().reportIssue(liveTVActivity, connectionInfo, "openPopup live radio");
			}
		});
		
		showArchiveLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(popupWindow != null)
				{
					popupWindow.dismiss();
				}
				if(MyApplication.getInstance().getPrefManager().isArchiveMode())
				{
					MyApplication.getInstance().getPrefManager().setArchiveMode(false);
				}
				else
				{
					MyApplication.getInstance().getPrefManager().setArchiveMode(true);
				}
				loadInitialData();
			}
		});
		
		linear_refresh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				fetchPortalLive(true);
			}
		});
		
		sortingLayout.setVisibility(View.VISIBLE);
		
		
		// The final true makes the popup focusable so it can take key focus. It is created after
		// the listeners that reference popupWindow but before any of them can fire.
		popupWindow = new PopupWindow(headerPopupLayoutView, (int) liveTVActivity.getResources().getDimension(R.dimen.popup_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		// Connection captured for the click handlers below; the home item does nothing when it is
		// null.
		final ConnectionInfoModel info = connectionInfo;
		homeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(popupWindow != null)
				{
					popupWindow.dismiss();
				}
				if(info != null)
				{
					Intent intent = new Intent(liveTVActivity, DashBoardActivity.class);
					intent.putExtra("connectionInfoModel", info);
					liveTVActivity.startActivity(intent);
				}
			}
		});
		
		sortingLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(popupWindow != null)
				{
					popupWindow.dismiss();
				}
				if(listener != null)
				{
					DialogHelper.showSortDialog(liveTVActivity, listener, liveTVActivity.popupTitle);
				}
			}
		});
		
		if(MyApplication.getInstance().getPrefManager().isSettingsHidden())
		{
			settingsLayout.setVisibility(View.GONE);
		}
		else
		{
			settingsLayout.setVisibility(View.VISIBLE);
		}
		
		settingsLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(popupWindow != null)
				{
					popupWindow.dismiss();
				}
				// Settings open directly when allowed, behind the password dialog when protected,
				// and otherwise show a no-permission toast.
				if(AppUtils.canOpenSettings(remoteConfigModel))
				{
					Intent intent = new Intent(liveTVActivity, SettingListActivity.class);
					intent.putExtra("connectionInfoModel", info);
					liveTVActivity.startActivity(intent);
				}
				else if(AppUtils.isSettingsPasswordProtected(remoteConfigModel))
				{
					DialogHelper.showSettingsPasswordDialog(liveTVActivity, new DialogListeners.ConfirmListener()
					{
						@Override
						public void onCancel(Dialog dialog)
						{
						
						}
						
						@Override
						public void onConfirm(Dialog dialog)
						{
							Intent intent = new Intent(liveTVActivity, SettingListActivity.class);
							intent.putExtra("connectionInfoModel", info);
							liveTVActivity.startActivity(intent);
						}
					});
				}
				else
				{
					Toast.makeText(liveTVActivity, liveTVActivity.getResources().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
				}
				
				
			}
		});
		
		closeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(popupWindow != null)
				{
					popupWindow.dismiss();
				}
			}
		});
		
		if(popupWindow != null && view != null)
		{
			popupWindow.showAsDropDown(view, 0, 0);
		}
	}
	
	/**
	 * A stream id that contains "http" is already a full url and is used as is; otherwise
	 * CommonUtils builds a live url from the connection with the "ts" extension argument. The url
	 * then goes to the external player named by package_name.
	 */
	private void playChannel(LiveChannelModel channelModel, String package_name)
	{
		String streamingUrl = null;
		
		if(channelModel.getStream_id().contains("http"))
		{
			streamingUrl = channelModel.getStream_id();
		}
		else
		{
			streamingUrl = CommonUtils.buildStreamUrl(liveTVActivity, connectionInfo, "live", channelModel.getStream_id(), "ts");
		}
		
		if(streamingUrl != null)
		{
			CommonUtils.openExternalPlayer(liveTVActivity, package_name, streamingUrl);
		}
	}
	
	/**
	 * Shows a list in the grid, creating a new ChannelAdapter on each call. The parameter shadows
	 * the field, so click and selection callbacks index into the list actually shown, which may be
	 * a filtered copy. On TV devices the grid is a single non-looping column; elsewhere it uses a
	 * one-column grid manager. Selection moves to the playing channel when the activity finds it
	 * in the list, and the guide panel shows that channel. An empty or null list hides the grid
	 * and focuses the no-channel message.
	 */
	private void displayChannels(List<BaseModel> channelList)
	{
		// A one-element array so the anonymous listener can replace the row it last marked as
		// selected.
		final View[] previousView = new View[]{null};
		if(channelList != null && channelList.size() > 0)
		{
			channelGrid.setVisibility(View.VISIBLE);
			noChannelText.setVisibility(View.GONE);
			channelAdapter = new ChannelAdapter(liveTVActivity, channelList, liveTVActivity.currentlyPlayingModel, true, new ChannelAdapter.ChannelAdapterListener()
			{
				@Override
				public void onItemFocused(int focusType)
				{
				
				}
				
				@Override
				public void onItemFocusLost(int focusType)
				{
				
				}
				
				@Override
				public void onChannelPlay(RecyclerView.ViewHolder viewHolder, LiveChannelModel channel, int position, String packageName, boolean isFav)
				{
					LiveClassicFragment2.this.onChannelClickWithFlag(channelList, channel, position, packageName, isFav);
				}
				
				@Override
				public void onChannelClick(RecyclerView.ViewHolder viewHolder, LiveChannelModel channel, int position)
				{
					LiveClassicFragment2.this.onChannelClick(channelList, channel, position, AppConstants.DEFAULT_PLAYER);
					updateEpgInfo(channelList.get(position));
				}
			}, connectionInfo);
			
			if(CommonUtils.isTvDevice(liveTVActivity))
			{
				channelGrid.setNumColumns(1);
				channelGrid.setLoop(false);
			}
			else
			{
				channelGrid.setLayoutManager(new GridLayoutManager(liveTVActivity, 1));
			}
			
			channelGrid.setPreserveFocusAfterLayout(true);
			channelGrid.setAdapter(channelAdapter);
			
			final int selectedPosition = liveTVActivity.getCurrentChannelIndex(channelList);
			if(selectedPosition != -1)
			{
				channelGrid.setSelectedPosition(selectedPosition);
			}
			
			channelGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener()
			{
				@Override
				public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition)
				{
					super.onChildViewHolderSelected(parent, child, position, subposition);
					try
					{
						if(previousView[0] != null)
						{
							previousView[0].setSelected(false);
						}
						
						ChannelAdapter.ChannelViewHolder channelViewHolder = (ChannelAdapter.ChannelViewHolder) child;
						previousView[0] = channelViewHolder.itemView;
						previousView[0].setSelected(true);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						// Placed in finally so the guide and selectedChannelPosition update even
						// if the holder cast fails.
						updateEpgInfo(channelList.get(position));
						selectedChannelPosition = position;
					}
				}
			});
			
			channelGrid.requestFocus();
			updateEpgInfo(liveTVActivity.currentlyPlayingModel);
			
		}
		else
		{
			channelGrid.setVisibility(View.GONE);
			noChannelText.setVisibility(View.VISIBLE);
			noChannelText.requestFocus();
		}
	}
	
	/**
	 * In television UI mode the whole cast frame is hidden. Elsewhere exactly one of the cast on
	 * and off buttons shows, depending on whether a cast session exists.
	 */
	public void updateCastButtons()
	{
		UiModeManager modeManager = (UiModeManager) liveTVActivity.getSystemService(Context.UI_MODE_SERVICE);
		boolean is_tv = false;
		if(modeManager != null && modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
		{
			AppUtils.log("yiMode123_", String.valueOf(modeManager.getCurrentModeType()));
			is_tv = true;
		}
		
		if(!is_tv)
		{
			if(AppFlags.castSession != null)
			{
				castOnButton.setVisibility(View.VISIBLE);
				castOffButton.setVisibility(View.GONE);
			}
			else
			{
				castOffButton.setVisibility(View.VISIBLE);
				castOnButton.setVisibility(View.GONE);
			}
		}
		else
		{
			castFrame.setVisibility(View.GONE);
		}
		
	}
	
}
