package co.mellevel.lib.strongswan;

import co.mellevel.lib.model.Port;

/**
 * The IPsec (IKEv2) engine as ACVpnService drives it; created by name.
 */
public interface StrongSwanProxy {

    /**
     * Connects to the port's host with the given IKE and ESP proposals; a null port ends the
     * connection.
     */
    void setNextServer(Port port, String ike, String esp);
}
