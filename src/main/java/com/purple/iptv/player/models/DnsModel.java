/*
 * Gson fills this from the config's app_dns entries through the annotated names dns_title and url,
 * or code builds one through Builder. dnsTitle starts as "", while mUrl starts as null.
 */
package com.purple.iptv.player.models;

import com.google.gson.annotations.SerializedName;

/** One server of the remote config's DNS list. */
public class DnsModel {

    @SerializedName("dns_title")
    private String dnsTitle = "";
    @SerializedName("url")
    private String mUrl;

    public String getmUrl() {
        return mUrl;
    }

    public String getDnsTitle() {
        return dnsTitle;
    }

    /**
     * Builder writes straight into one instance and build returns that same instance. Calling a
     * with-method after build therefore changes the object already handed out, and two build calls
     * return the same object.
     */
    public static class Builder {
        private final DnsModel model = new DnsModel();

        public Builder withDnsTitle(String dnsTitle) {
            model.dnsTitle = dnsTitle;
            return this;
        }

        public Builder withUrl(String url) {
            model.mUrl = url;
            return this;
        }

        public DnsModel build() {
            return model;
        }
    }
}
