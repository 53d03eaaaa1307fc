/*
 * Pairs one live channel with its programme list, so a single BaseModel row carries both. The list
 * starts empty rather than null.
 */
package com.purple.iptv.player.models;

import java.util.ArrayList;
import java.util.List;

/** A live channel together with its guide programmes. */
public class LiveChannelWithEpgModel extends BaseModel {

    private LiveChannelModel liveTVModel;
    private List<EPGModel> epg_list = new ArrayList<>();

    public LiveChannelModel getLiveTVModel() {
        return liveTVModel;
    }

    public void setLiveTVModel(LiveChannelModel liveTVModel) {
        this.liveTVModel = liveTVModel;
    }

    /**
     * Returns the held list itself, so changes made through it show in this object. After
     * setEpg_list(null) it returns null.
     */
    public List<EPGModel> getEpg_list() {
        return epg_list;
    }

    public void setEpg_list(List<EPGModel> epg_list) {
        this.epg_list = epg_list;
    }
}
