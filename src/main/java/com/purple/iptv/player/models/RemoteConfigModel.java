package com.purple.iptv.player.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RemoteConfigModel {

    @SerializedName("app_dns")
    private ArrayList<DnsModel> dnsArray = new ArrayList<>();

    public ArrayList<DnsModel> getDnsArray() {
        return dnsArray;
    }
}
