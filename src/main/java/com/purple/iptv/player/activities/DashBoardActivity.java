/*
 * Builds a connection's home menu as a list of labels and opens the screen each label stands for,
 * passing the connection on. Settings, movies, series and history are told apart by their label
 * text, and live TV and radio by their fixed positions 0 and 1. showBackground loads the
 * background image before the menu is built.
 */
package com.purple.iptv.player.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.PrefManager;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.RemoteConfigModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen of a connection, over the background chosen in the settings. */
public class DashBoardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        showBackground();
        // Must be present, since its friendly name is read at once.
        ConnectionInfoModel connectionInfoModel = (ConnectionInfoModel) getIntent().getSerializableExtra("connectionInfoModel");
        ((TextView) findViewById(R.id.txt_title)).setText(connectionInfoModel.getFriendly_name());
        ListView list = findViewById(R.id.list);
        // Live TV and radio always sit at positions 0 and 1; the 24/7 entry, when present, moves
        // every later entry down one, so those entries are matched by text.
        List<String> entries = new ArrayList<>(Arrays.asList(getString(R.string.live_tv), getString(R.string.radio)));
        // 24/7 channels, when the connection has them
        if (FetchDataActivity.isChannels247Supported(connectionInfoModel)) {
            entries.add(getString(R.string.channels_247));
        }
        // The TV guide: the categories with their channels' programmes
        entries.add(getString(R.string.tv_guide));
        // Movies and series list their categories; History opens the recently played ones.
        List<String> vodEntries = Arrays.asList(getString(R.string.movies), getString(R.string.series), getString(R.string.history));
        entries.addAll(vodEntries);
        entries.add(getString(R.string.settings));
        list.setAdapter(new ArrayAdapter<>(this, R.layout.item_list_row, entries));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (getString(R.string.settings).equals(entries.get(position))) {
                startActivity(new Intent(this, SettingListActivity.class).putExtra("connectionInfoModel", connectionInfoModel));
                return;
            }
            // The index within vodEntries picks the target: 0 (movies) and 1 (series) open
            // CategoryListActivity, and 2 (history) opens UniversalSearchHistoryLiveActivity. Only
            // index 0 gets media_type "movie", so history is sent "series".
            if (vodEntries.contains(entries.get(position))) {
                int vod = vodEntries.indexOf(entries.get(position));
                Intent intent = new Intent(this, vod == 2 ? UniversalSearchHistoryLiveActivity.class : CategoryListActivity.class);
                intent.putExtra("connectionInfoModel", connectionInfoModel);
                intent.putExtra("media_type", vod == 0 ? "movie" : "series");
                intent.putExtra("searchMode", "universal_history");
                startActivity(intent);
                return;
            }
            // Live TV lists its categories first; radio opens its stations at once.
            Intent intent = new Intent(this, position == 1 ? LiveTVActivity.class : CategoryListActivity.class);
            intent.putExtra("connectionInfoModel", connectionInfoModel);
            intent.putExtra("media_type", getString(R.string.channels_247).equals(entries.get(position)) ? "24_7"
                    : getString(R.string.tv_guide).equals(entries.get(position)) ? "epg" : (position == 1 ? "radio" : "live"));
            startActivity(intent);
        });
    }

    /**
     * The background picked in the settings behind the entries; with automatic change on, the
     * config's images in turn, another one each time the dashboard opens.
     */
    private void showBackground() {
        PrefManager prefs = MyApplication.getInstance().getPrefManager();
        String background = prefs.getSelectedBackground();
        RemoteConfigModel config = prefs.getRemoteConfig();
        if (prefs.isBackgroundAutoChange() && config != null && config.getImageBackArray() != null && !config.getImageBackArray().isEmpty()) {
            List<String> images = new ArrayList<>(config.getImageBackArray());
            // The stored index can run past the list: with 3 images and a stored 4, index is 1 and
            // 2 is stored, so the next opening shows images[2].
            int index = prefs.getBackgroundIndex() % images.size();
            prefs.setBackgroundIndex(index + 1);
            background = images.get(index);
        }
        // With no selected background, and automatic change off or no config images, nothing is
        // loaded and the layout's own image stays.
        if (background != null) {
            Glide.with(this).load(background).into((ImageView) findViewById(R.id.image_background));
        }
    }
}
