/*
 * Downloads a connection's data as a chain of HTTP requests, each handled by a Callback that
 * parses the answer and, on success, runs the next step. For Xtream the order is live categories,
 * live streams, VOD categories, movies, series categories, series, then the guide; for a playlist
 * it is the M3U file, then the guide, and goNext ends each successful chain. Each categories
 * request fills the shared categoryNames map, and the streams parser right after it reads that
 * map. The shared refused flag, set by the parsers or by Callback, stops the chain with an error.
 * The stored flag, fixed in onCreate, skips each part whose automatic update is off once data
 * exists.
 */
package com.purple.iptv.player.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.PrefManager;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.EPGModel;
import com.purple.iptv.player.models.LiveChannelModel;
import com.purple.iptv.player.models.mode_code.ModelServerinfo;
import com.purple.iptv.player.models.LiveChannelModel247;
import com.purple.iptv.player.models.SeriesModel;
import com.purple.iptv.player.models.VodModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.database.AppDatabase;
import app.network.callback.HttpCallback;
import app.network.task.HttpRequestTask;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Downloads a connection's live categories, live and 24/7 streams and guide from its server, stores
 * them, then opens the dashboard, or after a refresh the category list of the media type (the 24/7
 * screen for "24_7").
 */
public class FetchDataActivity extends AppCompatActivity {

    /**
     * Taken from the intent; onCreate reads its friendly name at once, so it must be present.
     */
    private ConnectionInfoModel connectionInfoModel;
    private TextView messageText;
    /**
     * Category id to name. Each categories request clears and refills it, so a streams request
     * must come right after its own categories request; ids missing from it get the name
     * Uncategorised.
     */
    private final Map<String, String> categoryNames = new HashMap<>();
    /**
     * Set by Callback on a JSON-object answer, by parseM3u on a body without the #EXTM3U header
     * and by parseEpg on an empty guide. Callback.onSuccess then shows the refusal message instead
     * of running the next step. Nothing in this class clears it.
     */
    private boolean refused;
    /** Entered again with its data stored, not refreshed: only the parts whose automatic update is on are fetched. */
    private boolean stored;

    /**
     * Only Xtream ("portal") and playlist connections pass; a null connection fails.
     */
    public static boolean isConnectionSupported(ConnectionInfoModel c) {
        return c != null && ("portal".equals(c.getType()) || "playlist".equals(c.getType()));
    }

    /** True for a connection that is no Xtream account ("portal"), such as an M3U playlist. */
    public static boolean isNonXstreamConnection(ConnectionInfoModel c) {
        // Needs a non-null connection; any type other than portal counts, playlist included.
        return !"portal".equals(c.getType());
    }

    /** True for a connection made by an activation code, whose server details are kept as JSON. */
    public static boolean isCodeLogin(ConnectionInfoModel c) {
        return !TextUtils.isEmpty(c.getCodelogindata());
    }

    /**
     * True for an Xtream connection whose last fetch brought 24/7 channels: the panel sends them
     * with the live streams as stream_type "created_live", and parseStreams keeps them apart.
     */
    public static boolean isChannels247Supported(ConnectionInfoModel c) {
        // Queries the database on each call; a null or non-portal connection gives false without
        // the query.
        return c != null && "portal".equals(c.getType())
                && AppDatabase.getInstance(MyApplication.getInstance()).has247Channels(c.getUid());
    }

    /** The Xtream user name for API calls (24/7 channels use the same account here). */
    public static String getUsername(boolean is247, ConnectionInfoModel c) {
        return c.getUsername();
    }

    public static String getPassword(boolean is247, ConnectionInfoModel c) {
        return c.getPassword();
    }

    /** The connection's player_api.php URL: on the live-TV server of a code login, else on its domain. */
    public static String getApiUrl(boolean is247, ConnectionInfoModel c) {
        // For a code login the JSON is parsed into ModelServerinfo, and with a live-TV URL U the
        // result is U + "/player_api.php"; otherwise domain_url takes U's place.
        return (isCodeLogin(c) ? new Gson().fromJson(c.getCodelogindata(), ModelServerinfo.class).getServerInfo().getLivetv().getUrl()
                : c.getDomain_url()) + "/player_api.php";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        connectionInfoModel = (ConnectionInfoModel) getIntent().getSerializableExtra("connectionInfoModel");
        ((TextView) findViewById(R.id.txt_title)).setText(connectionInfoModel.getFriendly_name());
        messageText = findViewById(R.id.txt_message);
        messageText.setText(R.string.fetching_data);
        messageText.setVisibility(View.VISIBLE);
        // Fixed before any request: a refresh always counts as not stored, so every part is
        // fetched; otherwise it is true once a live category is saved for the connection's uid.
        stored = !isRefresh() && AppDatabase.getInstance(this).getLiveCategoryCount(connectionInfoModel.getUid()) > 0;
        if ("playlist".equals(connectionInfoModel.getType())) {
            // When the channels are not fetched, the playlist goes straight to the guide step,
            // which may itself be skipped.
            if (!fetches(prefs().isAutoUpdateChannels())) {
                fetchEpg();
                return;
            }
            // The playlist file is fetched with GET from domain_url and parsed by parseM3u before
            // fetchEpg runs.
            new HttpRequestTask(this, HttpRequestTask.REQUEST_GET, connectionInfoModel.getDomain_url(), null,
                    new Callback(this::parseM3u, this::fetchEpg)).execute();
        } else if (fetches(prefs().isAutoUpdateChannels()) || fetches(prefs().isAutoUpdateChannels247())) {
            request("get_live_categories", this::parseCategories,
                    () -> request("get_live_streams", this::parseStreams, this::fetchVod));
        } else {
            fetchVod();
        }
    }

    private static PrefManager prefs() {
        return MyApplication.getInstance().getPrefManager();
    }

    /** Whether a part whose automatic update is (not) on is fetched: always, unless its data is stored. */
    private boolean fetches(boolean autoUpdate) {
        // Example: stored with autoUpdate off gives false, so the part is skipped; not stored
        // gives true whatever the preference.
        return autoUpdate || !stored;
    }

    /** A refresh from a list screen, which goes back to that screen and fetches every part. */
    private boolean isRefresh() {
        return getIntent().getBooleanExtra("isrefresh", false) || getIntent().getBooleanExtra("fromMain", false);
    }

    private interface Parser {
        void parse(String response) throws Exception;
    }

    /** Posts username, password and action to player_api.php; a non-array answer means the account was refused. */
    private void request(String action, Parser parser, Runnable next) {
        // Built from domain_url; the credentials go in the form body, not in the URL.
        String url = connectionInfoModel.getDomain_url() + "/player_api.php";
        new HttpRequestTask(this, HttpRequestTask.REQUEST_POST, url, null, new Callback(parser, next) {
            @Override
            public RequestBody getRequestBody() {
                // The anonymous Callback subclass only supplies this multipart form; parsing and
                // the next step stay as Callback runs them.
                return new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("username", connectionInfoModel.getUsername())
                        .addFormDataPart("password", connectionInfoModel.getPassword())
                        .addFormDataPart("action", action)
                        .build();
            }
        }).execute();
    }

    private void parseCategories(String response) throws JSONException {
        // Cleared first so categories of the previous request (live, VOD or series) cannot resolve
        // ids of this one.
        categoryNames.clear();
        JSONArray categories = new JSONArray(response);
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            // A category without category_id or category_name makes getString throw, and Callback
            // rethrows it.
            categoryNames.put(category.getString("category_id"), category.getString("category_name"));
        }
    }

    private void parseStreams(String response) throws JSONException {
        JSONArray streams = new JSONArray(response);
        List<LiveChannelModel> channels = new ArrayList<>();
        List<LiveChannelModel247> channels247 = new ArrayList<>();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            // "created_live" streams become 24/7 rows; every other stream, one without stream_type
            // included, becomes a live channel.
            if ("created_live".equals(stream.optString("stream_type"))) {
                channels247.add(parse247Stream(stream, i));
                continue;
            }
            LiveChannelModel channel = new LiveChannelModel();
            channel.setConnection_id(connectionInfoModel.getUid());
            // num falls back to the 1-based position in the answer: the third element without num
            // gets 3.
            channel.setNum(stream.optLong("num", i + 1));
            channel.setName(stream.optString("name"));
            channel.setStream_type(stream.optString("stream_type", "live"));
            channel.setStream_id(stream.getString("stream_id"));
            channel.setStream_icon(stream.optString("stream_icon"));
            channel.setEpg_channel_id(stream.optString("epg_channel_id"));
            // Only a JSON string counts as category_id; a number, null or absent value becomes "",
            // which normally resolves to Uncategorised.
            String categoryId = stream.opt("category_id") instanceof String ? stream.getString("category_id") : "";
            channel.setCategory_id(categoryId);
            channel.setCategory_name(categoryNames.containsKey(categoryId) ? categoryNames.get(categoryId) : "Uncategorised");
            channel.setArchive(stream.optInt("tv_archive") == 1);
            channel.setParental_control("1".equals(stream.optString("is_adult")));
            channels.add(channel);
        }
        // Both lists are always built, but each is stored only under its own preference: on a
        // stored connection with only the 24/7 update on, the live channels stay as they were.
        if (fetches(prefs().isAutoUpdateChannels())) {
            AppDatabase.getInstance(this).insertLiveChannels(channels, connectionInfoModel.getUid());
        }
        if (fetches(prefs().isAutoUpdateChannels247())) {
            AppDatabase.getInstance(this).insert247Channels(channels247, connectionInfoModel.getUid());
        }
    }

    /** Movies and series with their categories (get_vod_*, get_series_*), then the guide. */
    private void fetchVod() {
        // Built first so it serves both as the last step after movies and, when movies are
        // skipped, as the step run at once; with shows skipped it is just the guide.
        Runnable series = !fetches(prefs().isAutoUpdateShows()) ? this::fetchEpg
                : () -> request("get_series_categories", this::parseCategories, () -> request("get_series", r -> parseVod(r, true), this::fetchEpg));
        if (!fetches(prefs().isAutoUpdateMovies())) {
            series.run();
            return;
        }
        request("get_vod_categories", this::parseCategories, () -> request("get_vod_streams", r -> parseVod(r, false), series));
    }

    /** Stores get_vod_streams (stream_id) or get_series (series_id) rows under the categories just read. */
    private void parseVod(String response, boolean isSeries) throws JSONException {
        JSONArray streams = new JSONArray(response);
        List<VodModel> movies = new ArrayList<>();
        List<SeriesModel> series = new ArrayList<>();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            // optString gives "" for a missing id and the text of a numeric one, so numeric ids
            // still find their category here.
            String categoryId = stream.optString("category_id");
            String categoryName = categoryNames.containsKey(categoryId) ? categoryNames.get(categoryId) : "Uncategorised";
            if (isSeries) {
                SeriesModel seriesModel = new SeriesModel();
                seriesModel.setConnection_id(connectionInfoModel.getUid());
                // A row without series_id (stream_id for movies) makes getString throw, which
                // fails the whole answer.
                seriesModel.setSeries_id(stream.getString("series_id"));
                seriesModel.setName(stream.optString("name"));
                seriesModel.setStream_icon(stream.optString("cover"));
                seriesModel.setCategory_id(categoryId);
                seriesModel.setCategory_name(categoryName);
                series.add(seriesModel);
            } else {
                VodModel movie = new VodModel();
                movie.setConnection_id(connectionInfoModel.getUid());
                movie.setStream_id(stream.getString("stream_id"));
                movie.setName(stream.optString("name"));
                movie.setStream_icon(stream.optString("stream_icon"));
                // mp4 is used when the answer gives no container_extension.
                movie.setContainer_extension(stream.optString("container_extension", "mp4"));
                movie.setCategory_id(categoryId);
                movie.setCategory_name(categoryName);
                movie.setParental_control("1".equals(stream.optString("is_adult")));
                movies.add(movie);
            }
        }
        // Stored without checking a preference, since fetchVod only requests the parts that are
        // fetched.
        if (isSeries) {
            AppDatabase.getInstance(this).insertSeries(series, connectionInfoModel.getUid());
        } else {
            AppDatabase.getInstance(this).insertMovies(movies, connectionInfoModel.getUid());
        }
    }

    /** A 24/7 ("created_live") stream as a row of channels_247. */
    private LiveChannelModel247 parse247Stream(JSONObject stream, int index) throws JSONException {
        LiveChannelModel247 channel = new LiveChannelModel247();
        channel.setConnection_id(connectionInfoModel.getUid());
        channel.setNum(stream.optLong("num", index + 1));
        channel.setName(stream.optString("name"));
        // 24/7 rows are always stored with stream_type live, whatever the answer held.
        channel.setStream_type("live");
        channel.setStream_id(stream.getString("stream_id"));
        channel.setStream_icon(stream.optString("stream_icon"));
        channel.setEpg_channel_id(stream.optString("epg_channel_id"));
        String categoryId = stream.opt("category_id") instanceof String ? stream.getString("category_id") : "";
        channel.setCategory_id(categoryId);
        channel.setCategory_name(categoryNames.containsKey(categoryId) ? categoryNames.get(categoryId) : "Uncategorised");
        channel.setArchive(stream.optInt("tv_archive") == 1);
        channel.setParental_control("1".equals(stream.optString("is_adult")));
        return channel;
    }

    /**
     * Reads an M3U playlist: each #EXTINF line gives tvg-id, tvg-name, tvg-logo, group-title (the
     * category) and the name after the comma; the next address line is the channel's own stream
     * address, kept as its stream id. Channels are numbered in playlist order.
     */
    private void parseM3u(String response) {
        // A body without the #EXTM3U header sets refused and stores nothing.
        if (!response.trim().startsWith("#EXTM3U")) {
            refused = true;
            return;
        }
        List<LiveChannelModel> channels = new ArrayList<>();
        LiveChannelModel channel = null;
        // Splits on LF or CRLF; each line is trimmed before it is tested.
        for (String line : response.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                channel = new LiveChannelModel();
                channel.setConnection_id(connectionInfoModel.getUid());
                // Numbered from the channels already kept: an #EXTINF with no address line after
                // it is replaced by the next #EXTINF, which takes the same number.
                channel.setNum(channels.size() + 1);
                // The title starts after the first comma that follows the last quote: for
                // #EXTINF:-1 tvg-id="a" group-title="News",Channel One the title is Channel One.
                // With no such comma indexOf gives -1 and the whole line is taken; an empty title
                // falls back to tvg-name.
                String title = line.substring(line.indexOf(',', Math.max(line.lastIndexOf('"'), 0)) + 1).trim();
                channel.setName(title.isEmpty() ? m3uAttribute(line, "tvg-name") : title);
                channel.setStream_type("live");
                channel.setStream_icon(m3uAttribute(line, "tvg-logo"));
                channel.setEpg_channel_id(m3uAttribute(line, "tvg-id"));
                String group = m3uAttribute(line, "group-title");
                channel.setCategory_id(group);
                channel.setCategory_name(group.isEmpty() ? "Uncategorised" : group);
            } else if (channel != null && !line.isEmpty() && !line.startsWith("#")) {
                channel.setStream_id(line);
                channels.add(channel);
                channel = null;
            }
        }
        // onCreate has already checked the channels preference before this request was made.
        AppDatabase.getInstance(this).insertLiveChannels(channels, connectionInfoModel.getUid());
    }

    private static String m3uAttribute(String line, String name) {
        // The attribute name goes into the pattern as it stands: for tvg-logo="x.png" on the line
        // the result is x.png, and an absent attribute gives "".
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : "";
    }

    private void fetchEpg() {
        // With the guide skipped, the chain ends straight at goNext.
        if (!fetches(prefs().isAutoUpdateEpg())) {
            goNext();
            return;
        }
        if ("playlist".equals(connectionInfoModel.getType())) {
            // A playlist's guide comes from its own epg_url.
            new HttpRequestTask(this, HttpRequestTask.REQUEST_GET, connectionInfoModel.getEpg_url(), null,
                    new Callback(this::parseEpg, this::goNext)).execute();
            return;
        }
        // appendQueryParameter encodes the credentials into the xmltv.php query.
        String url = Uri.parse(connectionInfoModel.getDomain_url() + "/xmltv.php").buildUpon()
                .appendQueryParameter("username", connectionInfoModel.getUsername())
                .appendQueryParameter("password", connectionInfoModel.getPassword()).build().toString();
        new HttpRequestTask(this, HttpRequestTask.REQUEST_GET, url, null, new Callback(this::parseEpg, this::goNext)).execute();
    }

    /** Reads the XMLTV guide: programme elements with start, stop and channel attributes, title and desc. */
    private void parseEpg(String response) throws Exception {
        // An empty guide sets refused, so the chain stops with the refusal message instead of
        // moving on.
        if (response.trim().isEmpty()) {
            refused = true;
            return;
        }
        // XMLTV times: fourteen digits, a space and a numeric offset such as +0100.
        SimpleDateFormat xmltvTime = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(response));
        List<EPGModel> programmes = new ArrayList<>();
        EPGModel programme = null;
        // Only start tags matter; other events are stepped over.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if ("programme".equals(parser.getName())) {
                programme = new EPGModel();
                programme.setEpg_channel_id(parser.getAttributeValue(null, "channel"));
                // A missing or malformed start or stop makes parseTime throw and Callback rethrows
                // it, so one bad programme fails the whole guide.
                programme.setStart_time(parseTime(xmltvTime, parser.getAttributeValue(null, "start")));
                programme.setEnd_time(parseTime(xmltvTime, parser.getAttributeValue(null, "stop")));
                programmes.add(programme);
            } else if (programme != null && "title".equals(parser.getName())) {
                programme.setProgramme_title(parser.nextText());
            } else if (programme != null && "desc".equals(parser.getName())) {
                programme.setProgramme_desc(parser.nextText());
            }
        }
        AppDatabase.getInstance(this).insertEpg(programmes);
    }

    private static long parseTime(SimpleDateFormat format, String value) throws ParseException {
        return format.parse(value).getTime();
    }

    private void goNext() {
        Intent intent;
        // After a refresh the user returns to the list they came from; a first fetch goes to the
        // dashboard.
        boolean back = isRefresh();
        // A refresh from the 24/7 screen goes back to LiveTVActivity247; any other refresh returns
        // to CategoryListActivity with the same media_type.
        if (back && "24_7".equals(getIntent().getStringExtra("media_type"))) {
            intent = new Intent(this, LiveTVActivity247.class);
        } else if (back) {
            intent = new Intent(this, CategoryListActivity.class);
            intent.putExtra("media_type", getIntent().getStringExtra("media_type"));
        } else {
            intent = new Intent(this, DashBoardActivity.class);
        }
        intent.putExtra("connectionInfoModel", connectionInfoModel);
        startActivity(intent);
        // finish removes this screen, so Back from the next one does not start the fetch again.
        finish();
    }

    private void showError(String message) {
        messageText.setText(message);
    }

    /** Parses each answer on the worker thread, then runs the next step, or shows why it stopped. */
    private class Callback implements HttpCallback {
        private final Parser parser;
        private final Runnable next;

        Callback(Parser parser, Runnable next) {
            this.parser = parser;
            this.next = next;
        }

        @Override
        public void onResponse(String response) {
            // The parser is skipped for such an answer, and onSuccess then reports the refusal.
            if (response.trim().startsWith("{")) {
                refused = true;
                return;
            }
            try {
                parser.parse(response);
            } catch (Exception e) {
                // Parser exceptions, checked ones included, are rethrown as IllegalStateException,
                // since this onResponse declares no checked exceptions.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onSuccess() {
            // The next step runs only while no refusal has been recorded in this activity.
            if (refused) {
                showError(getString(R.string.fetch_refused));
            } else {
                next.run();
            }
        }

        @Override
        public void onError(String message, int code) {
            // A failed request shows its message and the chain stops there; nothing retries.
            showError(message);
        }
    }
}
