/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot be had here.
 * There is no real cast device: this only keeps what the app hands it and reports it back.
 */
package com.google.android.gms.cast.framework;

/** A connection to a (stand-in) receiver device. */
public abstract class Session {
    private boolean connecting;
    private boolean connected;

    Session() {
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    void setState(boolean connecting, boolean connected) {
        this.connecting = connecting;
        this.connected = connected;
    }
}
