package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for ics-openvpn (not the real library): the tunnel's last state and log line. Every
 * state change is broadcast as "de.blinkt.openvpn.VPN_STATUS" with the extras "status" (the
 * ConnectionStatus name) and "detailstatus" (the state, e.g. CONNECTED or NOPROCESS).
 */
public class VpnStatus {

    public static final String ACTION_VPN_STATUS = "de.blinkt.openvpn.VPN_STATUS";

    private static Context context;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId;

    /** Keeps the application context the broadcasts are sent with. */
    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        lastState = state;
        lastMessage = msg == null ? "" : msg;
        lastResId = resid;
        lastLevel = level;
        if (context != null) {
            Intent intent = new Intent(ACTION_VPN_STATUS);
            intent.putExtra("status", level.name());
            intent.putExtra("detailstatus", state);
            context.sendBroadcast(intent);
        }
    }

    public static synchronized void logError(int resourceId) {
        lastResId = resourceId;
        lastMessage = "";
    }

    /** The last state's text: its string resource, else its message, after the state's name. */
    public static synchronized String getLastCleanLogMessage(Context ctx) {
        String text = lastResId != 0 ? ctx.getString(lastResId) : lastMessage;
        return text.isEmpty() ? lastState : lastState + ": " + text;
    }

    /** True while a tunnel is up or being set up. */
    public static synchronized boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && lastLevel != ConnectionStatus.LEVEL_AUTH_FAILED;
    }
}
