package com.purple.iptv.player.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pml.media.player.R;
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
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.item_list_row, names));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(pages.get(position).putExtra("connectionInfoModel", connectionInfoModel)));
    }
}
