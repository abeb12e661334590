package adlimit;

import org.json.JSONObject;

import app.remoteconfig.RemoteConfigManager;

/**
 * The ad limits of remote config "ad_limit_config": {"interval_limit": ms, "day_max_count":
 * {"<action>": n}}. An action without a count has no daily cap; no interval means no gap check.
 */
public final class AdLimitConfig {
    private static final String KEY = "ad_limit_config";

    private AdLimitConfig() {
    }

    private static JSONObject config() {
        return RemoteConfigManager.getInstance().getOnlineJsonWithOffline(KEY);
    }

    /**
     * The most times an action's ad may show in a day; -1 for no cap.
     */
    public static int getDayMaxCount(String action) {
        JSONObject config = config();
        JSONObject counts = config == null ? null : config.optJSONObject("day_max_count");
        if (counts == null || action == null) {
            return -1;
        }
        return counts.optInt(action, -1);
    }

    /**
     * The least time in milliseconds between an ad of one connection action and the others; 0
     * for none.
     */
    public static long getIntervalLimit() {
        JSONObject config = config();
        return config == null ? 0L : Math.max(0L, config.optLong("interval_limit", 0L));
    }
}
