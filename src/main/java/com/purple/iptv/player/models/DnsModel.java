package com.purple.iptv.player.models;

import com.google.gson.annotations.SerializedName;

public class DnsModel {

    @SerializedName("dns_title")
    private String dnsTitle = "";
    @SerializedName("url")
    private String mUrl;
}
