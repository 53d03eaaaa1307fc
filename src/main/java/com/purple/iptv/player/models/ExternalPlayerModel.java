package com.purple.iptv.player.models;

/** An external video player: a row of the external_players table, or an app found on the device. */
public class ExternalPlayerModel {

    private String player_name = "";
    private String player_package_name = "";

    public String getPlayer_name() {
        return player_name;
    }

    public void setPlayer_name(String player_name) {
        this.player_name = player_name == null ? "" : player_name;
    }

    public String getPlayer_package_name() {
        return player_package_name;
    }

    public void setPlayer_package_name(String player_package_name) {
        this.player_package_name = player_package_name == null ? "" : player_package_name;
    }
}
