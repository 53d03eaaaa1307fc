/*
 * Shows a grid of movie or series cards for one category read from the local database or, when a
 * series is passed in, that series' episodes fetched from the server. onCreate picks the path, and
 * both paths end in show(), which refills the shared items list and installs a new adapter. Card
 * clicks go through the static openItem: a series opens another instance of this screen, while
 * movies and episodes go to AppUtils.playStream. The static Cast helpers keep the shared
 * CastContext and the current session in AppFlags, and setUpCast in onCreate pairs with
 * tearDownCast in onDestroy through the same listener instance.
 */
package com.purple.iptv.player.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.SeriesInfoModel;
import com.purple.iptv.player.models.SeriesModel;
import com.purple.iptv.player.models.VodModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.database.AppDatabase;
import app.live.classic.AddToPlaylistDialog;
import app.network.callback.HttpCallback;
import app.network.task.BackgroundTask;
import app.network.task.HttpRequestTask;
import app.util.AppUtils;
import app.utils.AppFlags;
import app.vod.adapter.VodSeriesListAdapter;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The movie or series cards of a category (media_type "movie"/"series", currentlySelectedGroupName),
 * or, with the extra "series", the episodes of that series fetched with get_series_info.
 */
public class MovieSeriesActivity extends AppCompatActivity implements VodSeriesListAdapter.VodActionListener {

    /**
     * Read from the intent and passed to the adapter and the request builders; onCreate calls
     * getUid on it for category loads, so those need it non-null.
     */
    public ConnectionInfoModel connectionInfoModel;
    private String categoryName;
    /**
     * The list the adapter holds; show() clears and refills this same instance rather than
     * replacing it.
     */
    private final List<BaseModel> items = new ArrayList<>();
    /**
     * The onStarted action does nothing here; this one instance must reach tearDownCast so that
     * the listener removed is the one registered.
     */
    private final SessionManagerListener<CastSession> castListener = castListener(() -> { });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_series);
        connectionInfoModel = (ConnectionInfoModel) getIntent().getSerializableExtra("connectionInfoModel");
        categoryName = getIntent().getStringExtra("currentlySelectedGroupName");
        // True only for the exact string "series"; any other or missing media_type loads movies.
        boolean series = "series".equals(getIntent().getStringExtra("media_type"));
        // When present, this extra wins over media_type and the screen shows episodes instead of a
        // category.
        SeriesModel openedSeries = (SeriesModel) getIntent().getSerializableExtra("series");
        // Runs after setContentView because setUpCast looks up media_route_button in the inflated
        // layout.
        setUpCast(this, castListener);
        ((RecyclerView) findViewById(R.id.recycler_vod)).setLayoutManager(new GridLayoutManager(this, AddToPlaylistDialog.COLUMN_COUNT));
        // The early return skips the category title and the database query.
        if (openedSeries != null) {
            ((TextView) findViewById(R.id.txt_title)).setText(openedSeries.getName());
            loadEpisodes(openedSeries);
            return;
        }
        ((TextView) findViewById(R.id.txt_title)).setText(categoryName);
        // The database read runs off the main thread, and onPostExecute hands the list to show()
        // on the UI thread.
        new BackgroundTask<Void, List<BaseModel>>() {
            @Override
            public List<BaseModel> doInBackground(Void... voids) {
                AppDatabase db = AppDatabase.getInstance(MovieSeriesActivity.this);
                // Both queries are keyed by the connection's uid and the category name.
                return series ? db.getSeries(connectionInfoModel.getUid(), categoryName)
                        : db.getMovies(connectionInfoModel.getUid(), categoryName);
            }

            @Override
            public void onPostExecute(List<BaseModel> result) {
                show(result, R.string.vod_empty_category);
            }
        }.execute();
    }

    /** Offers Cast on the screen (the cards' menu then lists it) and keeps AppFlags.castSession current. */
    static void setUpCast(AppCompatActivity activity, SessionManagerListener<CastSession> listener) {
        // The context and session are kept in static AppFlags fields so code outside this screen
        // can read them.
        AppFlags.castContext = CastContext.getSharedInstance(activity);
        // This is null when no session is active at this point; the listener updates it later.
        AppFlags.castSession = AppFlags.castContext.getSessionManager().getCurrentCastSession();
        AppFlags.castContext.getSessionManager().addSessionManagerListener(listener, CastSession.class);
        CastButtonFactory.setUpMediaRouteButton(activity, activity.findViewById(R.id.media_route_button));
    }

    /**
     * Unregisters the listener and clears AppFlags.castContext, but leaves AppFlags.castSession as
     * it was.
     */
    static void tearDownCast(AppCompatActivity activity, SessionManagerListener<CastSession> listener) {
        CastContext.getSharedInstance(activity).getSessionManager().removeSessionManagerListener(listener, CastSession.class);
        AppFlags.castContext = null;
    }

    /** Writes the started or resumed session to AppFlags.castSession, and null when it ends; onStarted runs after a start. */
    static SessionManagerListener<CastSession> castListener(Runnable onStarted) {
        return new SessionManagerListener<CastSession>() {
            public void onSessionStarting(CastSession session) {
            }

            // The session is stored before onStarted runs, so that action already sees it in
            // AppFlags.
            public void onSessionStarted(CastSession session, String sessionId) {
                AppFlags.castSession = session;
                onStarted.run();
            }

            public void onSessionStartFailed(CastSession session, int error) {
                AppFlags.castSession = null;
            }

            public void onSessionEnding(CastSession session) {
            }

            public void onSessionEnded(CastSession session, int error) {
                AppFlags.castSession = null;
            }

            public void onSessionResuming(CastSession session, String sessionId) {
            }

            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                AppFlags.castSession = session;
            }

            public void onSessionResumeFailed(CastSession session, int error) {
                AppFlags.castSession = null;
            }

            public void onSessionSuspended(CastSession session, int reason) {
            }
        };
    }

    @Override
    protected void onDestroy() {
        tearDownCast(this, castListener);
        super.onDestroy();
    }

    /** Shows the cards, or the message when there are none. */
    void show(List<BaseModel> result, int emptyMessage) {
        // Clearing comes first, so a caller must never pass items itself as result;
        // onFavouriteRemoved passes a copy for that reason.
        items.clear();
        items.addAll(result);
        TextView message = findViewById(R.id.txt_message);
        // The text is always set, but it is visible only when the list is empty.
        message.setText(emptyMessage);
        message.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        ((RecyclerView) findViewById(R.id.recycler_vod)).setAdapter(new VodSeriesListAdapter(this, items, this, connectionInfoModel));
    }

    /** Asks the server for the series' episodes (get_series_info) and shows them, season by season. */
    private void loadEpisodes(SeriesModel series) {
        // onResponse fills this list and onSuccess shows it; it stays empty if the response has no
        // episodes.
        List<BaseModel> episodes = new ArrayList<>();
        new HttpRequestTask(this, HttpRequestTask.REQUEST_POST, FetchDataActivity.getApiUrl(false, connectionInfoModel), null, new HttpCallback() {
            @Override
            public RequestBody getRequestBody() {
                return new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("username", FetchDataActivity.getUsername(false, connectionInfoModel))
                        .addFormDataPart("password", FetchDataActivity.getPassword(false, connectionInfoModel))
                        .addFormDataPart("action", "get_series_info")
                        .addFormDataPart("series_id", series.getSeries_id())
                        .build();
            }

            @Override
            public void onResponse(String response) {
                try {
                    // optJSONObject gives null when "episodes" is missing or not an object; the
                    // loop then never runs and the no-episodes message shows.
                    JSONObject seasons = new JSONObject(response).optJSONObject("episodes");
                    // Each key is one season, and the key's string is kept as the season value;
                    // episodes are added in the order the keys are iterated.
                    for (Iterator<String> keys = seasons == null ? null : seasons.keys(); keys != null && keys.hasNext(); ) {
                        String season = keys.next();
                        JSONArray list = seasons.getJSONArray(season);
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject episodeJson = list.getJSONObject(i);
                            SeriesInfoModel.Episodes episode = new SeriesInfoModel.Episodes();
                            // A missing id makes getString throw, and the catch below rethrows it
                            // as IllegalStateException.
                            episode.setId(episodeJson.getString("id"));
                            // The series id comes from the opened series, not from the episode
                            // JSON.
                            episode.setSeries_id(series.getSeries_id());
                            episode.setTitle(episodeJson.optString("title"));
                            episode.setSeason(season);
                            episode.setContainer_extension(episodeJson.optString("container_extension"));
                            JSONObject info = episodeJson.optJSONObject("info");
                            // An episode without an info object gets an empty image string.
                            episode.setMovie_image(info == null ? "" : info.optString("movie_image"));
                            episodes.add(episode);
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onSuccess() {
                show(episodes, R.string.vod_no_episodes);
            }

            @Override
            public void onError(String message, int code) {
                // show() sets the resource text first, so the server message written next replaces
                // it over the empty grid.
                show(new ArrayList<>(), R.string.vod_no_episodes);
                ((TextView) findViewById(R.id.txt_message)).setText(message);
            }
        }).execute();
    }

    /** A movie or an episode plays with its player; a series opens its episodes. */
    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, BaseModel baseModel, int position) {
        openItem(this, connectionInfoModel, baseModel);
    }

    /**
     * This is static so other screens can share the same click routing.
     */
    static void openItem(AppCompatActivity activity, ConnectionInfoModel connection, BaseModel baseModel) {
        // A series opens a new MovieSeriesActivity whose "series" extra sends it down the episode
        // path.
        if (baseModel instanceof SeriesModel) {
            Intent intent = new Intent(activity, MovieSeriesActivity.class);
            intent.putExtra("connectionInfoModel", connection);
            intent.putExtra("media_type", "series");
            intent.putExtra("series", baseModel);
            activity.startActivity(intent);
        } else {
            // A VodModel plays with the movie player preference; anything else, such as an
            // episode, plays with the series player preference.
            AppUtils.playStream(activity, connection, baseModel, baseModel instanceof VodModel
                    ? MyApplication.getInstance().getPrefManager().getMoviePlayer()
                    : MyApplication.getInstance().getPrefManager().getSeriesPlayer(), null, false);
        }
    }

    /** In the favourites category the removed card leaves the grid. */
    @Override
    public void onFavouriteRemoved(int position) {
        // This applies only in the favourites category; the bounds check ignores a position that
        // is no longer in the list.
        if (LiveTVActivity.FAVOURITES.equals(categoryName) && position < items.size()) {
            items.remove(position);
            // A copy is passed because show() clears items before adding. For example, with 3
            // cards, removing position 1 leaves 2, and the copy of those 2 is shown.
            show(new ArrayList<>(items), R.string.vod_empty_category);
        }
    }

    /** Never called here: "Remove from recent" is offered on the history screen alone. */
    @Override
    public void onRecentRemoved(int position) {
    }
}
