package com.purple.iptv.player.models;

/**
 * Subscription state of the app. There is no billing service here, so it always answers
 * "not subscribed" and "no in-app purchase".
 */
public class SubscriptionModel {

    private boolean is_subscribed;
    private boolean sub_in_app_status;

    public boolean isIs_subscribed() {
        return is_subscribed;
    }

    public boolean getSub_in_app_status() {
        return sub_in_app_status;
    }
}
