/*
 * Holds app-wide static state: update-check flags and timestamp, plus a lazily filled copy of the
 * current VPN server. The server getter asks VpnAgent only while the cached value is null, so
 * setting null forces a fresh lookup on the next read.
 */
package app.common;

import app.util.Logger;

import app.lifecycle.AppHolder;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;

public abstract class AppCache {

    /**
     * The debug file name is chosen when level 3 is loggable.
     */
    public final static String updateCheckFileName = Logger.isLoggable(3) ? "debug_update_check.json" : "update_check.json";
    public static volatile boolean updateCheckPending = false;
    public static boolean updateCheckEnabled = false;
    private static long lastUpdateCheckTime = 0L;

    private static VpnServer cachedServer;

    public static long getLastUpdateCheckTime() {
        return lastUpdateCheckTime;
    }

    public static VpnServer getCachedServer() {
        if (cachedServer == null) {
            cachedServer = VpnAgent.getInstance(AppHolder.getApplication()).getCurrentServer();
        }
        return cachedServer;
    }

    public static void setLastUpdateCheckTime(long lastUpdateCheckTime) {
        AppCache.lastUpdateCheckTime = lastUpdateCheckTime;
    }

    public static void setCachedServer(VpnServer cachedServer) {
        AppCache.cachedServer = cachedServer;
    }
}
