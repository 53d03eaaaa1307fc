/*
 * Holds a connection's account and server details as text and hands them to storage as one ordered
 * array. Every value except connection_id is a String, kept unparsed, so dates, ports and flags
 * stay exactly as they were set. A caller fills the fields through the setters, and values() then
 * lists them in column order. connection_id, the one numeric field, is not part of that array, so
 * whoever writes the row supplies it separately.
 */
package com.purple.iptv.player.models;

/** A connection's Xtream account details (user_info and server_info of player_api.php), one row per connection. */
public class XstreamUserInfoModel {

    /**
     * The one numeric field and the row's key: it identifies the connection these details belong
     * to.
     */
    private long connection_id;
    private String user_name;
    private String account_status;
    private String expiry_date;
    private String is_trial;
    private String active_connection;
    private String created_at;
    /**
     * Kept as text like the rest, so a caller that needs a number has to parse it and handle a
     * null or non-numeric value itself.
     */
    private String max_connection;
    private String timezone;
    private String url;
    private String port;
    private String https_port;
    private String server_protocol;
    private String rtmp_port;
    private String timestamp_now;
    private String time_now;

    public long getConnection_id() {
        return connection_id;
    }

    public void setConnection_id(long connection_id) {
        this.connection_id = connection_id;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setAccount_status(String account_status) {
        this.account_status = account_status;
    }

    public void setExpiry_date(String expiry_date) {
        this.expiry_date = expiry_date;
    }

    public void setIs_trial(String is_trial) {
        this.is_trial = is_trial;
    }

    public void setActive_connection(String active_connection) {
        this.active_connection = active_connection;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getMax_connection() {
        return max_connection;
    }

    public void setMax_connection(String max_connection) {
        this.max_connection = max_connection;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setHttps_port(String https_port) {
        this.https_port = https_port;
    }

    public void setServer_protocol(String server_protocol) {
        this.server_protocol = server_protocol;
    }

    public void setRtmp_port(String rtmp_port) {
        this.rtmp_port = rtmp_port;
    }

    public void setTimestamp_now(String timestamp_now) {
        this.timestamp_now = timestamp_now;
    }

    public void setTime_now(String time_now) {
        this.time_now = time_now;
    }

    /** The column values of the xstream_user_info table, in the order of AppDatabase's USER_INFO_COLUMNS. */
    public String[] values() {
        // Builds a new array of 15 entries on each call, in field order, with connection_id left
        // out. Unset fields appear as null entries. Because entries are matched to columns only by
        // position, reordering, adding or removing a field here without the same change in
        // USER_INFO_COLUMNS would write values under the wrong columns.
        return new String[] {user_name, account_status, expiry_date, is_trial, active_connection, created_at,
                max_connection, timezone, url, port, https_port, server_protocol, rtmp_port, timestamp_now, time_now};
    }
}
