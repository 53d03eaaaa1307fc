package com.purple.iptv.player.models;

/** A movie of a connection. The vod table does not exist yet: only the members the live screens use. */
public class VodModel extends BaseModel {

    private long connection_id;
    private String name;
    private String category_id;
    private String category_name;
    private int default_category_index;

    public long getConnection_id() {
        return connection_id;
    }

    public String getName() {
        return name;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public void setDefault_category_index(int default_category_index) {
        this.default_category_index = default_category_index;
    }
}
