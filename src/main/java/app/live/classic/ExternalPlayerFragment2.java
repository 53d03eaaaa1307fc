/*
 * Manages external video players inside SettingsFragmentActivity using one grid for two modes. In
 * list mode the grid shows the players saved in AppDatabase; in the add form it shows installed
 * apps found by a scan for apps that can open a video file. The addingMode flag records which mode
 * is showing and drives the header title, the add button and what Back does. playerSelected,
 * copied from the host's playerSelection, means the screen was opened only to pick a player, so
 * saving or backing out finishes the activity. Database and scan work run on BackgroundTask
 * subclasses whose post-execute steps hand their lists to setPlayerItems or setScannedItems.
 */
package app.live.classic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.SettingsFragmentActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.ExternalPlayerModel;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

import app.network.task.BackgroundTask;
import app.vod.adapter.ExternalPlayerAdapter;
import app.vod.adapter.PopupMenuAdapter;
import app.util.AppConstants;
import app.common.CommonUtils;
import app.database.AppDatabase;
import app.util.AppUtils;

public class ExternalPlayerFragment2 extends Fragment implements View.OnClickListener {

    /**
     * Taken from the host in initFromActivity; while it is null, neither mode is started.
     */
    private ConnectionInfoModel connectionInfo;
    /**
     * Adapter for the saved-player list, replaced on every reload.
     */
    private ExternalPlayerAdapter playerAdapter;
    private VerticalGridView gridView;
    private ProgressBar progressBar;
    private TextView noPlayerText;
    private LinearLayout emptyLayout;
    private SettingsFragmentActivity settingsActivity;
    /**
     * Copied from the host's playerSelection. When true, a save or a header Back finishes the
     * activity instead of returning to the list.
     */
    private boolean playerSelected = false;
    /**
     * True while the add form is shown. showAddForm sets it and showPlayerList clears it.
     */
    private boolean addingMode = false;
    /**
     * At most one popup is kept; showPlayerPopup dismisses the previous one before creating
     * another.
     */
    private PopupWindow popupWindow;
    private String param1Value;
    private String param2Value;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The static helpers below forward to private members, so the inner task classes and anonymous
     * listeners can reach them through an explicit instance.
     */
    public static void openAddForm(ExternalPlayerFragment2 instance) {
        instance.showAddForm();
    }

    public static boolean isAddingMode(ExternalPlayerFragment2 instance) {
        return instance.addingMode;
    }

    public static void onPlayersLoaded(ExternalPlayerFragment2 instance, List playerList) {
        instance.setPlayerItems(playerList);
    }

    public static TextView getNoPlayerText(ExternalPlayerFragment2 instance) {
        return instance.noPlayerText;
    }

    public static void onPlayersScanned(ExternalPlayerFragment2 instance, List playerList) {
        instance.setScannedItems(playerList);
    }

    public static void openPlayerPopup(ExternalPlayerFragment2 instance, View item, List items, int pos) {
        instance.showPlayerPopup(item, items, pos);
    }

    public static void selectExternalPlayer(ExternalPlayerFragment2 instance, ExternalPlayerModel model) {
        instance.saveExternalPlayer(model);
    }

    public static void removePlayer(ExternalPlayerFragment2 instance, List items, int pos) {
        instance.deletePlayer(items, pos);
    }

    public static PopupWindow getPopupWindow(ExternalPlayerFragment2 instance) {
        return instance.popupWindow;
    }

    public static boolean isPlayerSelected(ExternalPlayerFragment2 instance) {
        return instance.playerSelected;
    }

    public static void backToPlayerList(ExternalPlayerFragment2 instance) {
        instance.showPlayerList();
    }

    public static SettingsFragmentActivity getSettingsActivity(ExternalPlayerFragment2 instance) {
        return instance.settingsActivity;
    }

    public static ProgressBar getProgressBar(ExternalPlayerFragment2 instance) {
        return instance.progressBar;
    }

    public static LinearLayout getEmptyLayout(ExternalPlayerFragment2 instance) {
        return instance.emptyLayout;
    }

    public static VerticalGridView getGridView(ExternalPlayerFragment2 instance) {
        return instance.gridView;
    }

    /**
     * Inserts the chosen player on a background thread. Afterwards, pick mode finishes the host
     * activity; otherwise showPlayerList reloads the saved list and leaves adding mode.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveExternalPlayer(ExternalPlayerModel model) {
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(final Void... params) {
                AppDatabase.getInstance(getSettingsActivity(ExternalPlayerFragment2.this)).addExternalPlayer(model);
                return null;
            }

            @Override
            public void onPostExecute(Void response) {
                super.onPostExecute(response);
                if (isPlayerSelected(ExternalPlayerFragment2.this)) {
                    getSettingsActivity(ExternalPlayerFragment2.this).finish();
                } else {
                    backToPlayerList(ExternalPlayerFragment2.this);
                }
            }
        }.execute();
    }

    /**
     * Called after bindViews, so the progress bar, grid and empty views exist before either task
     * starts. If connectionInfo is null, no task runs and the layout stays as inflated.
     */
    private void initFromActivity() {
        connectionInfo = settingsActivity.connectionInfoModel;
        playerSelected = settingsActivity.playerSelection;
        if (connectionInfo != null) {
            if (playerSelected) {
                showAddForm();
            } else {
                showPlayerList();
            }
        }
    }

    /**
     * Besides binding this fragment's views, it sets the listeners of the host's shared header
     * buttons; setOnClickListener replaces whatever listener those buttons had.
     */
    private void bindViews(View view) {
        gridView = view.findViewById(R.id.recycler_external_player);
        noPlayerText = view.findViewById(R.id.text_no_player_found);
        progressBar = view.findViewById(R.id.progressBar);
        emptyLayout = view.findViewById(R.id.linear_no_external_player_added);
        emptyLayout.setOnClickListener(this);
        settingsActivity.header.btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddForm(ExternalPlayerFragment2.this);
            }
        });
        // Back has three outcomes. In the add form opened from the list, it returns to the list.
        // In the add form opened for picking a player, it finishes the activity. In list mode, it
        // always finishes the activity.
        settingsActivity.header.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAddingMode(ExternalPlayerFragment2.this)) {
                    if (isPlayerSelected(ExternalPlayerFragment2.this)) {
                        getSettingsActivity(ExternalPlayerFragment2.this).finish();
                    } else {
                        backToPlayerList(ExternalPlayerFragment2.this);
                    }
                } else {
                    getSettingsActivity(ExternalPlayerFragment2.this).finish();
                }
            }
        });
    }

    /**
     * addingMode is cleared before the load starts, so Back and handleBackPress already treat the
     * screen as the list while the data loads.
     */
    private void showPlayerList() {
        addingMode = false;
        settingsActivity.header.btnAdd.setVisibility(View.VISIBLE);
        settingsActivity.header.textTitle.setText(settingsActivity.getString(R.string.settings_external_player));
        new PlayerLoadTask().execute();
    }

    /**
     * Removes the player on a background thread and then reloads the list. The player is read from
     * the list by position inside the background step, so that list must not change while the task
     * runs.
     */
    @SuppressLint("StaticFieldLeak")
    private void deletePlayer(final List players, final int position) {
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(final Void... params) {
                ExternalPlayerModel externalPlayerModel = (ExternalPlayerModel) players.get(position);
                AppDatabase.getInstance(getSettingsActivity(ExternalPlayerFragment2.this)).removeExternalPlayer((ExternalPlayerModel) players.get(position));
                // Any player preference pointing at the removed player falls back to the default
                if (MyApplication.getInstance().getPrefManager().getPlayerPackage5().equalsIgnoreCase(externalPlayerModel.getPlayer_package_name())) {
                    // Each of the seven stored player packages is compared case-insensitively with
                    // the removed package and reset on a match. For example, if slots 1 and 5 held
                    // the removed package, both now hold DEFAULT_PLAYER.
                    MyApplication.getInstance().getPrefManager().setPlayerPackage5(AppConstants.DEFAULT_PLAYER);
                }
                if (MyApplication.getInstance().getPrefManager().getPlayerPackage1().equalsIgnoreCase(externalPlayerModel.getPlayer_package_name())) {
                    MyApplication.getInstance().getPrefManager().setPlayerPackage1(AppConstants.DEFAULT_PLAYER);
                }
                if (MyApplication.getInstance().getPrefManager().getPlayerPackage2().equalsIgnoreCase(externalPlayerModel.getPlayer_package_name())) {
                    MyApplication.getInstance().getPrefManager().setPlayerPackage2(AppConstants.DEFAULT_PLAYER);
                }
                if (MyApplication.getInstance().getPrefManager().getPlayerPackage3().equalsIgnoreCase(externalPlayerModel.getPlayer_package_name())) {
                    MyApplication.getInstance().getPrefManager().setPlayerPackage3(AppConstants.DEFAULT_PLAYER);
                }
                if (MyApplication.getInstance().getPrefManager().getPlayerPackage4().equalsIgnoreCase(externalPlayerModel.getPlayer_package_name())) {
                    MyApplication.getInstance().getPrefManager().setPlayerPackage4(AppConstants.DEFAULT_PLAYER);
                }
                if (MyApplication.getInstance().getPrefManager().getPlayerPackage6().equalsIgnoreCase(externalPlayerModel.getPlayer_package_name())) {
                    MyApplication.getInstance().getPrefManager().setPlayerPackage6(AppConstants.DEFAULT_PLAYER);
                }
                if (MyApplication.getInstance().getPrefManager().getPlayerPackage7().equalsIgnoreCase(externalPlayerModel.getPlayer_package_name())) {
                    MyApplication.getInstance().getPrefManager().setPlayerPackage7(AppConstants.DEFAULT_PLAYER);
                }
                return null;
            }

            @Override
            public void onPostExecute(Void response) {
                super.onPostExecute(response);
                backToPlayerList(ExternalPlayerFragment2.this);
            }
        }.execute();
    }

    /**
     * Runs a fresh scan every time the form opens; results are not cached.
     */
    private void showAddForm() {
        addingMode = true;
        settingsActivity.header.btnAdd.setVisibility(View.GONE);
        settingsActivity.header.textTitle.setText(settingsActivity.getString(R.string.external_player_add_new_player));
        new PlayerScanTask().execute();
    }

    /**
     * Stores both strings in the arguments bundle, which onCreate reads back when the arguments
     * are present.
     */
    public static ExternalPlayerFragment2 newInstance(String param1, String param2) {
        ExternalPlayerFragment2 fragment = new ExternalPlayerFragment2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the long-press menu with Remove and Close entries. The choice is matched by comparing
     * the label text with the same string resource that built it. The popup is dismissed whichever
     * entry is chosen.
     */
    private void showPlayerPopup(View clickedView, final List items, final int pos) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        LayoutInflater layoutInflater
                = (LayoutInflater) settingsActivity.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View popupView = layoutInflater.inflate(R.layout.layout_popup, null);
        RecyclerView recyclerPopup = popupView.findViewById(R.id.recycler_popup);
        recyclerPopup.setLayoutManager(new LinearLayoutManager(settingsActivity));
        // Width comes from a dimension resource and height wraps the content. The final true makes
        // the popup focusable, so it takes key and D-pad input while open.
        popupWindow = new PopupWindow(popupView, (int) settingsActivity.getResources().getDimension(R.dimen.popup_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        final ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add(settingsActivity.getString(R.string.external_player_remove));
        menuItems.add(settingsActivity.getString(R.string.popup_close));
        PopupMenuAdapter popUpAdapter = new PopupMenuAdapter(settingsActivity, menuItems, new PopupMenuAdapter.PopupMenuListener() {
            @Override
            public void onItemClick(PopupMenuAdapter.PopupMenuViewHolder holder, int position) {
                String selectedItem = menuItems.get(position);
                if (selectedItem.equals(getSettingsActivity(ExternalPlayerFragment2.this).getString(R.string.external_player_remove))) {
                    removePlayer(ExternalPlayerFragment2.this, items, pos);
                }
                getPopupWindow(ExternalPlayerFragment2.this).dismiss();
            }
        });
        recyclerPopup.setAdapter(popUpAdapter);
        // The popup is only shown when there is an anchor view.
        if (popupWindow != null && clickedView != null) {
            popupWindow.showAsDropDown(clickedView, 0, 0);
        }
    }

    /**
     * A non-empty list fills the grid; in that list a tap does nothing and a long press opens the
     * remove popup. A null or empty list instead shows and focuses the empty layout, whose click
     * opens the add form through onClick.
     */
    private void setPlayerItems(List playerList) {
        if (playerList != null && playerList.size() > 0) {
            gridView.setVisibility(View.VISIBLE);
            noPlayerText.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            final List<ExternalPlayerModel> players = playerList;
            playerAdapter = new ExternalPlayerAdapter(settingsActivity, players, new ExternalPlayerAdapter.ExternalPlayerListener() {
                @Override
                public void onItemClick(ExternalPlayerAdapter.ExternalPlayerViewHolder holder, int pos) {

                }

                @Override
                public void onItemLongClick(ExternalPlayerAdapter.ExternalPlayerViewHolder holder, int pos) {
                    openPlayerPopup(ExternalPlayerFragment2.this, holder.itemView, players, pos);
                }

                @Override
                public void onItemFocusChanged(ExternalPlayerAdapter.ExternalPlayerViewHolder holder, int pos, boolean hasFocus) {

                }
            });
            // On TV the VerticalGridView is kept at one column. On other devices a plain vertical
            // LinearLayoutManager is set on it instead.
            if (CommonUtils.isTvDevice(settingsActivity)) {
                gridView.setNumColumns(1);
            } else {
                RecyclerView.LayoutManager layoutManager =
                        new LinearLayoutManager(settingsActivity);
                gridView.setLayoutManager(layoutManager);
            }
            gridView.setAdapter(playerAdapter);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            noPlayerText.setVisibility(View.GONE);
            emptyLayout.requestFocus();
        }
    }

    /**
     * Same layout logic as setPlayerItems, but here a tap saves the tapped player. A null or empty
     * scan shows and focuses the no-player text rather than the empty layout, because the empty
     * layout's click would just start another scan.
     */
    private void setScannedItems(List items) {
        if (items != null && items.size() > 0) {
            gridView.setVisibility(View.VISIBLE);
            noPlayerText.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            final List<ExternalPlayerModel> players = items;
            ExternalPlayerAdapter detectedPlayersAdapter = new ExternalPlayerAdapter(settingsActivity, items, new ExternalPlayerAdapter.ExternalPlayerListener() {
                @Override
                public void onItemClick(ExternalPlayerAdapter.ExternalPlayerViewHolder holder, int pos) {
                    selectExternalPlayer(ExternalPlayerFragment2.this, players.get(pos));
                }

                @Override
                public void onItemLongClick(ExternalPlayerAdapter.ExternalPlayerViewHolder holder, int pos) {
                }

                @Override
                public void onItemFocusChanged(ExternalPlayerAdapter.ExternalPlayerViewHolder holder, int pos, boolean hasFocus) {

                }
            });
            if (CommonUtils.isTvDevice(settingsActivity)) {
                gridView.setNumColumns(1);
            } else {
                RecyclerView.LayoutManager layoutManager =
                        new LinearLayoutManager(settingsActivity);
                gridView.setLayoutManager(layoutManager);
            }
            gridView.setAdapter(detectedPlayersAdapter);
        } else {
            emptyLayout.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            noPlayerText.setVisibility(View.VISIBLE);
            noPlayerText.requestFocus();
        }
    }

    /**
     * The host must be a SettingsFragmentActivity or the cast throws. It is cached here so that it
     * is set before onCreateView binds views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsActivity = (SettingsFragmentActivity) getActivity();
        if (getArguments() != null) {
            param1Value = getArguments().getString(ARG_PARAM1);
            param2Value = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_add_external_player, container, false);
        bindViews(view);
        // Must follow bindViews, because initFromActivity starts tasks that touch the bound views.
        initFromActivity();
        return view;
    }

    /**
     * Returns true when it handled the press, which happens only in an add form opened from the
     * list; it then returns to the list. In pick mode or list mode it returns false, leaving the
     * press to the caller.
     */
    public boolean handleBackPress() {
        if (addingMode && !playerSelected) {
            showPlayerList();
            return true;
        }
        return false;
    }

    /**
     * Only the empty layout is registered with this listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_no_external_player_added:
                showAddForm();
                break;
        }
    }

    /**
     * onPreExecute hides every content view and shows the progress bar, doInBackground scans
     * installed apps, and onPostExecute hides the progress bar and passes the results to
     * setScannedItems.
     */
    @SuppressLint("StaticFieldLeak")
    public class PlayerScanTask extends BackgroundTask<Void, Void> {

        private List<ExternalPlayerModel> detectedPlayers;

        private PlayerScanTask() {
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        private void scanInstalledPlayers() {
            // Created before any query, so if the scan throws later, onPostExecute still delivers
            // whatever was added. setScannedItems also treats null as empty.
            detectedPlayers = new ArrayList<>();
            final PackageManager packMan = getSettingsActivity(ExternalPlayerFragment2.this).getPackageManager();
            // Apps that can open a local video file
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://"), "video/*");
            // MATCH_DEFAULT_ONLY keeps only activities that accept the default category. An app
            // with several matching activities can appear more than once, because each ResolveInfo
            // becomes its own model.
            List<ResolveInfo> resInfoList = packMan.queryIntentActivities(i, PackageManager.GET_RESOLVED_FILTER | PackageManager.MATCH_DEFAULT_ONLY);
            for (int j = 0; j < resInfoList.size(); j++) {
                ResolveInfo resolveInfo = resInfoList.get(j);
                AppUtils.log("field1234_", String.valueOf(resolveInfo.activityInfo.packageName));
                ExternalPlayerModel model = new ExternalPlayerModel();
                model.setPlayer_name(resolveInfo.loadLabel(packMan).toString());
                model.setPlayer_package_name(resolveInfo.activityInfo.packageName);
                detectedPlayers.add(model);

            }


        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            getEmptyLayout(ExternalPlayerFragment2.this).setVisibility(View.GONE);
            getNoPlayerText(ExternalPlayerFragment2.this).setVisibility(View.GONE);
            getProgressBar(ExternalPlayerFragment2.this).setVisibility(View.VISIBLE);
            getProgressBar(ExternalPlayerFragment2.this).requestFocus();
            getGridView(ExternalPlayerFragment2.this).setVisibility(View.GONE);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.O)
        public Void doInBackground(final Void... params) {
            // Any exception is caught and logged, so the task still reaches onPostExecute and the
            // progress bar is hidden.
            try {
                scanInstalledPlayers();
            } catch (Exception e) {
                AppUtils.log("field1234_ee", String.valueOf(e));
            }
            return null;
        }

        @Override
        public void onPostExecute(Void response) {
            super.onPostExecute(response);
            getProgressBar(ExternalPlayerFragment2.this).setVisibility(View.GONE);
            onPlayersScanned(ExternalPlayerFragment2.this, detectedPlayers);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class PlayerLoadTask extends BackgroundTask<Void, Void> {

        /**
         * Filled in the background step and read in onPostExecute. A null or empty result shows
         * the empty layout.
         */
        public List<ExternalPlayerModel> savedPlayers;

        private PlayerLoadTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            getProgressBar(ExternalPlayerFragment2.this).setVisibility(View.VISIBLE);
            getProgressBar(ExternalPlayerFragment2.this).requestFocus();
            getEmptyLayout(ExternalPlayerFragment2.this).setVisibility(View.GONE);
            getGridView(ExternalPlayerFragment2.this).setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground(final Void... params) {
            savedPlayers = AppDatabase.getInstance(getSettingsActivity(ExternalPlayerFragment2.this)).getExternalPlayers();
            return null;
        }

        @Override
        public void onPostExecute(Void response) {
            super.onPostExecute(response);
            getProgressBar(ExternalPlayerFragment2.this).setVisibility(View.GONE);
            onPlayersLoaded(ExternalPlayerFragment2.this, savedPlayers);
        }
    }

}
