/*
 * Lists every launcher activity installed on the device in a grid, sorted by display name, and
 * opens the chosen app when an item is clicked. onCreateView binds the grid and progress bar and
 * starts LoadPlayersTask. The task hides the grid while it queries the package manager, then
 * passes the list to populateAdapter, which builds the adapter and picks the column layout.
 * populateAdapter also tracks the selected grid position in selectedIndex, which handleKeyEvent
 * reads to move focus from the first row up to the activity's top menu. The host must be a
 * SettingsFragmentActivity, since both the loader and the key handler use it.
 */
package app.live.classic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.task.BackgroundTask;
import app.vod.adapter.ExternalPlayerAdapter;
import app.common.CommonUtils;
import app.util.AppUtils;

import com.pml.media.player.R;
import com.purple.iptv.player.activities.SettingsFragmentActivity;
import com.purple.iptv.player.models.ExternalPlayerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExternalPlayerFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Column count for the TV grid; the first-row check in handleKeyEvent uses it on TV devices.
     */
    private static final int SPAN_COUNT = 6;
    private String mParam1;
    private String mParam2;
    private SettingsFragmentActivity settingsActivity;
    private ExternalPlayerAdapter playerAdapter;
    private VerticalGridView appGrid;
    private ProgressBar progressBar;
    /**
     * Adapter position of the grid item last reported as selected; it starts at 0 and is updated
     * by the listener set in populateAdapter.
     */
    private int selectedIndex = 0;

    public ExternalPlayerFragment() {
        // Required empty public constructor
    }

    private void loadPlayers() {
        new LoadPlayersTask().execute();
    }

    private void bindViews(View view) {
        appGrid = view.findViewById(R.id.recycler_app_list);
        progressBar = view.findViewById(R.id.progressBar);
    }

    private boolean isSystemApp(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ExternalPlayerFragment.
     */
    public static ExternalPlayerFragment newInstance(String param1, String param2) {
        ExternalPlayerFragment fragment = new ExternalPlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null or empty list hides the grid, and because onPostExecute has already hidden the
     * progress bar, the screen then shows neither. Otherwise the grid is shown with a new adapter
     * over the same list that the click listener indexes into.
     */
    private void populateAdapter(List<ExternalPlayerModel> externalPlayerList) {

        if (externalPlayerList != null && externalPlayerList.size() > 0) {
            appGrid.setVisibility(View.VISIBLE);
            final List<ExternalPlayerModel> list = externalPlayerList;
            final ExternalPlayerAdapter playerAdapter = new ExternalPlayerAdapter(settingsActivity, externalPlayerList, new ExternalPlayerAdapter.ExternalPlayerListener() {
                @Override
                public void onItemClick(ExternalPlayerAdapter.ExternalPlayerViewHolder holder, int pos) {
                    ExternalPlayerModel selectedPlayer = list.get(pos);
                    // Launches the package of the clicked item through the launch intent the
                    // package manager returns for it.
                    Intent launchIntent = settingsActivity.getPackageManager().getLaunchIntentForPackage(selectedPlayer.getPlayer_package_name());
                    settingsActivity.startActivity(launchIntent);
                }

                @Override
                public void onItemLongClick(ExternalPlayerAdapter.ExternalPlayerViewHolder holder, int pos) {

                }
            });
            // On TV devices the leanback grid keeps its own layout with SPAN_COUNT columns; on
            // other devices a 5-column GridLayoutManager is set, which LiveVerticalGridView turns
            // into 5 columns of its own layout, so the selection listener still reports.
            if (CommonUtils.isTvDevice(settingsActivity))
                appGrid.setNumColumns(SPAN_COUNT);
            else
                appGrid.setLayoutManager(new GridLayoutManager(settingsActivity, 5));
            appGrid.setAdapter(playerAdapter);
            appGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    super.onChildViewHolderSelected(parent, child, position, subposition);
                    selectedIndex = position;
                }
            });

        } else
            appGrid.setVisibility(View.GONE);
    }

    // Pressing up from the first row of the app list moves focus to the activity's header
    public boolean handleKeyEvent(int keyCode, KeyEvent keyEvent) {
        // Focus jumps to the top menu only when the app list has focus and the selected position
        // is in the first row: SPAN_COUNT columns on TV devices, 5 elsewhere. Every other case
        // returns false, leaving the event to other handlers.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (settingsActivity.getCurrentFocus() == null || settingsActivity.getCurrentFocus().getId() != R.id.parent_app_list)
                    return false;
                if (selectedIndex < (CommonUtils.isTvDevice(settingsActivity) ? SPAN_COUNT : 5)) {
                    settingsActivity.binding.topMenu.requestFocus();
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails unless the host is a SettingsFragmentActivity, which the loader and
        // handleKeyEvent both rely on.
        settingsActivity = (SettingsFragmentActivity) getActivity();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_app_list, container, false);
        bindViews(view);

        // Loading starts each time the view is created, so coming back to this fragment rebuilds
        // the list from the package manager.
        loadPlayers();

        return view;
    }

    /**
     * Inner task bound to this fragment's views; its private constructor means only code in this
     * class can create it, which loadPlayers does. onPreExecute swaps the grid for the progress
     * bar, doInBackground fills players, and onPostExecute hides the bar and hands players to
     * populateAdapter.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadPlayersTask extends BackgroundTask<Void, Void> {
        private List<ExternalPlayerModel> players;

        private LoadPlayersTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            appGrid.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.requestFocus();
        }

        /**
         * Queries activities that match ACTION_MAIN with CATEGORY_LAUNCHER and sorts them
         * alphabetically by label with DisplayNameComparator. One model is added per activity, so
         * an app with two launcher activities appears twice under the same package name.
         */
        @RequiresApi(api = Build.VERSION_CODES.O)
        private void loadInstalledPlayers() {
            // players is created before any query runs, so a later failure leaves an empty or
            // partly filled list rather than null.
            players = new ArrayList<>();
            PackageManager packageManager = settingsActivity.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(intent, 0);

            Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(packageManager));

            for (int i = 0; i < pkgAppsList.size(); i++) {
                ResolveInfo resolveInfo = pkgAppsList.get(i);
                AppUtils.log("field1234_", String.valueOf(resolveInfo.activityInfo.packageName));
                String packageName = resolveInfo.activityInfo.packageName;
                ExternalPlayerModel player = new ExternalPlayerModel();
                player.setPlayer_name(resolveInfo.loadLabel(packageManager).toString());
                player.setPlayer_package_name(packageName);
                players.add(player);
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public Void doInBackground(Void... voids) {
            // Any exception is logged and swallowed, and onPostExecute still runs with whatever
            // players holds at that point.
            try {
                loadInstalledPlayers();
            } catch (Exception e) {
                AppUtils.log("field1234_ee", String.valueOf(e));
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            populateAdapter(players);
        }
    }


}
