/*
 * Pairs one 24/7 channel with its programme list, so a single BaseModel row carries both. The list
 * starts empty rather than null.
 */
package com.purple.iptv.player.models;

import java.util.ArrayList;
import java.util.List;

/** A 24/7 channel together with its guide programmes. */
public class LiveChannel247WithEpgModel extends BaseModel {

    private LiveChannelModel247 liveTVModel;
    private List<EPGModel> epg_list = new ArrayList<>();

    public LiveChannelModel247 getLiveTVModel() {
        return liveTVModel;
    }

    public void setLiveTVModel(LiveChannelModel247 liveTVModel) {
        this.liveTVModel = liveTVModel;
    }

    /**
     * Returns the held list itself, so a caller adding to it changes this object. After
     * setEpg_list(null) it returns null.
     */
    public List<EPGModel> getEpg_list() {
        return epg_list;
    }

    public void setEpg_list(List<EPGModel> epg_list) {
        this.epg_list = epg_list;
    }
}
