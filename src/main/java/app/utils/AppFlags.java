package app.utils;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/** Process-wide state, written on the main thread. */
public final class AppFlags {

    /** The connected cast session, else null; LiveTVActivity's session listener keeps it. */
    public static CastSession castSession;
    /** The cast context while a movie or series screen is open (cast is offered there), else null. */
    public static CastContext castContext;

    /** The background image URL picked in the settings (GeneralSettingsFragment2), else null. */
    public static String selectedBackground;

    /** The VPN server label the tunnel was started for (SettingsVpnFragment), else null. */
    public static String currentServerKey;

    private AppFlags() {
    }
}
