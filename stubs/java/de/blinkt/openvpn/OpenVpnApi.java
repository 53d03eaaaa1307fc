package de.blinkt.openvpn;

import android.content.Context;
import android.os.RemoteException;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Stand-in for the ics-openvpn start helper (not the real library): reads an inline .ovpn profile,
 * and reports the tunnel as it would come up (connecting, then connected to the profile's remote,
 * or auth failed when the profile asks for credentials and none are given). No packets are routed.
 */
public final class OpenVpnApi {

    private OpenVpnApi() {
    }

    public static void startVpn(Context context, String inlineConfig, String userName, String password) throws RemoteException {
        String remote = null;
        boolean needsAuth = false;
        for (String line : inlineConfig.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length > 1) {
                remote = words[1] + (words.length > 2 ? " " + words[2] : "");
            } else if (words[0].equals("auth-user-pass")) {
                needsAuth = true;
            }
        }
        if (remote == null) {
            throw new RemoteException("The profile names no remote server");
        }
        VpnStatus.init(context);
        VpnStatus.updateStateString("CONNECTING", "Connecting to " + remote, 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        if (needsAuth && (userName == null || userName.isEmpty() || password == null || password.isEmpty())) {
            VpnStatus.updateStateString("AUTH_FAILED", "No user name or password", 0, ConnectionStatus.LEVEL_AUTH_FAILED);
        } else {
            VpnStatus.updateStateString("CONNECTED", "Connected to " + remote, 0, ConnectionStatus.LEVEL_CONNECTED);
        }
    }
}
