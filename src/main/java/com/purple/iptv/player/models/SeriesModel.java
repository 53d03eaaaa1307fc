/*
 * Holds one series row of a connection as plain fields with getters and setters, with nothing
 * computed or checked. An unset field keeps its Java default: null for the texts, 0 for
 * connection_id and the index, and false for both flags. Because it extends BaseModel, a series
 * can go wherever the code takes a BaseModel. series_id is kept as text, like the series_id that
 * each SeriesInfoModel.Episodes entry carries.
 */
package com.purple.iptv.player.models;

/** A series of a connection (a row of the series table); its episodes come with SeriesInfoModel. */
public class SeriesModel extends BaseModel {

    /**
     * The connection this row belongs to; it stays 0 until a caller sets it.
     */
    private long connection_id;
    private String name;
    /**
     * Held as a String, not a number, so it is stored exactly as it was set.
     */
    private String series_id;
    private String stream_icon;
    private String category_id;
    private String category_name;
    private int default_category_index;
    /**
     * Both flags start false and change only through their setters; this class never derives them
     * from the category or anything else.
     */
    private boolean favourite;
    private boolean parental_control;

    public long getConnection_id() {
        return connection_id;
    }

    public void setConnection_id(long connection_id) {
        this.connection_id = connection_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSeries_id() {
        return series_id;
    }

    public void setSeries_id(String series_id) {
        this.series_id = series_id;
    }

    public String getStream_icon() {
        return stream_icon;
    }

    public void setStream_icon(String stream_icon) {
        this.stream_icon = stream_icon;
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

    public void setDefault_category_index(int default_category_index) {
        this.default_category_index = default_category_index;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public boolean isParental_control() {
        return parental_control;
    }

    public void setParental_control(boolean parental_control) {
        this.parental_control = parental_control;
    }
}
