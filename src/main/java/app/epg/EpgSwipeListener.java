/*
 * Connects one programme block to the gesture detection in EpgAdapter.SwipeTouchListener, turning
 * a single tap into onEventClick and a fling into onSwipe on the adapter's listener.
 */
package app.epg;

import android.content.Context;

import com.purple.iptv.player.models.EPGModel;
import com.purple.iptv.player.models.LiveChannelModel;

/**
 * Forwards tap and swipe events of an EPG event view to the adapter's listener.
 */
public class EpgSwipeListener extends EpgAdapter.SwipeTouchListener {
    public final LiveChannelModel channel;
    public final EPGModel epg;
    public final int position;
    public final EpgAdapter.EpgChannelViewHolder holder;
    /**
     * The listener is read from the adapter on each event, so replacing it also affects blocks
     * that already exist.
     */
    public final EpgAdapter epgAdapter;

    public EpgSwipeListener(EpgAdapter adapter, Context context, LiveChannelModel channel, EPGModel epg, int position, EpgAdapter.EpgChannelViewHolder holder) {
        // Qualified super call, needed because SwipeTouchListener is an inner class tied to an
        // adapter instance.
        adapter.super(context);
        this.epgAdapter = adapter;
        this.channel = channel;
        this.epg = epg;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onTap() {
        super.onTap();
        // notify listener if available
        if (epgAdapter.listener != null) {
            epgAdapter.listener.onEventClick(channel, epg, position, holder);
        }
    }

    @Override
    public void onSwipe(int value) {
        super.onSwipe(value);
        if (epgAdapter.listener != null) {
            epgAdapter.listener.onSwipe(value);
        }
    }
}
