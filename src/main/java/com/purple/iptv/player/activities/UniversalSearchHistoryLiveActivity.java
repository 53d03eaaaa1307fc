/*
 * onCreate reads the connection and the mode from the intent, registers a cast listener and lays
 * cards out in a grid. It then loads the connection's recents from the database on a background
 * task. When they arrive they are appended to items and the adapter is built from that list. items
 * is the only list the adapter sees, so every change goes through it and then through show(),
 * which rebuilds the adapter. Clicks are handed to MovieSeriesActivity.openItem, and the cast
 * listener registered in onCreate is removed in onDestroy.
 */
package com.purple.iptv.player.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.pml.media.player.R;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import app.live.classic.AddToPlaylistDialog;
import app.network.task.BackgroundTask;
import app.vod.adapter.VodSeriesListAdapter;

/**
 * Movie and series cards of a search mode (extra searchMode): "universal_history" lists the
 * connection's recently played movies and series, the latest first, and lets the user remove them.
 */
public class UniversalSearchHistoryLiveActivity extends AppCompatActivity implements VodSeriesListAdapter.VodActionListener {

    public ConnectionInfoModel connectionInfoModel;
    public String searchMode;
    private final List<BaseModel> items = new ArrayList<>();
    /**
     * The same instance is passed to setUpCast and tearDownCast, so the listener registered is the
     * one later removed. The callback given here does nothing.
     */
    private final SessionManagerListener<CastSession> castListener = MovieSeriesActivity.castListener(() -> { });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_series);
        connectionInfoModel = (ConnectionInfoModel) getIntent().getSerializableExtra("connectionInfoModel");
        // When the extra is absent the mode falls back to "universal_history". The extra is read
        // twice, once for the test and once for the value.
        searchMode = getIntent().getStringExtra("searchMode") == null ? "universal_history" : getIntent().getStringExtra("searchMode");
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.history);
        MovieSeriesActivity.setUpCast(this, castListener);
        ((RecyclerView) findViewById(R.id.recycler_vod)).setLayoutManager(new GridLayoutManager(this, AddToPlaylistDialog.COLUMN_COUNT));
        new BackgroundTask<Void, List<BaseModel>>() {
            @Override
            public List<BaseModel> doInBackground(Void... voids) {
                // Recents are looked up by the connection's uid, so a connection whose uid was
                // never set is queried with 0.
                return AppDatabase.getInstance(UniversalSearchHistoryLiveActivity.this).getRecents(connectionInfoModel.getUid());
            }

            @Override
            public void onPostExecute(List<BaseModel> result) {
                // items starts empty and is filled only here, so after the load it holds exactly
                // the database result in the order returned.
                items.addAll(result);
                show();
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        MovieSeriesActivity.tearDownCast(this, castListener);
        super.onDestroy();
    }

    /**
     * Builds a new adapter over the whole items list on every call. The empty message is visible
     * only while items is empty, for example right after the last remaining card is removed.
     */
    private void show() {
        TextView message = findViewById(R.id.txt_message);
        message.setText(R.string.vod_empty_category);
        message.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        ((RecyclerView) findViewById(R.id.recycler_vod)).setAdapter(new VodSeriesListAdapter(this, items, this, connectionInfoModel));
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, BaseModel baseModel, int position) {
        // Opening the item is left to MovieSeriesActivity with this connection, the same as in its
        // own list.
        MovieSeriesActivity.openItem(this, connectionInfoModel, baseModel);
    }

    /** The card keeps its place; only its favourite mark changes. */
    @Override
    public void onFavouriteRemoved(int position) {
    }

    /** The removed card leaves the list; the adapter is rebuilt so the other cards' positions follow. */
    @Override
    public void onRecentRemoved(int position) {
        // The guard ignores a position past the end. For example, with 3 items, position 3 changes
        // nothing, while position 1 removes the middle card and the other two close up.
        if (position < items.size()) {
            items.remove(position);
            show();
        }
    }
}
