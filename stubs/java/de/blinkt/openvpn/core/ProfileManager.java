package de.blinkt.openvpn.core;

import android.content.Context;

/** Stand-in for ics-openvpn (not the real library): the profiles the tunnel runs. */
public class ProfileManager {

    /**
     * Marks the connected profile as not to be reconnected by itself. The stand-in never
     * reconnects on its own, so there is nothing to record.
     */
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }
}
