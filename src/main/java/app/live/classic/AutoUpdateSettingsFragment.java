/*
 * Reuses the general settings layout to show only the auto-update toggles for channels, EPG,
 * movies, shows and, when the connection supports it, 24/7 channels. onCreate takes the host
 * SettingGeneralActivity and its connection info, then onCreateView inflates the layout and calls
 * bindViews. bindViews hides the background and auto-start rows, registers click handling and
 * marks each row selected from the stored preferences. Each row's selected state doubles as its
 * toggle value: a click flips it and writes the new value straight to the pref manager.
 */
package app.live.classic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.SettingGeneralActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;

public class AutoUpdateSettingsFragment extends Fragment implements View.OnClickListener {

    private static final String SEARCH_HISTORY_KEY = "UniversalSearchHistory";
    private static final String MEDIA_TYPE_KEY = "media_type";

    /**
     * Set in onCreate, before onCreateView, so bindViews can check whether 24/7 channels are
     * supported.
     */
    public ConnectionInfoModel connectionInfo;

    private LinearLayout autoStartLayout, autoChangeLayout, manualChangeLayout, autoUpdateChannelLayout, autoUpdateEpgLayout, autoUpdateMovieLayout, autoUpdateShowsLayout, autoUpdateChannel247Layout;
    private RecyclerView backgroundRecycler;
    private SettingGeneralActivity settingsActivity;
    private boolean pendingChange;

    private void bindViews(View view) {
        autoStartLayout = view.findViewById(R.id.ll_auto_start);
        autoChangeLayout = view.findViewById(R.id.ll_auto_change);
        autoUpdateChannelLayout = view.findViewById(R.id.ll_auto_updatechannel);
        autoUpdateEpgLayout = view.findViewById(R.id.ll_auto_update_epg);
        autoUpdateMovieLayout = view.findViewById(R.id.ll_auto_update_movie);
        autoUpdateShowsLayout = view.findViewById(R.id.ll_auto_update_shows);
        autoUpdateChannel247Layout = view.findViewById(R.id.ll_auto_updatechannel247);
        manualChangeLayout = view.findViewById(R.id.ll_manual_change);

        backgroundRecycler = view.findViewById(R.id.recycler_background);

        // These rows belong to GeneralSettingsFragment2, which inflates the same layout, so this
        // page hides them.
        autoStartLayout.setVisibility(View.GONE);
        backgroundRecycler.setVisibility(View.GONE);
        autoChangeLayout.setVisibility(View.GONE);
        manualChangeLayout.setVisibility(View.GONE);

        autoUpdateShowsLayout.setOnClickListener(this);
        autoUpdateMovieLayout.setOnClickListener(this);
        autoUpdateEpgLayout.setOnClickListener(this);
        autoUpdateChannelLayout.setOnClickListener(this);

        // The 24/7 channel option is only offered for connections that support it
        if (FetchDataActivity.isChannels247Supported(connectionInfo)) {
            // When 24/7 channels are not supported, the row keeps the layout's visibility and gets
            // no click listener, so onClick never receives its id.
            autoUpdateChannel247Layout.setVisibility(View.VISIBLE);
            autoUpdateChannel247Layout.setOnClickListener(this);
        }
        // Runs after every row has been looked up, since it sets selection on all of them.
        refreshToggles();
    }

    /**
     * Only marks rows whose preference is true. A false preference leaves the row in its inflated
     * state, which is unselected for a freshly inflated view.
     */
    private void refreshToggles() {

        if (MyApplication.getInstance().getPrefManager().isAutoUpdateChannels()) {
            autoUpdateChannelLayout.setSelected(true);
        }
        if (MyApplication.getInstance().getPrefManager().isAutoUpdateChannels247()) {
            autoUpdateChannel247Layout.setSelected(true);
        }
        if (MyApplication.getInstance().getPrefManager().isAutoUpdateEpg()) {
            autoUpdateEpgLayout.setSelected(true);
        }
        if (MyApplication.getInstance().getPrefManager().isAutoUpdateMovies()) {
            autoUpdateMovieLayout.setSelected(true);
        }
        if (MyApplication.getInstance().getPrefManager().isAutoUpdateShows()) {
            autoUpdateShowsLayout.setSelected(true);
        }

    }

    /**
     * Builds a separate fragment with an empty argument bundle; nothing from the receiving
     * instance is used.
     */
    public AutoUpdateSettingsFragment newInstance() {
        AutoUpdateSettingsFragment fragment = new AutoUpdateSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a SettingGeneralActivity or the cast throws.
        settingsActivity = (SettingGeneralActivity) getActivity();
        connectionInfo = settingsActivity.connectionInfoModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_general, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Each case reads the row's current selection, flips it and saves the flipped value. For
     * example, a selected channels row becomes unselected and setAutoUpdateChannels(false) is
     * stored; the next click selects it again and stores true. The view changes before the
     * preference write, so the row and the stored value stay in step after each click.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_auto_updatechannel:
                boolean autoUpdateChannels = true;
                if (autoUpdateChannelLayout.isSelected()) {
                    autoUpdateChannels = false;
                    autoUpdateChannelLayout.setSelected(false);
                } else {
                    autoUpdateChannels = true;
                    autoUpdateChannelLayout.setSelected(true);
                }
                if (autoUpdateChannels) {
                    MyApplication.getInstance().getPrefManager().setAutoUpdateChannels(true);
                } else {
                    MyApplication.getInstance().getPrefManager().setAutoUpdateChannels(false);
                }
                break;
            case R.id.ll_auto_updatechannel247:
                boolean autoUpdateChannels247 = true;
                if (autoUpdateChannel247Layout.isSelected()) {
                    autoUpdateChannels247 = false;
                    autoUpdateChannel247Layout.setSelected(false);
                } else {
                    autoUpdateChannels247 = true;
                    autoUpdateChannel247Layout.setSelected(true);
                }
                MyApplication.getInstance().getPrefManager().setAutoUpdateChannels247(autoUpdateChannels247);
                break;
            case R.id.ll_auto_update_epg:
                boolean autoUpdateEpg = true;
                if (autoUpdateEpgLayout.isSelected()) {
                    autoUpdateEpg = false;
                    autoUpdateEpgLayout.setSelected(false);
                } else {
                    autoUpdateEpg = true;
                    autoUpdateEpgLayout.setSelected(true);
                }
                if (autoUpdateEpg) {
                    MyApplication.getInstance().getPrefManager().setAutoUpdateEpg(true);
                } else {
                    MyApplication.getInstance().getPrefManager().setAutoUpdateEpg(false);
                }
                break;
            case R.id.ll_auto_update_movie:
                boolean autoUpdateMovies = true;
                if (autoUpdateMovieLayout.isSelected()) {
                    autoUpdateMovies = false;
                    autoUpdateMovieLayout.setSelected(false);
                } else {
                    autoUpdateMovies = true;
                    autoUpdateMovieLayout.setSelected(true);
                }
                if (autoUpdateMovies) {
                    MyApplication.getInstance().getPrefManager().setAutoUpdateMovies(true);
                } else {
                    MyApplication.getInstance().getPrefManager().setAutoUpdateMovies(false);
                }
                break;
            case R.id.ll_auto_update_shows:
                boolean autoUpdateShows = true;

                if (autoUpdateShowsLayout.isSelected()) {
                    autoUpdateShows = false;
                    autoUpdateShowsLayout.setSelected(false);
                } else {
                    autoUpdateShows = true;
                    autoUpdateShowsLayout.setSelected(true);
                }
                if (autoUpdateShows) {
                    MyApplication.getInstance().getPrefManager().setAutoUpdateShows(true);
                } else {
                    MyApplication.getInstance().getPrefManager().setAutoUpdateShows(false);
                }
                break;

        }
    }

}
