package com.purple.iptv.player.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.PrefManager;
import com.purple.iptv.player.models.ConnectionInfoModel;

import java.util.ArrayList;
import java.util.List;

/** The list of settings pages; each row opens its page with the connection. */
public class SettingListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.settings);
        ConnectionInfoModel connectionInfoModel = (ConnectionInfoModel) getIntent().getSerializableExtra("connectionInfoModel");
        List<String> names = new ArrayList<>();
        List<Intent> pages = new ArrayList<>();
        // The pages of SettingGeneralActivity: req_tag 1 P2P, 2 automatic updates, 3 background
        int[] generalPages = {R.string.settings_p2p, R.string.settings_auto_update, R.string.settings_background};
        for (int i = 0; i < generalPages.length; i++) {
            names.add(getString(generalPages[i]));
            pages.add(new Intent(this, SettingGeneralActivity.class).putExtra("req_tag", i + 1)
                    .putExtra("req_name", getString(generalPages[i])));
        }
        // Full screen shows the simpler overlay (LiveFullScreenFragment2) when this row is on
        PrefManager prefs = MyApplication.getInstance().getPrefManager();
        names.add(getString(prefs.isSimpleOverlay() ? R.string.settings_simple_overlay_on : R.string.settings_simple_overlay_off));
        pages.add(null);
        ListView list = findViewById(R.id.list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_list_row, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (pages.get(position) == null) {
                prefs.setSimpleOverlay(!prefs.isSimpleOverlay());
                names.set(position, getString(prefs.isSimpleOverlay() ? R.string.settings_simple_overlay_on : R.string.settings_simple_overlay_off));
                adapter.notifyDataSetChanged();
                return;
            }
            startActivity(pages.get(position).putExtra("connectionInfoModel", connectionInfoModel));
        });
    }
}
