/*
 * Holds the account id and two playlist lists, one of M3U playlists and one of Xtream accounts.
 * Both lists start empty and each setter replaces the whole list. The nested classes hold one
 * playlist each: an M3U entry keeps its URL and guide URL, and an Xtream entry keeps its URL,
 * username and password.
 */
package com.purple.iptv.player.models;

import java.util.ArrayList;

/** The signed-in online (cloud) account and the playlists saved under it; kept by PrefManager as JSON. */
public class OnlineUserModel {

    private String userId;
    /**
     * The lists start empty, so a model never given lists still holds empty lists. A setter called
     * with null replaces the list with null.
     */
    private ArrayList<M3uList> m3uArrayList = new ArrayList<>();
    private ArrayList<XstreamList> xstreamArrayList = new ArrayList<>();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setM3uArrayList(ArrayList<M3uList> m3uArrayList) {
        this.m3uArrayList = m3uArrayList;
    }

    public void setXstreamArrayList(ArrayList<XstreamList> xstreamArrayList) {
        this.xstreamArrayList = xstreamArrayList;
    }

    /** An M3U playlist of the online account. */
    public static class M3uList {
        private String id;
        private String name;
        /**
         * Each playlist keeps its own userid, stored apart from the outer userId and never
         * compared with it here.
         */
        private String userid;
        private String url;
        private String epg_url;
        /**
         * userAgent can be set but is not read back through any accessor in this class.
         */
        private String userAgent;

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getEpg_url() {
            return epg_url;
        }

        public void setEpg_url(String epg_url) {
            this.epg_url = epg_url;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }
    }

    /** An Xtream account of the online account. */
    public static class XstreamList {
        private String id;
        private String name;
        private String userid;
        private String url;
        private String username;
        /**
         * pwd is stored and returned by getPwd unchanged.
         */
        private String pwd;
        private String userAgent;

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPwd() {
            return pwd;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }
    }
}
