/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot be had here.
 * There is no real cast device: this only keeps what the app hands it and reports it back.
 */
package com.google.android.gms.cast;

/** A media track; the stand-in carries no track data. */
public class MediaTrack {
    public MediaTrack() {
    }
}
