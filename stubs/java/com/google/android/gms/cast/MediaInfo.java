/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot be had here.
 * There is no real cast device: this only keeps what the app hands it and reports it back.
 */
package com.google.android.gms.cast;

import java.util.List;

/** What to play: the content address and its description. */
public class MediaInfo {
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private String contentType;
    private int streamType = STREAM_TYPE_NONE;
    private long streamDuration;
    private List<MediaTrack> mediaTracks;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            return this;
        }

        public Builder setStreamDuration(long duration) {
            info.streamDuration = duration;
            return this;
        }

        public Builder setMediaTracks(List<MediaTrack> tracks) {
            info.mediaTracks = tracks;
            return this;
        }

        public MediaInfo build() {
            MediaInfo built = new MediaInfo(info.contentId);
            built.contentType = info.contentType;
            built.streamType = info.streamType;
            built.streamDuration = info.streamDuration;
            built.mediaTracks = info.mediaTracks;
            return built;
        }
    }
}
