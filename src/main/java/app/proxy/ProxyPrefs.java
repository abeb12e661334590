package app.proxy;

import android.content.Context;

/**
 * Saved state of the API proxies (the address lists of the last ping round, the time of that
 * round, the proxy IP mode) and of the VPN notification, in the app's store (ConfigLock).
 * Address lists are the proxies' addresses joined with "#@#".
 */
public final class ProxyPrefs {

    private static final String KEY_BEST_PROXIES = "best_proxies";
    private static final String KEY_ALL_PROXIES = "all_proxies";
    private static final String KEY_PROXY_IP_MODE = "proxy_ip_mode";

    private ProxyPrefs() {
    }

    public static void saveBestProxies(Context context, String proxies) {
        ConfigLock.getStore(context).putString(KEY_BEST_PROXIES, proxies);
    }

    public static String getBestProxies(Context context) {
        return ConfigLock.getStore(context).getString(KEY_BEST_PROXIES, "");
    }

    public static void saveAllProxies(Context context, String proxies) {
        ConfigLock.getStore(context).putString(KEY_ALL_PROXIES, proxies);
    }

    public static String getAllProxies(Context context) {
        return ConfigLock.getStore(context).getString(KEY_ALL_PROXIES, "");
    }

    /**
     * 1: the provider's proxy IPs are routed outside the VPN too (UrlEngine.getProxyHosts).
     */
    public static int getProxyIpMode(Context context) {
        return ConfigLock.getStore(context).getInt(KEY_PROXY_IP_MODE, 0);
    }

    public static long getLong(Context context, String key, long defValue) {
        return ConfigLock.getStore(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        ConfigLock.getStore(context).putLong(key, value);
    }

    public static int getInt(Context context, String key, int defValue) {
        return ConfigLock.getStore(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        ConfigLock.getStore(context).putInt(key, value);
    }
}
