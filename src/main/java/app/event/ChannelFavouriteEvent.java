package app.event;

import com.purple.iptv.player.models.BaseModel;

/** Posted on EventBus's default bus when a channel is added to or removed from the favourites. */
public class ChannelFavouriteEvent {

    public final boolean favourite;
    public final int index;
    public final BaseModel channel;

    public ChannelFavouriteEvent(boolean favourite, int index, BaseModel channel) {
        this.favourite = favourite;
        this.index = index;
        this.channel = channel;
    }
}
