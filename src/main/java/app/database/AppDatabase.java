package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.EPGModel;
import com.purple.iptv.player.models.ExternalPlayerModel;
import com.purple.iptv.player.models.LiveChannel247WithEpgModel;
import com.purple.iptv.player.models.LiveChannelModel;
import com.purple.iptv.player.models.LiveChannelModel247;
import com.purple.iptv.player.models.LiveChannelWithEpgModel;
import com.purple.iptv.player.models.SeriesModel;
import com.purple.iptv.player.models.VodModel;
import com.purple.iptv.player.models.XstreamUserInfoModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The app's SQLite database; every public method is synchronized and may be called from any thread. */
public final class AppDatabase {

    private static final String DB_NAME = "app.db";
    private static final int DB_VERSION = 1;
    private static final String FAVOURITES = "FAVOURITES";
    private static final String LIVE_COLUMNS = "connection_id, num, name, stream_type, stream_id, stream_icon,"
            + " epg_channel_id, category_id, category_name, tv_archive, favourite, parental_control";

    private static final String[] USER_INFO_COLUMNS = {"user_name", "account_status", "expiry_date", "is_trial",
            "active_connection", "created_at", "max_connection", "timezone", "url", "port", "https_port",
            "server_protocol", "rtmp_port", "timestamp_now", "time_now"};

    private static AppDatabase instance;

    private final Context context;
    private final Helper helper;

    private AppDatabase(Context context) {
        this.context = context;
        this.helper = new Helper(context);
    }

    public static synchronized AppDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.close();
            }
            instance = new AppDatabase(app);
        }
        return instance;
    }

    private synchronized void close() {
        helper.close();
    }

    // ---------------------------------------------------------------- connections

    /** Upsert keyed by (friendly_name, domain_url, username); writes the row id back to the model. */
    public synchronized void insertConnection(ConnectionInfoModel model) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] key = {nz(model.getFriendly_name()), nz(model.getDomain_url()), nz(model.getUsername())};
        long uid = -1;
        try (Cursor c = db.rawQuery("SELECT uid FROM connections"
                + " WHERE friendly_name = ? AND domain_url = ? AND username = ? ORDER BY uid LIMIT 1", key)) {
            if (c.moveToFirst()) {
                uid = c.getLong(0);
            }
        }
        if (uid != -1) {
            db.update("connections", connectionValues(model), "uid = ?", new String[] {String.valueOf(uid)});
        } else {
            uid = db.insertOrThrow("connections", null, connectionValues(model));
        }
        model.setUid(uid);
    }

    /** Writes every column of the model's row; inserts it when no row has its uid. */
    public synchronized void updateConnection(ConnectionInfoModel model) {
        int rows = helper.getWritableDatabase().update("connections", connectionValues(model), "uid = ?",
                new String[] {String.valueOf(model.getUid())});
        if (rows == 0) {
            insertConnection(model);
        }
    }

    public synchronized List<ConnectionInfoModel> getAllConnections() {
        return queryConnections(null, null);
    }

    public synchronized List<ConnectionInfoModel> getLastLoggedConnections() {
        return queryConnections("last_login = 1", null);
    }

    public synchronized ConnectionInfoModel getDefaultConnection() {
        List<ConnectionInfoModel> rows = queryConnections("is_default_login_profile = 1", null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The uid of the connection with that name and address (trailing "/" ignored), else -1. */
    public synchronized int getConnectionId(String friendlyName, String domainUrl) {
        for (ConnectionInfoModel m : queryConnections("friendly_name = ?", new String[] {nz(friendlyName)})) {
            if (trimUrl(m.getDomain_url()).equals(trimUrl(domainUrl))) {
                return (int) m.getUid();
            }
        }
        return -1;
    }

    public synchronized void setDefaultConnection(ConnectionInfoModel model, boolean isDefault) {
        ContentValues values = new ContentValues();
        values.put("is_default_login_profile", isDefault ? 1 : 0);
        helper.getWritableDatabase().update("connections", values, "uid = ?",
                new String[] {String.valueOf(model.getUid())});
        model.setIs_default_login_profile(isDefault);
    }

    /** Marks this connection as the last one logged into (and no other). */
    public synchronized void markLastLogged(ConnectionInfoModel model) {
        helper.getWritableDatabase().execSQL("UPDATE connections SET last_login = CASE WHEN uid = ? THEN 1 ELSE 0 END",
                new Object[] {model.getUid()});
        model.setLast_login(true);
    }

    /** Deletes the connections with that name and address, with all their rows. */
    public synchronized void deleteConnection(String friendlyName, String domainUrl) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (ConnectionInfoModel m : queryConnections("friendly_name = ? AND domain_url = ?",
                new String[] {nz(friendlyName), nz(domainUrl)})) {
            String[] uid = {String.valueOf(m.getUid())};
            db.delete("live_channels", "connection_id = ?", uid);
            db.delete("channels_247", "connection_id = ?", uid);
            db.delete("recents", "connection_id = ?", uid);
            db.delete("vod", "connection_id = ?", uid);
            db.delete("series", "connection_id = ?", uid);
            db.delete("xstream_user_info", "connection_id = ?", uid);
            db.delete("connections", "uid = ?", uid);
        }
    }

    /** Deletes every row of every table. */
    public synchronized void clearData() {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (String table : new String[] {"connections", "xstream_user_info", "live_channels", "channels_247", "epg",
                "recents", "vod", "series"}) {
            db.delete(table, null, null);
        }
    }

    /** Upsert of a connection's account info, keyed by connection_id. */
    public synchronized void insertUserInfo(XstreamUserInfoModel info) {
        ContentValues values = new ContentValues();
        values.put("connection_id", info.getConnection_id());
        String[] data = info.values();
        for (int i = 0; i < USER_INFO_COLUMNS.length; i++) {
            values.put(USER_INFO_COLUMNS[i], data[i]);
        }
        helper.getWritableDatabase().insertWithOnConflict("xstream_user_info", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The account info stored for the connection, else null. */
    public synchronized XstreamUserInfoModel getXstreamUserInfo(long connectionId) {
        try (Cursor c = helper.getReadableDatabase().query("xstream_user_info", USER_INFO_COLUMNS, "connection_id = ?",
                new String[] {String.valueOf(connectionId)}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            XstreamUserInfoModel info = new XstreamUserInfoModel();
            info.setConnection_id(connectionId);
            info.setUser_name(c.getString(0));
            info.setAccount_status(c.getString(1));
            info.setExpiry_date(c.getString(2));
            info.setIs_trial(c.getString(3));
            info.setActive_connection(c.getString(4));
            info.setCreated_at(c.getString(5));
            info.setMax_connection(c.getString(6));
            info.setTimezone(c.getString(7));
            info.setUrl(c.getString(8));
            info.setPort(c.getString(9));
            info.setHttps_port(c.getString(10));
            info.setServer_protocol(c.getString(11));
            info.setRtmp_port(c.getString(12));
            info.setTimestamp_now(c.getString(13));
            info.setTime_now(c.getString(14));
            return info;
        }
    }

    private List<ConnectionInfoModel> queryConnections(String where, String[] args) {
        List<ConnectionInfoModel> result = new ArrayList<>();
        String sql = "SELECT uid, friendly_name, domain_url, username, password, type, epg_url, online,"
                + " last_live_updated_time, is_default_login_profile, last_login, resolvebeforedomain FROM connections"
                + (where == null ? "" : " WHERE " + where) + " ORDER BY uid ASC";
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ConnectionInfoModel m = new ConnectionInfoModel();
                m.setUid(c.getLong(0));
                m.setFriendly_name(c.getString(1));
                m.setDomain_url(c.getString(2));
                m.setUsername(c.getString(3));
                m.setPassword(c.getString(4));
                m.setType(c.getString(5));
                m.setEpg_url(c.getString(6));
                m.setOnline(c.getInt(7) == 1);
                m.setLast_live_updated_time(c.getLong(8));
                m.setIs_default_login_profile(c.getInt(9) == 1);
                m.setLast_login(c.getInt(10) == 1);
                m.setResolvebeforedomain(c.getString(11));
                result.add(m);
            }
        }
        return result;
    }

    private static ContentValues connectionValues(ConnectionInfoModel model) {
        ContentValues values = new ContentValues();
        values.put("friendly_name", nz(model.getFriendly_name()));
        values.put("domain_url", nz(model.getDomain_url()));
        values.put("username", nz(model.getUsername()));
        values.put("password", model.getPassword());
        values.put("type", model.getType());
        values.put("epg_url", model.getEpg_url());
        values.put("online", model.isOnline() ? 1 : 0);
        values.put("last_live_updated_time", model.getLast_live_updated_time());
        values.put("is_default_login_profile", model.isIs_default_login_profile() ? 1 : 0);
        values.put("last_login", model.isLast_login() ? 1 : 0);
        values.put("resolvebeforedomain", model.getResolvebeforedomain());
        return values;
    }

    private static String trimUrl(String url) {
        String u = nz(url).trim();
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    // ---------------------------------------------------------------- live channels

    public synchronized void insertLiveChannels(List<LiveChannelModel> channels, long uid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] uidArg = {String.valueOf(uid)};
        db.beginTransaction();
        try {
            Set<String> favourites = new HashSet<>();
            try (Cursor c = db.rawQuery("SELECT stream_id FROM live_channels"
                    + " WHERE connection_id = ? AND favourite = 1 AND stream_id IS NOT NULL", uidArg)) {
                while (c.moveToNext()) {
                    favourites.add(c.getString(0));
                }
            }
            db.delete("live_channels", "connection_id = ?", uidArg);
            Map<String, Integer> categoryIndex = new HashMap<>();
            if (channels != null) {
                for (LiveChannelModel ch : channels) {
                    String catKey = ch.getCategory_id() + "\u0000" + ch.getCategory_name();
                    Integer index = categoryIndex.get(catKey);
                    if (index == null) {
                        index = categoryIndex.size();
                        categoryIndex.put(catKey, index);
                    }
                    boolean favourite = ch.isFavourite()
                            || (ch.getStream_id() != null && favourites.contains(ch.getStream_id()));
                    ContentValues v = new ContentValues();
                    v.put("connection_id", uid);
                    v.put("num", ch.getNum());
                    v.put("name", ch.getName());
                    v.put("stream_type", ch.getStream_type());
                    v.put("stream_id", ch.getStream_id());
                    v.put("stream_icon", ch.getStream_icon());
                    v.put("epg_channel_id", ch.getEpg_channel_id());
                    v.put("category_id", ch.getCategory_id());
                    v.put("category_name", ch.getCategory_name());
                    v.put("default_category_index", index);
                    v.put("tv_archive", ch.isArchive() ? "1" : "0");
                    v.put("favourite", favourite ? 1 : 0);
                    v.put("parental_control", ch.isParental_control() ? 1 : 0);
                    db.insertWithOnConflict("live_channels", null, v, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The categories of the live channels; radio stations have their own (getRadioCategories). */
    public synchronized List<LiveChannelModel> getLiveCategories(long uid) {
        return queryCategories(uid, false);
    }

    public synchronized List<LiveChannelModel> getRadioCategories(long uid) {
        return queryCategories(uid, true);
    }

    private List<LiveChannelModel> queryCategories(long uid, boolean radio) {
        List<LiveChannelModel> result = new ArrayList<>();
        String sql = "SELECT category_id, category_name, MAX(parental_control = 1),"
                + " MIN(default_category_index) AS idx FROM live_channels WHERE connection_id = ?"
                + (radio ? " AND stream_type = 'radio_streams'" : " AND stream_type IS NOT 'radio_streams'")
                + " GROUP BY category_id, category_name ORDER BY idx";
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, new String[] {String.valueOf(uid)})) {
            while (c.moveToNext()) {
                LiveChannelModel m = new LiveChannelModel();
                m.setConnection_id(uid);
                m.setCategory_id(c.getString(0));
                m.setCategory_name(c.getString(1));
                m.setParental_control(c.getInt(2) == 1);
                result.add(m);
            }
        }
        return result;
    }

    /** The connection's favourite live channels, each with its guide. */
    public synchronized List<BaseModel> getFavourites(long uid) {
        return queryLive(uid, FAVOURITES, true, false, false, false);
    }

    public synchronized List<BaseModel> getChannelsByCategory(long uid, String category) {
        return queryLive(uid, category, false, false, false, false);
    }

    public synchronized List<BaseModel> getEpgChannelsByCategory(long uid, String category) {
        return queryLive(uid, category, true, false, false, false);
    }

    public synchronized List<BaseModel> getFilteredChannelsByCategory(long uid, String category,
            boolean includeLocked) {
        return queryLive(uid, category, false, false, true, includeLocked);
    }

    public synchronized List<BaseModel> getFilteredEpgChannelsByCategory(long uid, String category,
            boolean includeLocked) {
        return queryLive(uid, category, true, false, true, includeLocked);
    }

    public synchronized List<BaseModel> getArchiveChannelsByCategory(long uid, String category) {
        return queryLive(uid, category, false, true, false, false);
    }

    public synchronized List<BaseModel> getArchiveEpgChannelsByCategory(long uid, String category) {
        return queryLive(uid, category, true, true, false, false);
    }

    public synchronized List<BaseModel> getFilteredArchiveChannelsByCategory(long uid, String category,
            boolean includeLocked) {
        return queryLive(uid, category, false, true, true, includeLocked);
    }

    public synchronized List<BaseModel> getFilteredArchiveEpgChannelsByCategory(long uid, String category,
            boolean includeLocked) {
        return queryLive(uid, category, true, true, true, includeLocked);
    }

    public synchronized List<BaseModel> getRadioChannels(long uid, String category) {
        return queryLive(uid, category, false, false, false, false, true);
    }

    public synchronized List<BaseModel> getEpgRadioChannels(long uid, String category) {
        return queryLive(uid, category, true, false, false, false, true);
    }

    public synchronized List<BaseModel> getFilteredRadioChannels(long uid, String category) {
        return queryLive(uid, category, false, false, true, false, true);
    }

    public synchronized List<BaseModel> getFilteredEpgRadioChannels(long uid, String category) {
        return queryLive(uid, category, true, false, true, false, true);
    }

    public synchronized int getLiveCategoryCount(long uid) {
        return count("SELECT COUNT(DISTINCT category_id) FROM live_channels WHERE connection_id = ?", uid);
    }

    public synchronized int getMovieCategoryCount(long uid) {
        return count("SELECT COUNT(DISTINCT category_id) FROM vod WHERE connection_id = ?", uid);
    }

    public synchronized int getSeriesCategoryCount(long uid) {
        return count("SELECT COUNT(DISTINCT category_id) FROM series WHERE connection_id = ?", uid);
    }

    public synchronized void updateLiveRefreshTime(long timeMillis, long uid) {
        ContentValues values = new ContentValues();
        values.put("last_live_updated_time", timeMillis);
        helper.getWritableDatabase().update("connections", values, "uid = ?", new String[] {String.valueOf(uid)});
    }

    /** Plain rows of the category; locked channels are listed too, as in the 2-argument form. */
    public synchronized List<BaseModel> getChannelsByCategory(long uid, String category, boolean includeLocked) {
        return getChannelsByCategory(uid, category);
    }

    public synchronized List<BaseModel> getEpgChannelsByCategory(long uid, String category, boolean includeLocked) {
        return getEpgChannelsByCategory(uid, category);
    }

    /** Rows of the category without the locked ones. */
    public synchronized List<BaseModel> getFilteredChannels(long uid, String category) {
        return queryLive(uid, category, false, false, true, false);
    }

    public synchronized List<BaseModel> getFilteredEpgChannels(long uid, String category) {
        return queryLive(uid, category, true, false, true, false);
    }

    /** The live channel with that number, with its guide; null when there is none. */
    public synchronized LiveChannelWithEpgModel getChannelByNumber(long uid, long num) {
        LiveChannelModel row = null;
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT " + LIVE_COLUMNS
                + " FROM live_channels WHERE connection_id = ? AND num = ? LIMIT 1",
                new String[] {String.valueOf(uid), String.valueOf(num)})) {
            if (c.moveToNext()) {
                row = readLive(c);
            }
        }
        if (row == null) {
            return null;
        }
        LiveChannelWithEpgModel w = new LiveChannelWithEpgModel();
        w.setLiveTVModel(row);
        w.setEpg_list(getEpgList(row.getEpg_channel_id()));
        return w;
    }

    /** Locks or unlocks every channel of the category, live and 24/7. */
    public synchronized void setCategoryParentalControl(long uid, String categoryId, boolean locked) {
        ContentValues v = new ContentValues();
        v.put("parental_control", locked ? 1 : 0);
        helper.getWritableDatabase().update("live_channels", v, "connection_id = ? AND category_id = ?",
                new String[] {String.valueOf(uid), String.valueOf(categoryId)});
        helper.getWritableDatabase().update("channels_247", v, "connection_id = ? AND category_id = ?",
                new String[] {String.valueOf(uid), String.valueOf(categoryId)});
    }

    public synchronized void updateLiveFavourite(long uid, String streamId, boolean favourite) {
        setFavourite("live_channels", "stream_id", uid, String.valueOf(streamId), favourite);
    }

    /** Sets the favourite flag of the connection's row of the table whose idColumn holds id. */
    private void setFavourite(String table, String idColumn, long uid, String id, boolean favourite) {
        ContentValues v = new ContentValues();
        v.put("favourite", favourite ? 1 : 0);
        helper.getWritableDatabase().update(table, v, "connection_id = ? AND " + idColumn + " = ?",
                new String[] {String.valueOf(uid), id});
    }

    public synchronized void addRecentChannel(long connectionId, String streamId) {
        addRecent(connectionId, streamId, "live");
    }

    // ---------------------------------------------------------------- external players

    /** Upsert keyed by package, so a player saved twice is one row. */
    public synchronized void addExternalPlayer(ExternalPlayerModel model) {
        ContentValues v = new ContentValues();
        v.put("player_package_name", model.getPlayer_package_name());
        v.put("player_name", model.getPlayer_name());
        helper.getWritableDatabase().insertWithOnConflict("external_players", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void removeExternalPlayer(ExternalPlayerModel model) {
        helper.getWritableDatabase().delete("external_players", "player_package_name = ?",
                new String[] {model.getPlayer_package_name()});
    }

    // ---------------------------------------------------------------- 24/7 channels

    /** Replaces the connection's 24/7 rows with the list in one transaction, keeping favourite flags by stream id. */
    public synchronized void insert247Channels(List<LiveChannelModel247> channels, long uid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] uidArg = {String.valueOf(uid)};
        db.beginTransaction();
        try {
            Set<String> favourites = new HashSet<>();
            try (Cursor c = db.rawQuery("SELECT stream_id FROM channels_247"
                    + " WHERE connection_id = ? AND favourite = 1 AND stream_id IS NOT NULL", uidArg)) {
                while (c.moveToNext()) {
                    favourites.add(c.getString(0));
                }
            }
            db.delete("channels_247", "connection_id = ?", uidArg);
            Map<String, Integer> categoryIndex = new HashMap<>();
            for (LiveChannelModel247 ch : channels) {
                String catKey = ch.getCategory_id() + "\u0000" + ch.getCategory_name();
                if (!categoryIndex.containsKey(catKey)) {
                    categoryIndex.put(catKey, categoryIndex.size());
                }
                ContentValues v = new ContentValues();
                v.put("connection_id", uid);
                v.put("num", ch.getNum());
                v.put("name", ch.getName());
                v.put("stream_type", ch.getStream_type());
                v.put("stream_id", ch.getStream_id());
                v.put("stream_icon", ch.getStream_icon());
                v.put("epg_channel_id", ch.getEpg_channel_id());
                v.put("category_id", ch.getCategory_id());
                v.put("category_name", ch.getCategory_name());
                v.put("default_category_index", categoryIndex.get(catKey));
                v.put("tv_archive", ch.isArchive() ? "1" : "0");
                v.put("favourite", ch.isFavourite() || favourites.contains(ch.getStream_id()) ? 1 : 0);
                v.put("parental_control", ch.isParental_control() ? 1 : 0);
                db.insertWithOnConflict("channels_247", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The connection's 24/7 categories in server order, each locked when one of its channels is. */
    public synchronized List<LiveChannelModel247> get247Categories(long uid) {
        List<LiveChannelModel247> result = new ArrayList<>();
        String sql = "SELECT category_id, category_name, MAX(parental_control = 1),"
                + " MIN(default_category_index) AS idx FROM channels_247 WHERE connection_id = ?"
                + " GROUP BY category_id, category_name ORDER BY idx";
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, new String[] {String.valueOf(uid)})) {
            while (c.moveToNext()) {
                LiveChannelModel247 m = new LiveChannelModel247();
                m.setConnection_id(uid);
                m.setCategory_id(c.getString(0));
                m.setCategory_name(c.getString(1));
                m.setParental_control(c.getInt(2) == 1);
                result.add(m);
            }
        }
        return result;
    }

    public synchronized boolean has247Channels(long uid) {
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT 1 FROM channels_247 WHERE connection_id = ? LIMIT 1",
                new String[] {String.valueOf(uid)})) {
            return c.moveToFirst();
        }
    }

    public synchronized List<BaseModel> getChannels(long uid, String category) {
        return query247(uid, category, false, false, false, false);
    }

    public synchronized List<BaseModel> getEpgChannels(long uid, String category) {
        return query247(uid, category, true, false, false, false);
    }

    public synchronized List<BaseModel> getFilteredChannels(long uid, String category, boolean includeLocked) {
        return query247(uid, category, false, false, true, includeLocked);
    }

    public synchronized List<BaseModel> getFilteredEpgChannels(long uid, String category, boolean includeLocked) {
        return query247(uid, category, true, false, true, includeLocked);
    }

    public synchronized List<BaseModel> getArchiveChannels(long uid, String category) {
        return query247(uid, category, false, true, false, false);
    }

    public synchronized List<BaseModel> getArchiveEpgChannels(long uid, String category) {
        return query247(uid, category, true, true, false, false);
    }

    public synchronized List<BaseModel> getFilteredArchiveChannels(long uid, String category, boolean includeLocked) {
        return query247(uid, category, false, true, true, includeLocked);
    }

    public synchronized List<BaseModel> getFilteredArchiveEpgChannels(long uid, String category, boolean includeLocked) {
        return query247(uid, category, true, true, true, includeLocked);
    }

    public synchronized void update247Favourite(long uid, String streamId, boolean favourite) {
        setFavourite("channels_247", "stream_id", uid, String.valueOf(streamId), favourite);
    }

    public synchronized List<BaseModel> getChannelsDesc(long uid, String category) {
        return query247(uid, category, false, false, false, false, "num DESC");
    }

    public synchronized List<BaseModel> getGroupOrderedChannels(long uid, String category, boolean includeLocked) {
        return query247(uid, category, false, false, false, includeLocked, "default_category_index, num");
    }

    public synchronized List<BaseModel> getGroupOrderedChannelsDesc(long uid, String category, boolean includeLocked) {
        return query247(uid, category, false, false, false, includeLocked, "default_category_index DESC, num DESC");
    }

    public synchronized List<BaseModel> getSortedChannels(long uid, String category) {
        return query247(uid, category, false, false, false, false, "name COLLATE NOCASE ASC");
    }

    public synchronized List<BaseModel> getSortedChannelsDesc(long uid, String category) {
        return query247(uid, category, false, false, false, false, "name COLLATE NOCASE DESC");
    }

    public synchronized List<BaseModel> getSortedGroupOrderedChannels(long uid, String category, boolean includeLocked) {
        return query247(uid, category, false, false, false, includeLocked, "name COLLATE NOCASE, default_category_index, num");
    }

    public synchronized List<BaseModel> getSortedGroupOrderedChannelsDesc(long uid, String category, boolean includeLocked) {
        return query247(uid, category, false, false, false, includeLocked,
                "name COLLATE NOCASE DESC, default_category_index DESC, num DESC");
    }

    /** The 24/7 channel with that number, with its guide; null when there is none. */
    public synchronized LiveChannel247WithEpgModel get247ChannelByNumber(long uid, long num) {
        LiveChannelModel247 row = null;
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT " + LIVE_COLUMNS
                + " FROM channels_247 WHERE connection_id = ? AND num = ? LIMIT 1",
                new String[] {String.valueOf(uid), String.valueOf(num)})) {
            if (c.moveToNext()) {
                row = read247(c);
            }
        }
        if (row == null) {
            return null;
        }
        LiveChannel247WithEpgModel w = new LiveChannel247WithEpgModel();
        w.setLiveTVModel(row);
        w.setEpg_list(getEpgList(row.getEpg_channel_id()));
        return w;
    }

    private List<BaseModel> query247(long uid, String category, boolean withEpg, boolean archive,
            boolean filtered, boolean includeLocked) {
        return query247(uid, category, withEpg, archive, filtered, includeLocked, "num ASC");
    }

    /** The 24/7 twin of queryLive: the same filters on channels_247, rows LiveChannelModel247 or their wrappers. */
    private List<BaseModel> query247(long uid, String category, boolean withEpg, boolean archive,
            boolean filtered, boolean includeLocked, String order) {
        List<BaseModel> result = new ArrayList<>();
        if (category == null) {
            return result;
        }
        List<String> args = new ArrayList<>();
        StringBuilder sql = channelQuery("channels_247", uid, category, archive, filtered, includeLocked, args);
        sql.append(" ORDER BY ").append(order);
        List<LiveChannelModel247> rows = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                rows.add(read247(c));
            }
        }
        for (LiveChannelModel247 row : rows) {
            if (withEpg) {
                LiveChannel247WithEpgModel w = new LiveChannel247WithEpgModel();
                w.setLiveTVModel(row);
                w.setEpg_list(getEpgList(row.getEpg_channel_id()));
                result.add(w);
            } else {
                result.add(row);
            }
        }
        return result;
    }

    /** The category's rows when the connection is an Xtream account (type "portal"); else none. */
    public synchronized List<BaseModel> getXstreamChannels(long uid, String category) {
        return isConnectionOfType(uid, "portal") ? getChannelsByCategory(uid, category) : new ArrayList<>();
    }

    /** The category's rows when the connection is an M3U playlist (type "playlist"); else none. */
    public synchronized List<BaseModel> getM3uChannels(long uid, String category) {
        return isConnectionOfType(uid, "playlist") ? getChannelsByCategory(uid, category) : new ArrayList<>();
    }

    private boolean isConnectionOfType(long uid, String type) {
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT 1 FROM connections WHERE uid = ? AND type = ?",
                new String[] {String.valueOf(uid), type})) {
            return c.moveToNext();
        }
    }

    private static LiveChannelModel247 read247(Cursor c) {
        LiveChannelModel247 m = new LiveChannelModel247();
        m.setConnection_id(c.getLong(0));
        m.setNum(c.getLong(1));
        m.setName(c.getString(2));
        m.setStream_type(c.getString(3));
        m.setStream_id(c.getString(4));
        m.setStream_icon(c.getString(5));
        m.setEpg_channel_id(c.getString(6));
        m.setCategory_id(c.getString(7));
        m.setCategory_name(c.getString(8));
        m.setArchive("1".equals(c.getString(9)));
        m.setFavourite(c.getInt(10) == 1);
        m.setParental_control(c.getInt(11) == 1);
        return m;
    }

    // ---------------------------------------------------------------- movies and series

    /** Replaces the connection's movies (series: {@link #insertSeries}) in one transaction, keeping favourite flags by id. */
    public synchronized void insertMovies(List<VodModel> movies, long uid) {
        List<ContentValues> rows = new ArrayList<>();
        for (VodModel m : movies) {
            ContentValues v = mediaValues(uid, m.getName(), m.getStream_icon(), m.getCategory_id(), m.getCategory_name(),
                    m.isParental_control());
            v.put("stream_id", nz(m.getStream_id()));
            v.put("container_extension", nz(m.getContainer_extension()));
            rows.add(v);
        }
        replaceMedia("vod", "stream_id", rows, uid);
    }

    public synchronized void insertSeries(List<SeriesModel> series, long uid) {
        List<ContentValues> rows = new ArrayList<>();
        for (SeriesModel m : series) {
            ContentValues v = mediaValues(uid, m.getName(), m.getStream_icon(), m.getCategory_id(), m.getCategory_name(),
                    m.isParental_control());
            v.put("series_id", nz(m.getSeries_id()));
            rows.add(v);
        }
        replaceMedia("series", "series_id", rows, uid);
    }

    /** The connection's movie (series) category names, in the server's order. */
    public synchronized List<String> getMediaCategories(long uid, boolean series) {
        List<String> names = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT category_name FROM " + (series ? "series" : "vod")
                + " WHERE connection_id = ? GROUP BY category_name ORDER BY MIN(rowid)", new String[] {String.valueOf(uid)})) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /** The movies of the category ("FAVOURITES": the favourite ones), as VodModel rows. */
    public synchronized List<BaseModel> getMovies(long uid, String category) {
        return queryMedia(false, uid, category, null);
    }

    public synchronized List<BaseModel> getSeries(long uid, String category) {
        return queryMedia(true, uid, category, null);
    }

    public synchronized void updateMovieFavourite(long uid, String streamId, boolean fav) {
        setFavourite("vod", "stream_id", uid, nz(streamId), fav);
    }

    public synchronized void updateSeriesFavourite(long uid, String seriesId, boolean fav) {
        setFavourite("series", "series_id", uid, nz(seriesId), fav);
    }

    /** Keeps a played movie ("movie") or series ("series") as the connection's latest recent. */
    public synchronized void addRecent(long connectionId, String id, String mediaType) {
        ContentValues v = new ContentValues();
        v.put("connection_id", connectionId);
        v.put("stream_id", nz(id));
        v.put("media_type", mediaType);
        v.put("played_at", System.currentTimeMillis());
        helper.getWritableDatabase().insertWithOnConflict("recents", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The connection's recently played movies and series, the latest first. */
    public synchronized List<BaseModel> getRecents(long uid) {
        List<BaseModel> movies = queryMedia(false, uid, null, "movie");
        List<BaseModel> series = queryMedia(true, uid, null, "series");
        List<BaseModel> all = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        for (List<BaseModel> list : Arrays.asList(movies, series)) {
            for (BaseModel m : list) {
                long at = playedAt(uid, m instanceof VodModel ? ((VodModel) m).getStream_id() : ((SeriesModel) m).getSeries_id(),
                        m instanceof VodModel ? "movie" : "series");
                int i = 0;
                while (i < times.size() && times.get(i) >= at) {
                    i++;
                }
                times.add(i, at);
                all.add(i, m);
            }
        }
        return all;
    }

    public synchronized void deleteRecent(long uid, String id, String mediaType) {
        helper.getWritableDatabase().delete("recents", "connection_id = ? AND stream_id = ? AND media_type = ?",
                new String[] {String.valueOf(uid), nz(id), nz(mediaType)});
    }

    /** The external players the user has added, by name. */
    public synchronized List<ExternalPlayerModel> getExternalPlayers() {
        List<ExternalPlayerModel> players = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT player_name, player_package_name FROM external_players"
                + " ORDER BY player_name", null)) {
            while (c.moveToNext()) {
                ExternalPlayerModel p = new ExternalPlayerModel();
                p.setPlayer_name(c.getString(0));
                p.setPlayer_package_name(c.getString(1));
                players.add(p);
            }
        }
        return players;
    }

    private static ContentValues mediaValues(long uid, String name, String icon, String categoryId, String categoryName,
            boolean locked) {
        ContentValues v = new ContentValues();
        v.put("connection_id", uid);
        v.put("name", nz(name));
        v.put("stream_icon", nz(icon));
        v.put("category_id", nz(categoryId));
        v.put("category_name", nz(categoryName));
        v.put("parental_control", locked ? 1 : 0);
        return v;
    }

    private void replaceMedia(String table, String idColumn, List<ContentValues> rows, long uid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] uidArg = {String.valueOf(uid)};
        db.beginTransaction();
        try {
            Set<String> favourites = new HashSet<>();
            try (Cursor c = db.rawQuery("SELECT " + idColumn + " FROM " + table + " WHERE connection_id = ? AND favourite = 1", uidArg)) {
                while (c.moveToNext()) {
                    favourites.add(c.getString(0));
                }
            }
            db.delete(table, "connection_id = ?", uidArg);
            for (ContentValues v : rows) {
                v.put("favourite", favourites.contains(v.getAsString(idColumn)) ? 1 : 0);
                db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Movie or series rows of a category, of FAVOURITES, or (recentType set) of the recents of that type. */
    private List<BaseModel> queryMedia(boolean series, long uid, String category, String recentType) {
        String id = series ? "series_id" : "stream_id";
        List<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT connection_id, ").append(id)
                .append(", name, stream_icon, category_id, category_name, favourite, parental_control")
                .append(series ? ", ''" : ", container_extension").append(" FROM ").append(series ? "series" : "vod")
                .append(" WHERE connection_id = ?");
        args.add(String.valueOf(uid));
        if (recentType != null) {
            sql.append(" AND ").append(id).append(" IN (SELECT stream_id FROM recents WHERE connection_id = ? AND media_type = ?)");
            args.add(String.valueOf(uid));
            args.add(recentType);
        } else if (FAVOURITES.equals(category)) {
            sql.append(" AND favourite = 1");
        } else {
            sql.append(" AND category_name = ? COLLATE NOCASE");
            args.add(nz(category));
        }
        sql.append(" ORDER BY rowid");
        List<BaseModel> result = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                if (series) {
                    SeriesModel m = new SeriesModel();
                    m.setConnection_id(c.getLong(0));
                    m.setSeries_id(c.getString(1));
                    m.setName(c.getString(2));
                    m.setStream_icon(c.getString(3));
                    m.setCategory_id(c.getString(4));
                    m.setCategory_name(c.getString(5));
                    m.setFavourite(c.getInt(6) == 1);
                    m.setParental_control(c.getInt(7) == 1);
                    result.add(m);
                } else {
                    VodModel m = new VodModel();
                    m.setConnection_id(c.getLong(0));
                    m.setStream_id(c.getString(1));
                    m.setName(c.getString(2));
                    m.setStream_icon(c.getString(3));
                    m.setCategory_id(c.getString(4));
                    m.setCategory_name(c.getString(5));
                    m.setFavourite(c.getInt(6) == 1);
                    m.setParental_control(c.getInt(7) == 1);
                    m.setContainer_extension(c.getString(8));
                    result.add(m);
                }
            }
        }
        return result;
    }

    private long playedAt(long uid, String id, String mediaType) {
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT played_at FROM recents WHERE connection_id = ?"
                + " AND stream_id = ? AND media_type = ?", new String[] {String.valueOf(uid), nz(id), mediaType})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    private int count(String sql, long uid) {
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, new String[] {String.valueOf(uid)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    // ---------------------------------------------------------------- EPG

    public synchronized void insertEpg(List<EPGModel> programmes) {
        if (programmes == null || programmes.isEmpty()) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            Set<String> ids = new HashSet<>();
            for (EPGModel p : programmes) {
                if (p.getEpg_channel_id() != null && ids.add(p.getEpg_channel_id())) {
                    db.delete("epg", "epg_channel_id = ?", new String[] {p.getEpg_channel_id()});
                }
            }
            for (EPGModel p : programmes) {
                ContentValues v = new ContentValues();
                v.put("epg_channel_id", p.getEpg_channel_id());
                v.put("start_time", p.getStart_time());
                v.put("end_time", p.getEnd_time());
                v.put("programme_title", p.getProgramme_title());
                v.put("programme_desc", p.getProgramme_desc());
                db.insert("epg", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized List<EPGModel> getEpgList(String epgChannelId) {
        ArrayList<EPGModel> result = new ArrayList<>();
        if (epgChannelId == null) {
            return result;
        }
        String sql = "SELECT epg_channel_id, start_time, end_time, programme_title, programme_desc FROM epg"
                + " WHERE epg_channel_id = ? ORDER BY start_time ASC";
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, new String[] {epgChannelId})) {
            while (c.moveToNext()) {
                EPGModel m = new EPGModel();
                m.setEpg_channel_id(c.getString(0));
                m.setStart_time(c.getLong(1));
                m.setEnd_time(c.getLong(2));
                m.setProgramme_title(c.getString(3));
                m.setProgramme_desc(c.getString(4));
                result.add(m);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- recordings

    /** Keeps a saved recording with the programme the channel's guide lists at its start (none: start time only). */
    public synchronized void addRecording(long connectionId, String channelName, String epgChannelId, long startedAt,
            String filePath) {
        ContentValues v = new ContentValues();
        v.put("connection_id", connectionId);
        v.put("channel_name", channelName);
        v.put("start_time", startedAt);
        v.put("end_time", System.currentTimeMillis());
        v.put("file_path", filePath);
        for (EPGModel p : getEpgList(epgChannelId)) {
            if (p.getStart_time() <= startedAt && startedAt < p.getEnd_time()) {
                v.put("programme_title", p.getProgramme_title());
                v.put("start_time", p.getStart_time());
                v.put("end_time", p.getEnd_time());
            }
        }
        helper.getWritableDatabase().insert("recordings", null, v);
    }

    public synchronized boolean hasChannelRecording(long connectionId, String channelName) {
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT 1 FROM recordings WHERE connection_id = ?"
                + " AND channel_name = ? LIMIT 1", new String[] {String.valueOf(connectionId), nz(channelName)})) {
            return c.moveToFirst();
        }
    }

    public synchronized boolean hasProgrammeRecording(long connectionId, String channelName, String programmeTitle,
            long startTime) {
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT 1 FROM recordings WHERE connection_id = ?"
                + " AND channel_name = ? AND programme_title = ? AND start_time = ? LIMIT 1",
                new String[] {String.valueOf(connectionId), nz(channelName), nz(programmeTitle), String.valueOf(startTime)})) {
            return c.moveToFirst();
        }
    }

    // ---------------------------------------------------------------- helpers

    private List<BaseModel> queryLive(long uid, String category, boolean withEpg, boolean archive,
            boolean filtered, boolean includeLocked) {
        return queryLive(uid, category, withEpg, archive, filtered, includeLocked, false);
    }

    /** Builds every live-channel list query: category (or FAVOURITES), Archive, Filtered, Radio; plain or wrapper rows. */
    private List<BaseModel> queryLive(long uid, String category, boolean withEpg, boolean archive,
            boolean filtered, boolean includeLocked, boolean radio) {
        List<BaseModel> result = new ArrayList<>();
        if (category == null) {
            return result;
        }
        List<String> args = new ArrayList<>();
        StringBuilder sql = channelQuery("live_channels", uid, category, archive, filtered, includeLocked, args);
        if (radio) {
            sql.append(" AND stream_type = 'radio_streams'");
        }
        sql.append(" ORDER BY num ASC");
        List<LiveChannelModel> rows = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                rows.add(readLive(c));
            }
        }
        for (LiveChannelModel row : rows) {
            if (withEpg) {
                LiveChannelWithEpgModel w = new LiveChannelWithEpgModel();
                w.setLiveTVModel(row);
                w.setEpg_list(getEpgList(row.getEpg_channel_id()));
                result.add(w);
            } else {
                result.add(row);
            }
        }
        return result;
    }

    /** The SELECT of a channel table for the uid: category (or FAVOURITES), Archive, Filtered; its values go to args. */
    private static StringBuilder channelQuery(String table, long uid, String category, boolean archive,
            boolean filtered, boolean includeLocked, List<String> args) {
        StringBuilder sql = new StringBuilder("SELECT ").append(LIVE_COLUMNS)
                .append(" FROM ").append(table).append(" WHERE connection_id = ?");
        args.add(String.valueOf(uid));
        if (FAVOURITES.equals(category)) {
            sql.append(" AND favourite = 1");
        } else {
            sql.append(" AND category_name = ? COLLATE NOCASE");
            args.add(category);
        }
        if (archive) {
            sql.append(" AND tv_archive = '1'");
        }
        if (filtered && !includeLocked) {
            sql.append(" AND parental_control = 0");
        }
        return sql;
    }

    /** Maps a row selected with {@link #LIVE_COLUMNS}. */
    private static LiveChannelModel readLive(Cursor c) {
        LiveChannelModel m = new LiveChannelModel();
        m.setConnection_id(c.getLong(0));
        m.setNum(c.getLong(1));
        m.setName(c.getString(2));
        m.setStream_type(c.getString(3));
        m.setStream_id(c.getString(4));
        m.setStream_icon(c.getString(5));
        m.setEpg_channel_id(c.getString(6));
        m.setCategory_id(c.getString(7));
        m.setCategory_name(c.getString(8));
        m.setArchive("1".equals(c.getString(9)));
        m.setFavourite(c.getInt(10) == 1);
        m.setParental_control(c.getInt(11) == 1);
        return m;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static final class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE connections (uid INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " friendly_name TEXT, domain_url TEXT, username TEXT, password TEXT, type TEXT, epg_url TEXT,"
                    + " online INTEGER DEFAULT 0, last_live_updated_time INTEGER DEFAULT -1,"
                    + " is_default_login_profile INTEGER DEFAULT 0, last_login INTEGER DEFAULT 0, resolvebeforedomain TEXT)");
            db.execSQL("CREATE TABLE xstream_user_info (connection_id INTEGER PRIMARY KEY, "
                    + String.join(" TEXT, ", USER_INFO_COLUMNS) + " TEXT)");
            db.execSQL("CREATE TABLE live_channels (connection_id INTEGER, num INTEGER, name TEXT,"
                    + " stream_type TEXT, stream_id TEXT, stream_icon TEXT, epg_channel_id TEXT,"
                    + " category_id TEXT, category_name TEXT, default_category_index INTEGER, tv_archive TEXT,"
                    + " favourite INTEGER DEFAULT 0, parental_control INTEGER DEFAULT 0,"
                    + " UNIQUE(connection_id, stream_id))");
            db.execSQL("CREATE TABLE channels_247 (connection_id INTEGER, num INTEGER, name TEXT,"
                    + " stream_type TEXT, stream_id TEXT, stream_icon TEXT, epg_channel_id TEXT,"
                    + " category_id TEXT, category_name TEXT, default_category_index INTEGER, tv_archive TEXT,"
                    + " favourite INTEGER DEFAULT 0, parental_control INTEGER DEFAULT 0,"
                    + " UNIQUE(connection_id, stream_id))");
            db.execSQL("CREATE TABLE epg (epg_channel_id TEXT, start_time INTEGER, end_time INTEGER,"
                    + " programme_title TEXT, programme_desc TEXT)");
            db.execSQL("CREATE INDEX epg_channel_idx ON epg (epg_channel_id)");
            db.execSQL("CREATE TABLE recents (connection_id INTEGER, stream_id TEXT, media_type TEXT,"
                    + " played_at INTEGER, PRIMARY KEY(connection_id, stream_id, media_type))");
            db.execSQL("CREATE TABLE recordings (connection_id INTEGER, channel_name TEXT, programme_title TEXT,"
                    + " start_time INTEGER, end_time INTEGER, file_path TEXT)");
            db.execSQL("CREATE TABLE vod (connection_id INTEGER, stream_id TEXT, name TEXT, stream_icon TEXT,"
                    + " container_extension TEXT, category_id TEXT, category_name TEXT, default_category_index INTEGER,"
                    + " favourite INTEGER DEFAULT 0, parental_control INTEGER DEFAULT 0, UNIQUE(connection_id, stream_id))");
            db.execSQL("CREATE TABLE series (connection_id INTEGER, series_id TEXT, name TEXT, stream_icon TEXT,"
                    + " category_id TEXT, category_name TEXT, default_category_index INTEGER,"
                    + " favourite INTEGER DEFAULT 0, parental_control INTEGER DEFAULT 0, UNIQUE(connection_id, series_id))");
            db.execSQL("CREATE TABLE external_players (player_package_name TEXT PRIMARY KEY, player_name TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS connections");
            db.execSQL("DROP TABLE IF EXISTS xstream_user_info");
            db.execSQL("DROP TABLE IF EXISTS live_channels");
            db.execSQL("DROP TABLE IF EXISTS channels_247");
            db.execSQL("DROP TABLE IF EXISTS epg");
            db.execSQL("DROP TABLE IF EXISTS recents");
            db.execSQL("DROP TABLE IF EXISTS recordings");
            db.execSQL("DROP TABLE IF EXISTS vod");
            db.execSQL("DROP TABLE IF EXISTS series");
            db.execSQL("DROP TABLE IF EXISTS external_players");
            onCreate(db);
        }
    }
}
