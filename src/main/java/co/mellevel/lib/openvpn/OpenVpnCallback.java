package co.mellevel.lib.openvpn;

/**
 * What a VPN engine reports to its service: traffic, status codes and errors, each with the
 * protocol ("target") of the engine that sends it.
 */
public interface OpenVpnCallback {

    /**
     * Bytes in and out in total, and since the last report.
     */
    void onByteCount(long in, long out, long diffIn, long diffOut);

    void onStatus(String target, int status);

    void onError(String target, int status, String msg);
}
