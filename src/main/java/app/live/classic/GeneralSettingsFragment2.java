/*
 * Shows the background-image part of the general settings screen inside SettingGeneralActivity. It
 * inflates the shared settings layout, hides the auto-update and auto-start rows, and lets the
 * user choose between automatic and manual background change. onCreate caches the host activity,
 * then onCreateView binds the views and calls refreshState. refreshState reads the pref manager
 * and the remote config to set each row's selection and visibility and to fill the image list.
 * Picking an image stores it in AppFlags and the preferences, loads it into the host's background
 * image view and sets the host's backgroundChanged flag, which refreshState clears each time the
 * view is built.
 */
package app.live.classic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.SettingGeneralActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.RemoteConfigModel;

import java.util.ArrayList;
import java.util.Set;

import app.vod.adapter.BackgroundImageAdapter;
import app.utils.AppFlags;
import com.bumptech.glide.Glide;

public class GeneralSettingsFragment2 extends Fragment implements View.OnClickListener {

    private static final String SEARCH_HISTORY_KEY = "UniversalSearchHistory";
    private static final String MEDIA_TYPE_KEY = "media_type";

    /**
     * Copied from the host activity in onCreate.
     */
    public ConnectionInfoModel connectionInfo;

    private LinearLayout autoStartLayout, autoChangeLayout, manualChangeLayout, autoUpdateChannelLayout, autoUpdateEpgLayout, autoUpdateMovieLayout, autoUpdateShowsLayout;
    private RecyclerView backgroundRecycler;
    /**
     * Host activity cast in onCreate; the fragment must be attached to a SettingGeneralActivity or
     * that cast throws.
     */
    private SettingGeneralActivity settingsActivity;
    private boolean pendingChange;

    /**
     * Static accessor that the anonymous image listener uses to reach the host activity through an
     * explicit instance.
     */
    public static SettingGeneralActivity getSettingsActivity(GeneralSettingsFragment2 instance) {
        return instance.settingsActivity;
    }

    /**
     * Assumes bindViews has already run, because every layout field it touches is assigned there.
     */
    private void refreshState() {
        settingsActivity.backgroundChanged = false;

       if (MyApplication.getInstance().getPrefManager().isAutoStartEnabled()) {

            autoStartLayout.setSelected(true);

        } else {

            autoStartLayout.setSelected(false);

        }

       // The two background choices exclude each other, so exactly one row is marked selected. The
       // image list is visible only in manual mode.
       if (MyApplication.getInstance().getPrefManager().isBackgroundAutoChange()) {

            backgroundRecycler.setVisibility(View.GONE);
            autoChangeLayout.setSelected(true);
            manualChangeLayout.setSelected(false);

        } else {

            backgroundRecycler.setVisibility(View.VISIBLE);
            autoChangeLayout.setSelected(false);
            manualChangeLayout.setSelected(true);
        }

        // The remote config decides which background options are offered at all. When it is null,
        // both rows keep the visibility the layout gives them.
        RemoteConfigModel remoteConfigModel = MyApplication.getInstance().getPrefManager().getRemoteConfig();
        if (remoteConfigModel != null) {
            if (remoteConfigModel.isBackground_auto_change()) {
                autoChangeLayout.setVisibility(View.VISIBLE);
            } else {
                autoChangeLayout.setVisibility(View.GONE);
            }
            if (remoteConfigModel.isBackground_mannual_change()) {
                manualChangeLayout.setVisibility(View.VISIBLE);
            } else {
                manualChangeLayout.setVisibility(View.GONE);
            }
        }
        // The Set is copied into an ArrayList because the adapter takes a list, so the item order
        // follows the set's iteration order. A null set leaves the recycler without an adapter.
        if (MyApplication.getInstance().getPrefManager().getRemoteConfig() != null) {
            Set<String> imageBackgroundList = MyApplication.getInstance().getPrefManager().getRemoteConfig().getImageBackArray();
            if (imageBackgroundList != null) {
                ArrayList<String> imageList = new ArrayList<>();
                imageList.addAll(imageBackgroundList);
                setupBackgroundList(imageList);
            }
        }

    }

    private void bindViews(View view) {
        autoStartLayout = view.findViewById(R.id.ll_auto_start);
        autoChangeLayout = view.findViewById(R.id.ll_auto_change);
        autoUpdateChannelLayout = view.findViewById(R.id.ll_auto_updatechannel);
        autoUpdateEpgLayout = view.findViewById(R.id.ll_auto_update_epg);
        autoUpdateMovieLayout = view.findViewById(R.id.ll_auto_update_movie);
        autoUpdateShowsLayout = view.findViewById(R.id.ll_auto_update_shows);
        manualChangeLayout = view.findViewById(R.id.ll_manual_change);

        backgroundRecycler = view.findViewById(R.id.recycler_background);

        // These rows belong to AutoUpdateSettingsFragment, which inflates the same layout, so this
        // page hides them.
        autoUpdateChannelLayout.setVisibility(View.GONE);
        autoUpdateEpgLayout.setVisibility(View.GONE);
        autoUpdateMovieLayout.setVisibility(View.GONE);
        autoUpdateShowsLayout.setVisibility(View.GONE);

        autoStartLayout.setVisibility(View.GONE);

        autoChangeLayout.setOnClickListener(this);
        manualChangeLayout.setOnClickListener(this);

    }

    /**
     * A null or empty list hides the recycler. This can override the VISIBLE that refreshState
     * sets in manual mode, so manual mode with no images shows no list.
     */
    private void setupBackgroundList(ArrayList<String> backgroundItems) {
        if (backgroundItems != null && backgroundItems.size() > 0) {
            BackgroundImageAdapter backgroundImageAdapter = new BackgroundImageAdapter(settingsActivity, backgroundItems, new BackgroundImageAdapter.BackgroundImageListener() {
                @Override
                public void onItemClick(BackgroundImageAdapter.BackgroundImageViewHolder holder, int pos, String imageItem) {
                    // The choice goes into the global AppFlags field and is also persisted through
                    // the pref manager.
                    AppFlags.selectedBackground = imageItem;
                    MyApplication.getInstance().getPrefManager().setSelectedBackground(AppFlags.selectedBackground);
                    Glide.with(getSettingsActivity(GeneralSettingsFragment2.this)).load(imageItem).into(getSettingsActivity(GeneralSettingsFragment2.this).binding.imageBackground);
                    getSettingsActivity(GeneralSettingsFragment2.this).binding.getRoot();
                    // Tells the host activity that a background was picked; refreshState resets it
                    // to false.
                    getSettingsActivity(GeneralSettingsFragment2.this).backgroundChanged = true;
                }

                @Override
                public void onItemFocusChanged(BackgroundImageAdapter.BackgroundImageViewHolder holder, int pos, String imageItem, boolean hasFocus) {
                }
            });
            // Horizontal, non-reversed row of thumbnails.
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(settingsActivity, LinearLayoutManager.HORIZONTAL, false);
            backgroundRecycler.setLayoutManager(layoutManager);
            backgroundRecycler.setAdapter(backgroundImageAdapter);
        } else {
            backgroundRecycler.setVisibility(View.GONE);
        }


    }

    /**
     * Builds a separate fragment with an empty argument bundle; nothing from the receiving
     * instance is used.
     */
    public GeneralSettingsFragment2 newInstance() {
        GeneralSettingsFragment2 fragment = new GeneralSettingsFragment2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done in onCreate so that settingsActivity is set before onCreateView calls bindViews and
        // refreshState.
        settingsActivity = (SettingGeneralActivity) getActivity();
        connectionInfo = settingsActivity.connectionInfoModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_general, container, false);
        bindViews(view);
        // Must follow bindViews, since refreshState reads the bound layout fields.
        refreshState();
        return view;
    }

    /**
     * The preference is written first, then the rows are updated exactly as refreshState would, so
     * the screen matches the saved value without a rebuild. For example, tapping manual saves
     * false, shows the image list and selects only the manual row.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_auto_change:
                MyApplication.getInstance().getPrefManager().setBackgroundAutoChange(true);
                backgroundRecycler.setVisibility(View.GONE);
                autoChangeLayout.setSelected(true);
                manualChangeLayout.setSelected(false);
                break;
            case R.id.ll_manual_change:
                MyApplication.getInstance().getPrefManager().setBackgroundAutoChange(false);
                backgroundRecycler.setVisibility(View.VISIBLE);
                autoChangeLayout.setSelected(false);
                manualChangeLayout.setSelected(true);
                break;
        }
    }

}
