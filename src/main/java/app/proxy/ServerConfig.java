package app.proxy;

import android.content.Context;

import org.json.JSONObject;

import app.remoteconfig.RemoteConfigManager;

/**
 * Settings of loading and pinging the server list, from the remote config "server_config"
 * (keys: expire_minutes, ping_window_ms, ping_rounds, server_count, report, user_segment), with
 * defaults where it has none.
 */
public class ServerConfig {
    private static final long DEFAULT_EXPIRE_MINUTES = 120;

    private static JSONObject config() {
        JSONObject json = RemoteConfigManager.getInstance().getOnlineJson("server_config");
        return json == null ? new JSONObject() : json;
    }

    /**
     * Rounds of probing (PingProber) for lost probes.
     */
    public static int getPingTimeout() {
        return config().optInt("ping_rounds", 3);
    }

    /**
     * Time in ms that a probe round waits for replies (PingProber).
     */
    public static int getPingInterval() {
        return config().optInt("ping_window_ms", 500);
    }

    /**
     * Servers kept per area and protocol.
     */
    public static int getServerCount() {
        return config().optInt("server_count", 3);
    }

    public static String getUserSegment() {
        return config().optString("user_segment", "");
    }

    /**
     * Whether ping results (and connection logs) are uploaded.
     */
    public static boolean isReportEnabled(Context context) {
        return config().optInt("report", 0) == 1;
    }

    /**
     * A list never fetched (update time 0), fetched in the future, or older than the expiry is
     * fetched again.
     */
    public static boolean isServerListExpired(Context context) {
        long updateTime = Prefs.getServerListUpdateTime(context);
        long now = System.currentTimeMillis();
        long expireMs = config().optLong("expire_minutes", DEFAULT_EXPIRE_MINUTES) * 60 * 1000L;
        return updateTime <= 0 || updateTime > now || now - updateTime > expireMs;
    }

    /**
     * Marks the start of a fetch.
     */
    public static void onRefresh() {
        Context context = UserState.appContext;
        if (context != null) {
            Prefs.setLastCheckTime(context, System.currentTimeMillis());
        }
    }

    /**
     * Marks the start of a ping run.
     */
    public static void onPingStart() {
        Context context = UserState.appContext;
        if (context != null) {
            Prefs.putLong(context, "ping_start_time", System.currentTimeMillis());
        }
    }
}
