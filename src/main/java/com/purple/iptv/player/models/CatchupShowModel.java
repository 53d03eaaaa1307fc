/*
 * A plain holder filled field by field through its setters. Only stream id, title, description,
 * start and the two timestamps can be read back; the other fields are stored but have no getter.
 * Every time value is kept as the string it was given.
 */
package com.purple.iptv.player.models;

/** One archived show of a channel, parsed from a player_api.php get_simple_data_table answer. */
public class CatchupShowModel {

    private String stream_id;
    private String id;
    private String epg_id;
    private String programTitle;
    private String lang;
    private String description;
    private String channel_id;
    /**
     * now_playing and has_archive stay the ints the parser sets, with no conversion to boolean
     * here.
     */
    private int now_playing;
    private int has_archive;
    private String end;
    /**
     * start and the two *_timestamp fields are kept separately and unparsed. A caller comparing or
     * ordering shows must parse the timestamps first.
     */
    private String start;
    private String stop_timestamp;
    private String start_timestamp;

    public String getStream_id() {
        return stream_id;
    }

    public void setStream_id(String stream_id) {
        this.stream_id = stream_id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEpg_id(String epg_id) {
        this.epg_id = epg_id;
    }

    public String getProgramTitle() {
        return programTitle;
    }

    public void setProgramTitle(String programTitle) {
        this.programTitle = programTitle;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public void setNow_playing(int now_playing) {
        this.now_playing = now_playing;
    }

    public void setHas_archive(int has_archive) {
        this.has_archive = has_archive;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    /**
     * Returned exactly as stored, so null when the answer held no value.
     */
    public String getStop_timestamp() {
        return stop_timestamp;
    }

    public void setStop_timestamp(String stop_timestamp) {
        this.stop_timestamp = stop_timestamp;
    }

    public String getStart_timestamp() {
        return start_timestamp;
    }

    public void setStart_timestamp(String start_timestamp) {
        this.start_timestamp = start_timestamp;
    }
}
