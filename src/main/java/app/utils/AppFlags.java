package app.utils;

import com.google.android.gms.cast.framework.CastSession;

/** Process-wide state, written on the main thread. */
public final class AppFlags {

    /** The connected cast session, else null; LiveTVActivity's session listener keeps it. */
    public static CastSession castSession;

    /** The VPN server label the tunnel was started for (SettingsVpnFragment), else null. */
    public static String currentServerKey;

    private AppFlags() {
    }
}
