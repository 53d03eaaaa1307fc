/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot be had here.
 * There is no real cast device: this only keeps what the app hands it and reports it back.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaQueueItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls playback on the stand-in device: keeps the media last loaded and tells the
 * registered callbacks after each load, on the calling thread.
 */
public class RemoteMediaClient {
    /** Told when the (stand-in) player status changes. */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    private final List<Callback> callbacks = new ArrayList<>();
    private MediaInfo mediaInfo;

    /** Made by CastSession, one per session. */
    public RemoteMediaClient() {
    }

    public void load(MediaLoadRequestData request) {
        setLoaded(request == null ? null : request.getMediaInfo());
    }

    public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        MediaQueueItem item = (items != null && startIndex >= 0 && startIndex < items.length)
                ? items[startIndex] : null;
        setLoaded(item == null ? null : item.getMedia());
    }

    public synchronized MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public synchronized void registerCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    private void setLoaded(MediaInfo media) {
        List<Callback> copy;
        synchronized (this) {
            mediaInfo = media;
            copy = new ArrayList<>(callbacks);
        }
        for (Callback c : copy) {
            c.onStatusUpdated();
        }
    }
}
