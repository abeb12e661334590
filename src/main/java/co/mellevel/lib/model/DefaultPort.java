package co.mellevel.lib.model;

/**
 * A plain OpenVPN (or SSR/WireGuard) port without obscuring.
 */
public class DefaultPort extends Port {
    private static final long serialVersionUID = 1L;

    public DefaultPort(String host, String proto, int port) {
        super(host, proto, port);
    }
}
