/*
 * Extends BaseModel so channels can sit in the same lists as other rows. Each setter stores its
 * value as given, except setTv_archive, which turns the server's string flag into the boolean
 * archive field. Several fields, such as default_category_index, added, custom_sid, direct_source
 * and tv_archive_duration, are write-only here. toString joins the number and the name, which is
 * the text a toString-based list such as an ArrayAdapter would show.
 */
package com.purple.iptv.player.models;

/** A live channel (a row of live_channels); as a category entry only the category fields count. */
public class LiveChannelModel extends BaseModel {

    private long connection_id;
    /**
     * num defaults to 0 and is printed by toString. A channel with nothing set prints "0 null".
     */
    private long num;
    private String name;
    private String stream_type;
    private String stream_id;
    private String stream_icon;
    private String epg_channel_id;
    private String category_id;
    private String category_name;
    /**
     * Both setArchive and setTv_archive write this field, so the last of the two calls decides its
     * value.
     */
    private boolean archive;
    private boolean parental_control;
    private boolean favourite;
    private int default_category_index;
    private String added;
    private String custom_sid;
    private String direct_source;
    private String tv_archive_duration;

    public long getConnection_id() {
        return connection_id;
    }

    public void setConnection_id(long connection_id) {
        this.connection_id = connection_id;
    }

    public long getNum() {
        return num;
    }

    public void setNum(long num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStream_type() {
        return stream_type;
    }

    public void setStream_type(String stream_type) {
        this.stream_type = stream_type;
    }

    public String getStream_id() {
        return stream_id;
    }

    public void setStream_id(String stream_id) {
        this.stream_id = stream_id;
    }

    public String getStream_icon() {
        return stream_icon;
    }

    public void setStream_icon(String stream_icon) {
        this.stream_icon = stream_icon;
    }

    public String getEpg_channel_id() {
        return epg_channel_id;
    }

    public void setEpg_channel_id(String epg_channel_id) {
        this.epg_channel_id = epg_channel_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    /** The server's tv_archive flag: "1" when catch-up is available. */
    public void setTv_archive(String tv_archive) {
        // Calling equals on the literal keeps a null argument from throwing. "1" gives true, while
        // null, "0", " 1" and "true" all give false.
        this.archive = "1".equals(tv_archive);
    }

    public void setDefault_category_index(int default_category_index) {
        this.default_category_index = default_category_index;
    }

    public void setAdded(String added) {
        this.added = added;
    }

    public void setCustom_sid(String custom_sid) {
        this.custom_sid = custom_sid;
    }

    public void setDirect_source(String direct_source) {
        this.direct_source = direct_source;
    }

    public void setTv_archive_duration(String tv_archive_duration) {
        this.tv_archive_duration = tv_archive_duration;
    }

    public boolean isParental_control() {
        return parental_control;
    }

    public void setParental_control(boolean parental_control) {
        this.parental_control = parental_control;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    @Override
    public String toString() {
        // For example, num 7 with name "News" gives "7 News", and an unset name gives "7 null".
        return num + " " + name;
    }
}
