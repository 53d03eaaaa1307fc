/*
 * Lists the categories of one media type and opens the chosen one: movie and series categories
 * open MovieSeriesActivity, 24/7 ones LiveTVActivity247 and the rest LiveTVActivity, each with the
 * media type and category name as extras. onCreate loads the categories through a BackgroundTask
 * whose result goes to showCategories, and a locked category passes through the parental-control
 * dialog before openCategory. In the guide mode openCategory instead loads the category's channels
 * with their programmes and builds an EpgAdapter over a 2.5-hour window. The adapter's focus and
 * swipe callbacks then keep the focus or shift that window. The fields windowStart and epgAdapter
 * carry the guide's state from one of these callbacks to the next.
 */
package com.purple.iptv.player.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.EPGModel;
import com.purple.iptv.player.models.LiveChannelModel;
import com.purple.iptv.player.models.LiveChannelModel247;
import com.purple.iptv.player.models.LiveChannelWithEpgModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.common.DialogHelper;
import app.common.DialogListeners;
import app.database.AppDatabase;
import app.epg.EpgAdapter;
import app.network.task.BackgroundTask;

/**
 * The categories of a media type; choosing one opens its channels (a locked one asks for the PIN
 * first). With media_type "epg" it is the TV guide: the chosen category's guide shows beside them.
 */
public class CategoryListActivity extends AppCompatActivity implements EpgAdapter.EpgEventListener {

    /**
     * One hour in milliseconds (3,600,000); the guide's offsets are built from it: 30 minutes is
     * HOUR / 2 and 2.5 hours is 5 * HOUR / 2 (9,000,000).
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Read from the intent in onCreate and passed on to every screen this one opens; the loading
     * paths read its uid, so it must be present.
     */
    private ConnectionInfoModel connectionInfoModel;
    private String mediaType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionInfoModel = (ConnectionInfoModel) getIntent().getSerializableExtra("connectionInfoModel");
        // With no media_type extra the screen behaves as live TV.
        mediaType = getIntent().getStringExtra("media_type") == null ? "live" : getIntent().getStringExtra("media_type");
        // The guide needs its own layout, which holds the recycler_epg view that showWindow fills.
        setContentView("epg".equals(mediaType) ? R.layout.activity_category_epg : R.layout.activity_list);
        ((TextView) findViewById(R.id.txt_title)).setText("24_7".equals(mediaType) ? R.string.channels_247
                : "epg".equals(mediaType) ? R.string.tv_guide : "movie".equals(mediaType) ? R.string.movies
                : "series".equals(mediaType) ? R.string.series : R.string.live_tv);
        new BackgroundTask<Void, List<LiveChannelModel>>() {
            @Override
            public List<LiveChannelModel> doInBackground(Void... voids) {
                if ("24_7".equals(mediaType)) {
                    // The 24/7 categories as entries that carry only a name and a lock.
                    List<LiveChannelModel> categories = new ArrayList<>();
                    // Each 24/7 category is copied into a LiveChannelModel carrying only its name
                    // and lock, so showCategories handles one type in every mode.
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
                    // The favourites entry sits at position 0, ahead of the stored categories.
                    List<String> names = new ArrayList<>(Collections.singletonList(LiveTVActivity.FAVOURITES));
                    names.addAll(AppDatabase.getInstance(CategoryListActivity.this).getMediaCategories(connectionInfoModel.getUid(), "series".equals(mediaType)));
                    for (String name : names) {
                        LiveChannelModel category = new LiveChannelModel();
                        category.setCategory_name(name);
                        categories.add(category);
                    }
                    return categories;
                }
                // Every other media type, the guide included, lists the live categories.
                return LiveTVActivity.loadCategories(CategoryListActivity.this, connectionInfoModel, false);
            }

            @Override
            public void onPostExecute(List<LiveChannelModel> categories) {
                showCategories(categories);
            }
        }.execute();
    }

    private void showCategories(List<LiveChannelModel> categories) {
        // Names are collected in the same order as the categories, so the clicked position indexes
        // both lists.
        List<String> names = new ArrayList<>();
        for (LiveChannelModel category : categories) {
            names.add(category.getCategory_name());
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.item_list_row, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            LiveChannelModel category = categories.get(position);
            // An unlocked category opens at once; a locked one opens only from the dialog's
            // confirm callback, and cancel leaves the list as it is.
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
        // In the guide the category is shown beside the list instead of opening a new screen.
        if ("epg".equals(mediaType)) {
            showGuide(categoryName);
            return;
        }
        // Example: media_type "series" opens MovieSeriesActivity, "24_7" opens LiveTVActivity247,
        // and "live" or any other value opens LiveTVActivity.
        Intent intent = new Intent(this, "movie".equals(mediaType) || "series".equals(mediaType) ? MovieSeriesActivity.class
                : "24_7".equals(mediaType) ? LiveTVActivity247.class : LiveTVActivity.class);
        intent.putExtra("connectionInfoModel", connectionInfoModel);
        intent.putExtra("media_type", mediaType);
        // The category name goes in currentlySelectedGroupName, the same extra the guide sets in
        // onEventClick.
        intent.putExtra("currentlySelectedGroupName", categoryName);
        startActivity(intent);
    }

    // ---------------------------------------------------------------- TV guide (media_type "epg")

    private String guideCategory;
    /**
     * Start of the guide's window in milliseconds; onSwipe moves it by whole hours and showWindow
     * rebuilds the rows from it.
     */
    private long windowStart;
    /**
     * Replaced by each showWindow; it also holds the channel list and the focused programme that
     * the next rebuild reuses.
     */
    private EpgAdapter epgAdapter;

    /** Loads the category's channels with their programmes and shows them over [now - 30 min, now + 2 h]. */
    private void showGuide(String categoryName) {
        // Kept so onEventClick can pass the category on to the full-screen player.
        guideCategory = categoryName;
        new BackgroundTask<Void, List<BaseModel>>() {
            @Override
            public List<BaseModel> doInBackground(Void... voids) {
                return AppDatabase.getInstance(CategoryListActivity.this).getEpgChannelsByCategory(connectionInfoModel.getUid(), categoryName);
            }

            @Override
            public void onPostExecute(List<BaseModel> rows) {
                List<LiveChannelWithEpgModel> channels = new ArrayList<>();
                for (BaseModel row : rows) {
                    // Every row is cast to LiveChannelWithEpgModel; a row of another BaseModel
                    // type would throw ClassCastException here.
                    channels.add((LiveChannelWithEpgModel) row);
                }
                TextView message = findViewById(R.id.txt_message);
                message.setText(R.string.no_channels);
                // The no-channels message shows only for an empty category and hides again when a
                // later category has channels.
                message.setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);
                // Cleared so a newly chosen category starts with no focused programme instead of
                // the last category's.
                epgAdapter = null;
                // The window opens half an hour back: with now at T it runs from T - 1,800,000 to
                // T + 7,200,000 ms.
                showWindow(channels, System.currentTimeMillis() - HOUR / 2);
            }
        }.execute();
    }

    /** Builds the guide's rows anew over the 2.5 hours from start, keeping the focused programme. */
    private void showWindow(List<LiveChannelWithEpgModel> channels, long start) {
        windowStart = start;
        // When an earlier adapter exists it hands its selectedEpg and selectedIndex to the new
        // one, so a swipe keeps the focus; the first build passes null and 0.
        epgAdapter = new EpgAdapter(this, channels, start, start + 5 * HOUR / 2, epgAdapter == null ? null : epgAdapter.selectedEpg,
                epgAdapter == null ? 0 : epgAdapter.selectedIndex, this);
        RecyclerView guide = findViewById(R.id.recycler_epg);
        guide.setLayoutManager(new LinearLayoutManager(this));
        guide.setAdapter(epgAdapter);
    }

    @Override
    public void onEventFocus(LiveChannelModel model, EPGModel event, int position, Object viewHolder) {
        // Recorded on the adapter so that the next showWindow carries it into the rebuilt rows.
        epgAdapter.selectedIndex = position;
        epgAdapter.selectedEpg = event;
    }

    /** A fling to the left (1) shows the next hour, one to the right (-1) the hour before. */
    @Override
    public void onSwipe(int value) {
        // Reuses the current adapter's channels, so nothing is reloaded: with windowStart T, value
        // 1 gives T + 3,600,000 and value -1 gives T - 3,600,000. A guide must already be shown,
        // since epgAdapter is read.
        showWindow(epgAdapter.channels, windowStart + value * HOUR);
    }

    /** Opens the channel in full screen; a programme that has ended opens its catch-up list there. */
    @Override
    public void onEventClick(LiveChannelModel model, EPGModel currentSelectedEPGEvent, int position, Object viewHolder) {
        // A programme whose end time is now or earlier sets the static openCatchUpOnStart flag
        // before the player starts; a current or future programme leaves that flag as it is.
        if (currentSelectedEPGEvent.getEnd_time() <= System.currentTimeMillis()) {
            LiveTVActivity.openCatchUpOnStart = true;
        }
        Intent intent = new Intent(this, LiveTVActivity.class);
        intent.putExtra("connectionInfoModel", connectionInfoModel);
        intent.putExtra("media_type", "live_fullscreen");
        intent.putExtra("currentlySelectedGroupName", guideCategory);
        intent.putExtra("currentPlayingChannel", model);
        intent.putExtra("isFromEpg", true);
        startActivity(intent);
    }
}
