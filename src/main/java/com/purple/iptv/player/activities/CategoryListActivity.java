package com.purple.iptv.player.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pml.media.player.R;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.LiveChannelModel;
import com.purple.iptv.player.models.LiveChannelModel247;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.common.DialogHelper;
import app.common.DialogListeners;
import app.database.AppDatabase;
import app.network.task.BackgroundTask;

/** The categories of a media type; choosing one opens its channels (a locked one asks for the PIN first). */
public class CategoryListActivity extends AppCompatActivity {

    private ConnectionInfoModel connectionInfoModel;
    private String mediaType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        connectionInfoModel = (ConnectionInfoModel) getIntent().getSerializableExtra("connectionInfoModel");
        mediaType = getIntent().getStringExtra("media_type") == null ? "live" : getIntent().getStringExtra("media_type");
        ((TextView) findViewById(R.id.txt_title)).setText("24_7".equals(mediaType) ? R.string.channels_247 : R.string.live_tv);
        if ("movie".equals(mediaType) || "series".equals(mediaType)) {
            ((TextView) findViewById(R.id.txt_title)).setText("movie".equals(mediaType) ? R.string.movies : R.string.series);
        }
        new BackgroundTask<Void, List<LiveChannelModel>>() {
            @Override
            public List<LiveChannelModel> doInBackground(Void... voids) {
                if ("24_7".equals(mediaType)) {
                    // The 24/7 categories as entries that carry only a name and a lock.
                    List<LiveChannelModel> categories = new ArrayList<>();
                    for (LiveChannelModel247 category247 : LiveTVActivity247.loadCategories(CategoryListActivity.this, connectionInfoModel)) {
                        LiveChannelModel category = new LiveChannelModel();
                        category.setCategory_name(category247.getCategory_name());
                        category.setParental_control(category247.isParental_control());
                        categories.add(category);
                    }
                    return categories;
                }
                if ("movie".equals(mediaType) || "series".equals(mediaType)) {
                    // The favourites entry, then the movie (series) categories, as entries that carry only a name.
                    List<LiveChannelModel> categories = new ArrayList<>();
                    List<String> names = new ArrayList<>(Collections.singletonList(getString(R.string.favourites)));
                    names.addAll(AppDatabase.getInstance(CategoryListActivity.this).getMediaCategories(connectionInfoModel.getUid(), "series".equals(mediaType)));
                    for (String name : names) {
                        LiveChannelModel category = new LiveChannelModel();
                        category.setCategory_name(name);
                        categories.add(category);
                    }
                    return categories;
                }
                return LiveTVActivity.loadCategories(CategoryListActivity.this, connectionInfoModel);
            }

            @Override
            public void onPostExecute(List<LiveChannelModel> categories) {
                showCategories(categories);
            }
        }.execute();
    }

    private void showCategories(List<LiveChannelModel> categories) {
        List<String> names = new ArrayList<>();
        for (LiveChannelModel category : categories) {
            names.add(category.getCategory_name());
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.item_list_row, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            LiveChannelModel category = categories.get(position);
            if (!category.isParental_control()) {
                openCategory(category.getCategory_name());
                return;
            }
            DialogHelper.showParentalControlDialog(this, new DialogListeners.ConfirmListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    openCategory(category.getCategory_name());
                }

                @Override
                public void onCancel(Dialog dialog) {
                }
            });
        });
    }

    private void openCategory(String categoryName) {
        Intent intent = new Intent(this, "24_7".equals(mediaType) ? LiveTVActivity247.class : LiveTVActivity.class);
        if ("movie".equals(mediaType) || "series".equals(mediaType)) {
            intent = new Intent(this, MovieSeriesActivity.class);
        }
        intent.putExtra("connectionInfoModel", connectionInfoModel);
        intent.putExtra("media_type", mediaType);
        intent.putExtra("currentlySelectedGroupName", categoryName);
        startActivity(intent);
    }
}
