/*
 * Wraps one private SharedPreferences file, app_prefs, with a typed getter and setter per setting:
 * login state, online user, playback and list options, update choices, P2P, backgrounds, player
 * slots and VPN details. Every setter writes with apply, which updates the in-memory values at
 * once and saves to disk in the background, so a getter right after a setter already sees the new
 * value. The remote config is the only value cached in a field: it is parsed from JSON with Gson
 * on first read and dropped when new JSON is set. Each getter returns a fixed default when its key
 * is absent.
 */
package com.purple.iptv.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.purple.iptv.player.models.OnlineUserModel;
import com.purple.iptv.player.models.RemoteConfigModel;

import java.util.TimeZone;

import app.util.AppConstants;

public class PrefManager {

    private static final String KEY_REMOTE_CONFIG = "remote_config";

    private final SharedPreferences preferences;
    /**
     * The parsed form of the stored JSON. It stays null when no JSON is stored, and then every
     * call reads the preferences again.
     */
    private RemoteConfigModel remoteConfig;

    public PrefManager(Context context) {
        preferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Parses at most once per stored JSON. It shares the lock with setRemoteConfigJson, so a read
     * never returns the cache of replaced JSON.
     */
    public synchronized RemoteConfigModel getRemoteConfig() {
        if (remoteConfig == null) {
            String json = preferences.getString(KEY_REMOTE_CONFIG, null);
            if (json != null) {
                // Gson builds a new object each time the cache is empty. If the JSON cannot be
                // parsed, the exception reaches the caller and no cache is set.
                remoteConfig = new Gson().fromJson(json, RemoteConfigModel.class);
            }
        }
        return remoteConfig;
    }

    /** The parental-control PIN, or null when none is set. */
    public String getParentalControlPassword() {
        return preferences.getString("parental_control_password", null);
    }

    public synchronized void setRemoteConfigJson(String json) {
        preferences.edit().putString(KEY_REMOTE_CONFIG, json).apply();
        // Clearing the cache after the write makes the next getRemoteConfig parse the new JSON,
        // which apply has already put in memory.
        remoteConfig = null;
    }

    public boolean isShowDateAndSpeed() {
        return preferences.getBoolean("show_date_and_speed", true);
    }

    public String getTimeZoneId() {
        // Without a saved id, the device's current default zone id is used, for example
        // "Europe/Berlin".
        return preferences.getString("time_zone_id", TimeZone.getDefault().getID());
    }

    public boolean isShowAspectButton() {
        return preferences.getBoolean("show_aspect_button", true);
    }

    public boolean isArchiveMode() {
        return preferences.getBoolean("archive_mode", false);
    }

    public void setArchiveMode(boolean archiveMode) {
        preferences.edit().putBoolean("archive_mode", archiveMode).apply();
    }

    public boolean isChannelFilterEnabled() {
        return preferences.getBoolean("channel_filter_enabled", false);
    }

    public boolean isCategoryFilterEnabled() {
        return preferences.getBoolean("category_filter_enabled", false);
    }

    public int getChannelSortOrder() {
        // 0 until setChannelSortOrder stores another value.
        return preferences.getInt("channel_sort_order", 0);
    }

    public void setChannelSortOrder(int sortOrder) {
        preferences.edit().putInt("channel_sort_order", sortOrder).apply();
    }

    /** 24/7 full-screen list: channels by name (Sorted) and by the server's category order (GroupOrdered). */
    public boolean isSortEnabled() {
        return preferences.getBoolean("sort_enabled", false);
    }

    public boolean isGroupOrderEnabled() {
        return preferences.getBoolean("group_order_enabled", false);
    }

    public boolean isSettingsHidden() {
        return preferences.getBoolean("settings_hidden", false);
    }

    /** The live (and catch-up) player: a built-in player id or an external player's package. */
    public String getDefaultPlayer() {
        // Slot 1 doubles as the live player: this method and getPlayerPackage1 read the same key,
        // so setting slot 1 changes both.
        return getPlayerPackage1();
    }

    /** The movie player (slot 2): a built-in player id or an external player's package. */
    public String getMoviePlayer() {
        // Reads the same key as getPlayerPackage2.
        return getPlayerPackage2();
    }

    /** The series (episode) player (slot 3). */
    public String getSeriesPlayer() {
        // Reads the same key as getPlayerPackage3.
        return getPlayerPackage3();
    }

    public String getSavedUsername() {
        // An empty string, not null, when nothing is saved, so callers can test with isEmpty.
        return preferences.getString("saved_username", "");
    }

    public void setSavedUsername(String username) {
        preferences.edit().putString("saved_username", username).apply();
    }

    public String getSavedPassword() {
        // Also empty rather than null when unset.
        return preferences.getString("saved_password", "");
    }

    public void setSavedPassword(String password) {
        preferences.edit().putString("saved_password", password).apply();
    }

    /** True once a login has succeeded (setLoggedIn), so the login screens log in by themselves. */
    public boolean isAutoLoginEnabled() {
        // Backed by the logged_in key that setLoggedIn writes, so it is false until a login stores
        // true and again after setLoggedIn(false).
        return preferences.getBoolean("logged_in", false);
    }

    public void setLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean("logged_in", loggedIn).apply();
    }

    public boolean isSubProfileDisabled() {
        // Like the two flags below, this has no setter in this class and reads false when absent.
        return preferences.getBoolean("sub_profile_disabled", false);
    }

    public boolean isSubProfileChosen() {
        return preferences.getBoolean("sub_profile_chosen", false);
    }

    public boolean isPlaylistSelectionRequired() {
        return preferences.getBoolean("playlist_selection_required", false);
    }

    /** The signed-in online account, or null when signed out. */
    public OnlineUserModel getOnlineUser() {
        String json = preferences.getString("online_user", null);
        // Gson parses a new object on each call and nothing is cached, so changes to the returned
        // object are kept only once passed to setOnlineUser.
        return json == null ? null : new Gson().fromJson(json, OnlineUserModel.class);
    }

    public void setOnlineUser(OnlineUserModel user) {
        // The whole model is serialized. A null user is written as the JSON text null, which
        // getOnlineUser reads back as null.
        preferences.edit().putString("online_user", new Gson().toJson(user)).apply();
    }

    public void logoutOnlineUser() {
        // Removing the key makes getOnlineUser return null again.
        preferences.edit().remove("online_user").apply();
    }

    /** True until the saved list's Login row asks for the online sign-in (CustomLoginActivity then offers it). */
    public boolean isOnlineLoginSkipped() {
        // Defaults to true, so a fresh install skips the online sign-in until
        // setOnlineLoginSkipped(false).
        return preferences.getBoolean("online_login_skipped", true);
    }

    public void setOnlineLoginSkipped(boolean skipped) {
        preferences.edit().putBoolean("online_login_skipped", skipped).apply();
    }

    public void setOpenedFromSettings(boolean openedFromSettings) {
        preferences.edit().putBoolean("opened_from_settings", openedFromSettings).apply();
    }

    // ---------------------------------------------------------------- general settings pages (P2P, auto-update, background)

    // Automatic updates: FetchDataActivity fetches a stored connection's part again only while its choice is on (the default).
    public boolean isAutoUpdateChannels() {
        // All five update choices read true when their key is absent, so updates stay on until the
        // user turns one off.
        return preferences.getBoolean("auto_update_channels", true);
    }

    public void setAutoUpdateChannels(boolean autoUpdate) {
        preferences.edit().putBoolean("auto_update_channels", autoUpdate).apply();
    }

    public boolean isAutoUpdateChannels247() {
        return preferences.getBoolean("auto_update_channels_247", true);
    }

    public void setAutoUpdateChannels247(boolean autoUpdate) {
        preferences.edit().putBoolean("auto_update_channels_247", autoUpdate).apply();
    }

    public boolean isAutoUpdateEpg() {
        return preferences.getBoolean("auto_update_epg", true);
    }

    public void setAutoUpdateEpg(boolean autoUpdate) {
        preferences.edit().putBoolean("auto_update_epg", autoUpdate).apply();
    }

    public boolean isAutoUpdateMovies() {
        return preferences.getBoolean("auto_update_movies", true);
    }

    public void setAutoUpdateMovies(boolean autoUpdate) {
        preferences.edit().putBoolean("auto_update_movies", autoUpdate).apply();
    }

    public boolean isAutoUpdateShows() {
        return preferences.getBoolean("auto_update_shows", true);
    }

    public void setAutoUpdateShows(boolean autoUpdate) {
        preferences.edit().putBoolean("auto_update_shows", autoUpdate).apply();
    }

    /** The user's P2P choice; until the user has chosen (isP2pSettingChanged), the default the settings page shows. */
    public boolean isP2pEnabled() {
        // Until p2p_setting_changed is true, the stored p2p_enabled is ignored and
        // p2p_setting_default decides. So setP2pEnabled alone has no effect here until
        // setP2pSettingChanged(true) is also called. For example, with the default true and no
        // change recorded, this returns true even when p2p_enabled is false.
        return isP2pSettingChanged() ? preferences.getBoolean("p2p_enabled", false) : getP2pSettingDefault();
    }

    public void setP2pEnabled(boolean enabled) {
        preferences.edit().putBoolean("p2p_enabled", enabled).apply();
    }

    public boolean getP2pSettingDefault() {
        // This class has no setter for p2p_setting_default, so here it reads false unless the key
        // is already stored.
        return preferences.getBoolean("p2p_setting_default", false);
    }

    public boolean isP2pSettingChanged() {
        return preferences.getBoolean("p2p_setting_changed", false);
    }

    public void setP2pSettingChanged(boolean changed) {
        preferences.edit().putBoolean("p2p_setting_changed", changed).apply();
    }

    public void setP2pMode(int mode) {
        preferences.edit().putInt("p2p_mode", mode).apply();
    }

    /** Traffic totals of the P2P engine, which this build does not hold: they stay 0. */
    public long getP2pDownloadBytes() {
        return preferences.getLong("p2p_download_bytes", 0);
    }

    public long getHttpDownloadBytes() {
        return preferences.getLong("http_download_bytes", 0);
    }

    public long getP2pUploadBytes() {
        return preferences.getLong("p2p_upload_bytes", 0);
    }

    public boolean isAutoStartEnabled() {
        // False when absent; this class has no setter for it.
        return preferences.getBoolean("auto_start", false);
    }

    public boolean isBackgroundAutoChange() {
        return preferences.getBoolean("background_auto_change", false);
    }

    public void setBackgroundAutoChange(boolean autoChange) {
        preferences.edit().putBoolean("background_auto_change", autoChange).apply();
    }

    /** The background image URL picked in the settings, else null. */
    public String getSelectedBackground() {
        // null, not empty, when no background has been picked.
        return preferences.getString("selected_background", null);
    }

    public void setSelectedBackground(String url) {
        preferences.edit().putString("selected_background", url).apply();
    }

    /** With automatic change, the place in the config's images of the dashboard's next background. */
    public int getBackgroundIndex() {
        // 0 when never set.
        return preferences.getInt("background_index", 0);
    }

    public void setBackgroundIndex(int index) {
        preferences.edit().putInt("background_index", index).apply();
    }

    /** True when full screen shows the simpler overlay (LiveFullScreenFragment2); set in the settings list. */
    public boolean isSimpleOverlay() {
        // False when absent, so the full overlay is shown until the setting is turned on.
        return preferences.getBoolean("simple_overlay", false);
    }

    public void setSimpleOverlay(boolean simpleOverlay) {
        preferences.edit().putBoolean("simple_overlay", simpleOverlay).apply();
    }

    // ---- External players (ExternalPlayerFragment2): slot 1 = live (getDefaultPlayer), 2 = movies, 3 = series

    public String getPlayerPackage1() {
        // Every player slot defaults to AppConstants.DEFAULT_PLAYER, the id that ChannelAdapter's
        // chooser also offers first.
        return preferences.getString("player_package_1", AppConstants.DEFAULT_PLAYER);
    }

    public void setPlayerPackage1(String playerPackage) {
        preferences.edit().putString("player_package_1", playerPackage).apply();
    }

    public String getPlayerPackage2() {
        return preferences.getString("player_package_2", AppConstants.DEFAULT_PLAYER);
    }

    public void setPlayerPackage2(String playerPackage) {
        preferences.edit().putString("player_package_2", playerPackage).apply();
    }

    public String getPlayerPackage3() {
        return preferences.getString("player_package_3", AppConstants.DEFAULT_PLAYER);
    }

    public void setPlayerPackage3(String playerPackage) {
        preferences.edit().putString("player_package_3", playerPackage).apply();
    }

    /**
     * Slots 4 to 7 follow the same pattern with their own keys. getDefaultPlayer, getMoviePlayer
     * and getSeriesPlayer do not read them.
     */
    public String getPlayerPackage4() {
        return preferences.getString("player_package_4", AppConstants.DEFAULT_PLAYER);
    }

    public void setPlayerPackage4(String playerPackage) {
        preferences.edit().putString("player_package_4", playerPackage).apply();
    }

    public String getPlayerPackage5() {
        return preferences.getString("player_package_5", AppConstants.DEFAULT_PLAYER);
    }

    public void setPlayerPackage5(String playerPackage) {
        preferences.edit().putString("player_package_5", playerPackage).apply();
    }

    public String getPlayerPackage6() {
        return preferences.getString("player_package_6", AppConstants.DEFAULT_PLAYER);
    }

    public void setPlayerPackage6(String playerPackage) {
        preferences.edit().putString("player_package_6", playerPackage).apply();
    }

    public String getPlayerPackage7() {
        return preferences.getString("player_package_7", AppConstants.DEFAULT_PLAYER);
    }

    public void setPlayerPackage7(String playerPackage) {
        preferences.edit().putString("player_package_7", playerPackage).apply();
    }

    // ---- VPN (SettingsVpnFragment)

    /** 1: automatic credentials, 2: the user's own, 0: none chosen. */
    public int getVpnMode() {
        // Reads 0 when absent, which means no mode has been chosen.
        return preferences.getInt("vpn_mode", 0);
    }

    public void setVpnMode(int mode) {
        preferences.edit().putInt("vpn_mode", mode).apply();
    }

    public boolean isAutoConnectEnabled() {
        // False when absent, so auto-connect stays off until enabled.
        return preferences.getBoolean("vpn_auto_connect", false);
    }

    public void setAutoConnectEnabled(boolean enabled) {
        preferences.edit().putBoolean("vpn_auto_connect", enabled).apply();
    }

    public String getVpnUsername() {
        // Like the password below, this reads an empty string, not null, when unset.
        return preferences.getString("vpn_username", "");
    }

    public void setVpnUsername(String username) {
        preferences.edit().putString("vpn_username", username).apply();
    }

    public String getVpnPassword() {
        return preferences.getString("vpn_password", "");
    }

    public void setVpnPassword(String password) {
        preferences.edit().putString("vpn_password", password).apply();
    }

    /** The label of the VPN server last connected or chosen for auto-connect. */
    public String getServerKey() {
        // null when no server has been recorded.
        return preferences.getString("vpn_server_key", null);
    }

    public void setServerKey(String serverKey) {
        preferences.edit().putString("vpn_server_key", serverKey).apply();
    }

    /** The address of the .ovpn profile last downloaded, which auto-connect connects to again. */
    public String getVpnFilePath() {
        // null when no profile has been downloaded, which a caller has to handle before
        // auto-connecting.
        return preferences.getString("vpn_file_path", null);
    }

    public void setVpnFilePath(String filePath) {
        preferences.edit().putString("vpn_file_path", filePath).apply();
    }
}
