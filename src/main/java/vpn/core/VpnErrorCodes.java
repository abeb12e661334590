/*
 * Maps the VPN error codes 1 to 8 to readable names.
 */
package vpn.core;

import android.util.SparseArray;

public abstract class VpnErrorCodes {

    private static SparseArray<String> ERROR_NAMES = new SparseArray<>();

    static {
        ERROR_NAMES.put(1, "VPN_TRAFFIC_OUT");
        ERROR_NAMES.put(2, "VPN_SERVER_INVALID");
        ERROR_NAMES.put(3, "VPN_CONFIG_INVALID");
        ERROR_NAMES.put(4, "OS_INCOMPATIBLE");
        ERROR_NAMES.put(5, "VPN_NOT_AUTH");
        ERROR_NAMES.put(6, "VPN_NETWORK_INVALID");
        ERROR_NAMES.put(7, "FAIL_TO_AUTHORIZE");
        ERROR_NAMES.put(8, "FAIL_TO_START_SERVICE");
    }

    /**
     * Example: 6 gives VPN_NETWORK_INVALID, while 0 or 9 give UNKNOWN because they have no entry.
     */
    public static String getErrorName(int errorCode) {
        String name = ERROR_NAMES.get(errorCode);
        return name == null ? "UNKNOWN" : name;
    }
}
