/*
 * Holds the remote app config. Gson fills it: app_dns is mapped through its annotation, and every
 * other field through its own name. Most string getters turn a stored null into "", so their
 * callers can compare without a null check. getRecording and getImageBackArray return their fields
 * as stored, and the booleans stay false unless the config sets them.
 */
package com.purple.iptv.player.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Set;

public class RemoteConfigModel {

    @SerializedName("app_dns")
    private ArrayList<DnsModel> dnsArray = new ArrayList<>();
    private String main_config_url = "";
    private long enc_level;
    private String app_mode = "";
    private boolean is_vpn_on;
    private String multi_profile_auto_login = "";
    private String onlineGetList = "";
    private String onlineDeleteListItem = "";
    private String onlineAddXstreamList = "";
    private String vpn_url = "";
    private boolean sub_user_profile;
    private boolean recent_play;
    private boolean default_play;
    private String report_issue_from_email = "";
    private String report_issue_to_email = "";
    private String smtp_server = "";
    private String smtp_port = "";
    private String smtp_username = "";
    private String smtp_pass = "";
    /**
     * Unlike most strings here it has no "" default, and its getter passes a null through.
     */
    private String recording;
    private boolean background_auto_change;
    private boolean background_mannual_change;
    /** The background images the settings offer (URLs). */
    private Set<String> imageBackArray;
    private String about_name = "";
    private String cloud_recent_fav = "";
    private String cloud_recent_fav_url = "";

    public ArrayList<DnsModel> getDnsArray() {
        return dnsArray;
    }

    /** The address of the VPN server list. */
    public String getVpn_url() {
        // Maps null to "", so an absent value reads as the empty string.
        return vpn_url == null ? "" : vpn_url;
    }

    /** True when a connection is entered through its sub-profile choice (SubProfileActivity). */
    public boolean isSub_user_profile() {
        return sub_user_profile;
    }

    public void setDnsArray(ArrayList<DnsModel> dnsArray) {
        this.dnsArray = dnsArray;
    }

    public String getMain_config_url() {
        return main_config_url == null ? "" : main_config_url;
    }

    /** The number of Base64 layers over the config file; -1: the body is not to be decoded. */
    public long getEnc_level() {
        return enc_level;
    }

    public String getApp_mode() {
        return app_mode == null ? "" : app_mode;
    }

    public boolean isIs_vpn_on() {
        return is_vpn_on;
    }

    public String getMulti_profile_auto_login() {
        return multi_profile_auto_login == null ? "" : multi_profile_auto_login;
    }

    public String getOnlineGetList() {
        return onlineGetList == null ? "" : onlineGetList;
    }

    public String getOnlineDeleteListItem() {
        return onlineDeleteListItem == null ? "" : onlineDeleteListItem;
    }

    public String getOnlineAddXstreamList() {
        return onlineAddXstreamList == null ? "" : onlineAddXstreamList;
    }

    public boolean isRecent_play() {
        return recent_play;
    }

    public boolean isDefault_play() {
        return default_play;
    }

    public String getReport_issue_from_email() {
        return report_issue_from_email == null ? "" : report_issue_from_email;
    }

    public String getReport_issue_to_email() {
        return report_issue_to_email == null ? "" : report_issue_to_email;
    }

    public String getSmtp_server() {
        return smtp_server == null ? "" : smtp_server;
    }

    public String getSmtp_port() {
        return smtp_port == null ? "" : smtp_port;
    }

    public String getSmtp_username() {
        return smtp_username == null ? "" : smtp_username;
    }

    public String getSmtp_pass() {
        return smtp_pass == null ? "" : smtp_pass;
    }

    /** "true" when channels may be recorded. */
    public String getRecording() {
        return recording;
    }

    public boolean isBackground_auto_change() {
        return background_auto_change;
    }

    public boolean isBackground_mannual_change() {
        return background_mannual_change;
    }

    public Set<String> getImageBackArray() {
        return imageBackArray;
    }

    /** The app's name, sent with cloud favourites. */
    public String getAbout_name() {
        return about_name == null ? "" : about_name;
    }

    /** "true" when movie and series favourites are also sent to getCloud_recent_fav_url(). */
    public String getCloud_recent_fav() {
        // The flag is a string, not a boolean. Mapping null to "" lets a comparison against "true"
        // run without a null check.
        return cloud_recent_fav == null ? "" : cloud_recent_fav;
    }

    public String getCloud_recent_fav_url() {
        return cloud_recent_fav_url == null ? "" : cloud_recent_fav_url;
    }

    // ---- VPN (SettingsVpnFragment): the credentials of the automatic VPN mode
    private String vpn_user_name = "";
    /**
     * Starts as "", and getVpn_password maps a stored null back to "".
     */
    private String vpn_password = "";

    public String getVpn_user_name() {
        return vpn_user_name == null ? "" : vpn_user_name;
    }

    public String getVpn_password() {
        return vpn_password == null ? "" : vpn_password;
    }
}
