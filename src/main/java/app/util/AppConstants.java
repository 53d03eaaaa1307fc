package app.util;

public final class AppConstants {

    /** Id of the built-in player (not a package name, so it has no "."). */
    public static final String DEFAULT_PLAYER = "default_player";
    /** Id of the second built-in engine; it also plays inside the activity. */
    public static final String SECOND_PLAYER = "second_player";
    /** When true, the category arrows only stop at names containing "24". */
    public static final boolean SHOW_24_ONLY = false;
    /** req_name of SettingsFragmentActivity's VPN page (req_tag 19). */
    public static final String REQUEST_VPN_SETTINGS = "vpn";
    /** Menu label that would open the system's player chooser (no menu adds it today). */
    public static final String PLAYER_CHOOSER_LABEL = "player_chooser";

    private AppConstants() {
    }

    /** The P2P mode that enabling P2P in the general settings resets to. */
    public static final int DEFAULT_P2P_MODE = 0;

    /** req_name of SettingsFragmentActivity's parental-control page (with req_tag 3). */
    public static final String REQ_PARENTAL_CONTROL = "parental_control";
}
