/*
 * Gives Gson a three-level target for JSON shaped as {"server_info":{"livetv":{"url":...}}}, with
 * one class for each level. Each @SerializedName pins the JSON key, so renaming a Java field does
 * not change what is read. Any level missing from the JSON stays null, and so does everything
 * below it.
 */
package com.purple.iptv.player.models.mode_code;

import com.google.gson.annotations.SerializedName;

/** Server details of an activation-code login (Gson target of ConnectionInfoModel.getCodelogindata()). */
public class ModelServerinfo {

    @SerializedName("server_info")
    private ServerInfo serverInfo;

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * Static nested classes need no outer instance, so Gson can create them directly.
     */
    public static class ServerInfo {

        @SerializedName("livetv")
        private Livetv livetv;

        public Livetv getLivetv() {
            return livetv;
        }
    }

    public static class Livetv {

        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
