package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for ics-openvpn (not the real library): the VPN service. Bound with the action
 * START_SERVICE it hands out a LocalBinder; while a tunnel is up its management stops it, which
 * reports LEVEL_NOTCONNECTED with the detail NOPROCESS. No packets are routed.
 */
public class OpenVPNService extends VpnService {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VpnStatus.init(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    /** The running tunnel's control, or null when none runs. */
    public OpenVPNManagement getManagement() {
        if (!VpnStatus.isVPNActive()) {
            return null;
        }
        return replaceConnection -> {
            VpnStatus.updateStateString("NOPROCESS", "No process running.", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        };
    }
}
