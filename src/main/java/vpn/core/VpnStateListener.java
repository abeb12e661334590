/*
 * Defines callbacks for VPN connection events, from connecting and connected to errors and
 * disconnect, plus queries returning a server's ping, whether to retry and whether a server is
 * valid.
 */
package vpn.core;

import android.content.Intent;

import co.mellevel.lib.model.VpnServer;

public interface VpnStateListener {

    void onStartIntent(Intent intent);

    void onConnecting();

    void onError(int errorCode, String msg);

    void onConnected(VpnServer server);

    void onServerSelected(VpnServer server);

    long getServerPing(VpnServer server);

    void onStateChanged(int oldState);

    void onServerUpdated(VpnServer server);

    void onDisconnected();

    boolean shouldRetry(int errorCode, String msg);

    boolean isServerValid(VpnServer server);
}
