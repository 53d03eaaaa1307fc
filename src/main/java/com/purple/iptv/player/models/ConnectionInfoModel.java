/*
 * Serializable so that it can travel between activities as the "connectionInfoModel" intent extra,
 * as the activities above pass it. Most string fields start as "" and the long values start at -1.
 * A fresh object therefore gives "" or -1 for values not yet set, until a setter stores something
 * else. uid is the key the activities use for database lookups such as the recents list.
 */
package com.purple.iptv.player.models;

import java.io.Serializable;

/** One saved login (a row of the connections table). */
public class ConnectionInfoModel implements Serializable {

    /**
     * uid stays 0 until setUid is called. Queries keyed on it, such as getRecents, use whatever
     * value is here.
     */
    private long uid;
    /**
     * "" is only a starting value, because each setter stores its argument unchanged, including
     * null.
     */
    private String friendly_name = "";
    private String domain_url = "";
    private String username = "";
    private String password = "";
    private String type = "";
    private String epg_url = "";
    private String vod_url = "";
    private String epg_mode = "";
    private String epg_offset = "";
    private String group_channel_numbering = "";
    /**
     * online alone decides whether SubProfileActivity opens the dashboard or the fetch screen.
     */
    private boolean online;
    /**
     * These long values start at -1 rather than 0, so a value never set can be told apart from a 0
     * written by a setter.
     */
    private long expire_date = -1;
    private long last_live_updated_time = -1;
    private boolean is_default_login_profile;
    private boolean is_main_profile;
    /**
     * last_login is a plain stored flag, and nothing in this class changes it except
     * setLast_login.
     */
    private boolean last_login;
    private String resolvebeforedomain = "";
    /** Server details (ModelServerinfo JSON) of an activation-code login; no login of this app makes one. */
    private String codelogindata;
    /** The uid of the profile this one belongs to; -1: none (every profile here is a connection of its own). */
    private long parent_profile_id = -1;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getFriendly_name() {
        return friendly_name;
    }

    public void setFriendly_name(String friendly_name) {
        this.friendly_name = friendly_name;
    }

    public String getDomain_url() {
        return domain_url;
    }

    public void setDomain_url(String domain_url) {
        this.domain_url = domain_url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEpg_url() {
        return epg_url;
    }

    public void setEpg_url(String epg_url) {
        this.epg_url = epg_url;
    }

    public void setVod_url(String vod_url) {
        this.vod_url = vod_url;
    }

    public void setEpg_mode(String epg_mode) {
        this.epg_mode = epg_mode;
    }

    public void setEpg_offset(String epg_offset) {
        this.epg_offset = epg_offset;
    }

    public void setGroup_channel_numbering(String group_channel_numbering) {
        this.group_channel_numbering = group_channel_numbering;
    }

    /** Whether the connection's data was fetched recently enough to skip FetchDataActivity. */
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setExpire_date(long expire_date) {
        this.expire_date = expire_date;
    }

    /**
     * Returns -1 until setLast_live_updated_time stores a value.
     */
    public long getLast_live_updated_time() {
        return last_live_updated_time;
    }

    public void setLast_live_updated_time(long last_live_updated_time) {
        this.last_live_updated_time = last_live_updated_time;
    }

    public boolean isIs_default_login_profile() {
        return is_default_login_profile;
    }

    public void setIs_default_login_profile(boolean is_default_login_profile) {
        this.is_default_login_profile = is_default_login_profile;
    }

    public void setIs_main_profile(boolean is_main_profile) {
        this.is_main_profile = is_main_profile;
    }

    public boolean isLast_login() {
        return last_login;
    }

    public void setLast_login(boolean last_login) {
        this.last_login = last_login;
    }

    public String getResolvebeforedomain() {
        return resolvebeforedomain;
    }

    public void setResolvebeforedomain(String resolvebeforedomain) {
        this.resolvebeforedomain = resolvebeforedomain;
    }

    public String getCodelogindata() {
        return codelogindata;
    }

    public long getParent_profile_id() {
        return parent_profile_id;
    }
}
