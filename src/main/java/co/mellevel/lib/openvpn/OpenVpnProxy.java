package co.mellevel.lib.openvpn;

import android.net.NetworkInfo;

import co.mellevel.lib.model.Port;

/**
 * The OpenVPN engine as ACVpnService drives it; created by name, so that the service does not
 * need it to be there.
 */
public interface OpenVpnProxy {

    /**
     * Whether a start may wait (and try again) when threads can't be had at once.
     */
    void setAllowWaitingConnect(boolean allowWaitingConnect);

    /**
     * Stops the connection. vpnError: stopped for an error; stopped: no reconnect follows.
     */
    void close(boolean vpnError, boolean stopped);

    void notifyNetworkInfo(NetworkInfo info);

    boolean isRunning();

    /**
     * Starts a connection to the port; false when one is running or starting already.
     */
    boolean startOpenVpn(Port port);
}
