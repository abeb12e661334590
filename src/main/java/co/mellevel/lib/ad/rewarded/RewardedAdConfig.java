package co.mellevel.lib.ad.rewarded;

import org.json.JSONObject;

import app.remoteconfig.RemoteConfigManager;

/**
 * Settings of the rewarded videos, from remote config "rewarded_ad_config":
 * {"video_day_limit": n}, the most rewarded videos a user may watch in a day (0 when not set).
 */
public final class RewardedAdConfig {
    public static int videoDayLimit = readVideoDayLimit();

    private RewardedAdConfig() {
    }

    private static int readVideoDayLimit() {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonWithOffline("rewarded_ad_config");
        return config == null ? 0 : config.optInt("video_day_limit", 0);
    }
}
