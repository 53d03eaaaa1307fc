/*
 * A plain holder of one guide entry, set and read field by field. The times are longs, so
 * programmes can be compared and ordered by plain arithmetic.
 */
package com.purple.iptv.player.models;

import java.io.Serializable;

/** One programme of a channel's guide; times are epoch milliseconds. */
public class EPGModel implements Serializable {

    private String epg_channel_id;
    /**
     * The length of a programme is end_time minus start_time. For example, start 0 and end 3600000
     * is one hour.
     */
    private long start_time;
    private long end_time;
    private String programme_title;
    private String programme_desc;

    /**
     * Returned as stored, with no trimming or case change.
     */
    public String getEpg_channel_id() {
        return epg_channel_id;
    }

    public void setEpg_channel_id(String epg_channel_id) {
        this.epg_channel_id = epg_channel_id;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public String getProgramme_title() {
        return programme_title;
    }

    public void setProgramme_title(String programme_title) {
        this.programme_title = programme_title;
    }

    public String getProgramme_desc() {
        return programme_desc;
    }

    public void setProgramme_desc(String programme_desc) {
        this.programme_desc = programme_desc;
    }
}
