/*
 * Reports a selected VpnServer, that none exists, or an error message.
 */
package vpn.listener;

import co.mellevel.lib.model.VpnServer;

public interface VpnServerListener {
    void onError(String errorMsg);

    void onServerSelected(VpnServer server);

    void onNoServer();
}
