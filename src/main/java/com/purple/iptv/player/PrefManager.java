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
    private RemoteConfigModel remoteConfig;

    public PrefManager(Context context) {
        preferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public synchronized RemoteConfigModel getRemoteConfig() {
        if (remoteConfig == null) {
            String json = preferences.getString(KEY_REMOTE_CONFIG, null);
            if (json != null) {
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
        remoteConfig = null;
    }

    public boolean isShowDateAndSpeed() {
        return preferences.getBoolean("show_date_and_speed", true);
    }

    public String getTimeZoneId() {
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
        return preferences.getInt("channel_sort_order", 0);
    }

    public void setChannelSortOrder(int sortOrder) {
        preferences.edit().putInt("channel_sort_order", sortOrder).apply();
    }

    public boolean isSettingsHidden() {
        return preferences.getBoolean("settings_hidden", false);
    }

    /** The live (and catch-up) player: a built-in player id or an external player's package. */
    public String getDefaultPlayer() {
        return preferences.getString("player_package_1", AppConstants.DEFAULT_PLAYER);
    }

    public String getSavedUsername() {
        return preferences.getString("saved_username", "");
    }

    public void setSavedUsername(String username) {
        preferences.edit().putString("saved_username", username).apply();
    }

    public String getSavedPassword() {
        return preferences.getString("saved_password", "");
    }

    public void setSavedPassword(String password) {
        preferences.edit().putString("saved_password", password).apply();
    }

    /** True once a login has succeeded (setLoggedIn), so the login screens log in by themselves. */
    public boolean isAutoLoginEnabled() {
        return preferences.getBoolean("logged_in", false);
    }

    public void setLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean("logged_in", loggedIn).apply();
    }

    public boolean isSubProfileDisabled() {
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
        return json == null ? null : new Gson().fromJson(json, OnlineUserModel.class);
    }

    public void logoutOnlineUser() {
        preferences.edit().remove("online_user").apply();
    }

    public void setOnlineLoginSkipped(boolean skipped) {
        preferences.edit().putBoolean("online_login_skipped", skipped).apply();
    }

    public void setOpenedFromSettings(boolean openedFromSettings) {
        preferences.edit().putBoolean("opened_from_settings", openedFromSettings).apply();
    }

    // ---- External players (ExternalPlayerFragment2): slot 1 = live (getDefaultPlayer), 2 = movies, 3 = series

    public String getPlayerPackage1() {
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
        return preferences.getInt("vpn_mode", 0);
    }

    public void setVpnMode(int mode) {
        preferences.edit().putInt("vpn_mode", mode).apply();
    }

    public boolean isAutoConnectEnabled() {
        return preferences.getBoolean("vpn_auto_connect", false);
    }

    public void setAutoConnectEnabled(boolean enabled) {
        preferences.edit().putBoolean("vpn_auto_connect", enabled).apply();
    }

    public String getVpnUsername() {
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
    public void setServerKey(String serverKey) {
        preferences.edit().putString("vpn_server_key", serverKey).apply();
    }

    /** The address of the .ovpn profile last downloaded. */
    public void setVpnFilePath(String filePath) {
        preferences.edit().putString("vpn_file_path", filePath).apply();
    }
}
