/*
 * Builds the settings menu as an ordered map from row label to action and shows the labels in a
 * ListView, followed by one extra toggle row for the simple overlay. The general rows open
 * SettingGeneralActivity with req_tag 1 to 3. The other rows open SettingsFragmentActivity with
 * req_tag 4, 5 or 19, and the VPN row appears only when the remote config turns VPN on and has a
 * VPN config. The video player row loads the saved external players off the main thread and offers
 * them in a single-choice dialog. Its last entry opens the external player page in pick mode, and
 * the dialog is shown again when that page returns.
 */
package com.purple.iptv.player.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.PrefManager;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.ExternalPlayerModel;
import com.purple.iptv.player.models.RemoteConfigModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.database.AppDatabase;
import app.network.task.BackgroundTask;
import app.util.AppConstants;
import app.util.AppUtils;

/** The list of settings pages; each row opens its page. */
public class SettingListActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to reopen the player dialog.
     */
    private static final int REQUEST_ADD_PLAYER = 4;

    /**
     * Insertion order sets the row order; because labels are the keys, a click finds its action by
     * the label text.
     */
    private final Map<String, Runnable> rows = new LinkedHashMap<>();
    private ConnectionInfoModel connectionInfoModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.settings);
        connectionInfoModel = (ConnectionInfoModel) getIntent().getSerializableExtra("connectionInfoModel");

        // The pages of SettingGeneralActivity: req_tag 1 P2P, 2 automatic updates, 3 background
        int[] generalPages = {R.string.settings_p2p, R.string.settings_auto_update, R.string.settings_background};
        // i + 1 gives req_tag 1, 2 and 3 in the same order as generalPages.
        for (int i = 0; i < generalPages.length; i++) {
            // Each intent is built once here and captured by its row's lambda.
            Intent page = new Intent(this, SettingGeneralActivity.class).putExtra("req_tag", i + 1)
                    .putExtra("req_name", getString(generalPages[i])).putExtra("connectionInfoModel", connectionInfoModel);
            rows.put(getString(generalPages[i]), () -> startActivity(page));
        }
        // SettingsFragmentActivity's pages: the video player, external players, installed apps, VPN
        rows.put(getString(R.string.settings_video_player), this::choosePlayer);
        rows.put(getString(R.string.settings_external_player), () -> openPage(4, R.string.settings_external_player));
        rows.put(getString(R.string.settings_installed_apps), () -> openPage(5, R.string.settings_installed_apps));
        RemoteConfigModel rc = MyApplication.getRemoteConfig();
        // Because this row is optional, rows holds 6 or 7 entries, which moves the toggle row's
        // index.
        if (rc != null && rc.isIs_vpn_on() && AppUtils.hasVpnConfig(rc)) {
            rows.put(getString(R.string.settings_vpn), () -> openPage(19, R.string.settings_vpn));
        }

        // Full screen shows the simpler overlay (LiveFullScreenFragment2) when this row is on
        PrefManager prefs = MyApplication.getInstance().getPrefManager();
        // names copies the map's labels and adds the toggle label last, so the toggle's index
        // equals rows.size(). For example, with the VPN row there are 7 rows at 0 to 6 and the
        // toggle is at 7.
        List<String> names = new ArrayList<>(rows.keySet());
        names.add(getString(prefs.isSimpleOverlay() ? R.string.settings_simple_overlay_on : R.string.settings_simple_overlay_off));
        ListView list = findViewById(R.id.list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_list_row, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position == rows.size()) {
                // The preference is flipped first, then the label is recomputed from the new value
                // and the adapter is refreshed in place.
                prefs.setSimpleOverlay(!prefs.isSimpleOverlay());
                names.set(position, getString(prefs.isSimpleOverlay() ? R.string.settings_simple_overlay_on : R.string.settings_simple_overlay_off));
                adapter.notifyDataSetChanged();
                return;
            }
            // Any other position maps back to its action through its label.
            rows.get(names.get(position)).run();
        });
    }

    /**
     * Shared by the rows and by pick mode; each intent carries req_tag, the title string as
     * req_name, and the connection.
     */
    private Intent page(int reqTag, int title) {
        Intent intent = new Intent(this, SettingsFragmentActivity.class);
        intent.putExtra("req_tag", reqTag);
        intent.putExtra("req_name", getString(title));
        intent.putExtra("connectionInfoModel", connectionInfoModel);
        return intent;
    }

    private void openPage(int reqTag, int title) {
        startActivity(page(reqTag, title));
    }

    /** Lets the user choose the player of live TV, movies and series among the built-in one and the saved ones. */
    private void choosePlayer() {
        new BackgroundTask<Void, List<ExternalPlayerModel>>() {
            @Override
            public List<ExternalPlayerModel> doInBackground(Void... voids) {
                return AppDatabase.getInstance(SettingListActivity.this).getExternalPlayers();
            }

            @Override
            public void onPostExecute(List<ExternalPlayerModel> players) {
                // A null result is treated as no saved players, so the dialog still offers the
                // built-in player and the add entry.
                showPlayerChoice(players == null ? new ArrayList<>() : players);
            }
        }.execute();
    }

    private void showPlayerChoice(List<ExternalPlayerModel> players) {
        PrefManager prefs = MyApplication.getInstance().getPrefManager();
        List<String> names = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        names.add(getString(R.string.settings_video_player_built_in));
        // names and packages line up index by index, but names has one extra trailing entry, so
        // which == packages.size() means "add new player".
        packages.add(AppConstants.DEFAULT_PLAYER);
        for (ExternalPlayerModel player : players) {
            names.add(player.getPlayer_name());
            packages.add(player.getPlayer_package_name());
        }
        names.add(getString(R.string.external_player_add_new_player));
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_video_player)
                .setSingleChoiceItems(names.toArray(new String[0]), packages.indexOf(prefs.getDefaultPlayer()), (dialog, which) -> {
                    dialog.dismiss();
                    if (which == packages.size()) {
                        // Pick mode saves the player and finishes without a result: the list is read again on return.
                        Intent intent = page(4, R.string.external_player_add_new_player);
                        intent.putExtra("playerSelection", true);
                        startActivityForResult(intent, REQUEST_ADD_PLAYER);
                    } else {
                        // The same package is written to all three player preferences.
                        prefs.setPlayerPackage1(packages.get(which));
                        prefs.setPlayerPackage2(packages.get(which));
                        prefs.setPlayerPackage3(packages.get(which));
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog reloads for any result code, so a newly added player shows up when the page
        // returns.
        if (requestCode == REQUEST_ADD_PLAYER) {
            choosePlayer();
        }
    }
}
