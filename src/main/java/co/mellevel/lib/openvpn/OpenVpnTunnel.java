package co.mellevel.lib.openvpn;

import android.os.ParcelFileDescriptor;

/**
 * What OpenVPN's tunnel requests go to through the management interface: the proxy of
 * ACVpnService, or the older OpenVpnService itself.
 */
public interface OpenVpnTunnel {
    void addDNS(String dns);

    void setDomain(String domain);

    void addRoute(String dest, String mask, String gateway, String device);

    void addRoutev6(String network, String device);

    void setLocalIP(String local, String netmask, int mtu, String mode);

    void setLocalIPv6(String ipv6addr);

    String getTunReopenStatus();

    ParcelFileDescriptor openTun();
}
