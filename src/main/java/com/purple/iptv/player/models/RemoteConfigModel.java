package com.purple.iptv.player.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RemoteConfigModel {

    @SerializedName("app_dns")
    private ArrayList<DnsModel> dnsArray = new ArrayList<>();
    private boolean recent_play;
    private boolean default_play;
    private String report_issue_from_email = "";
    private String report_issue_to_email = "";
    private String smtp_server = "";
    private String smtp_port = "";
    private String smtp_username = "";
    private String smtp_pass = "";

    public ArrayList<DnsModel> getDnsArray() {
        return dnsArray;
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
}
