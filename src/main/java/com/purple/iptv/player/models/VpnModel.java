package com.purple.iptv.player.models;

/** One entry of the VPN server list: where the server is and the address of its .ovpn profile. */
public class VpnModel {

    private String country_name;
    private String city_name;
    private String file;

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
