package de.blinkt.openvpn.core;

/** Stand-in for ics-openvpn (not the real library): the control of a running tunnel. */
public interface OpenVPNManagement {

    /** Stops the tunnel; true when one was running. */
    boolean stopVPN(boolean replaceConnection);
}
