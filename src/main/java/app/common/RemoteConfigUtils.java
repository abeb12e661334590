/*
 * Reads remote config JSON to decide whether to show the rate guide and the reinstall ad, and how
 * long the return-ad interval is. Whenever a config object or field is absent, fixed defaults are
 * used. Decisions combine remote values with user state from UserState and connection counts from
 * AppPrefStore.
 */
package app.common;

import app.remoteconfig.RemoteConfigManager;

import app.proxy.UserState;

import app.support.AppPrefStore;

import app.util.DeviceUtils;
import app.util.Logger;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public abstract class RemoteConfigUtils {

    /**
     * The debug key is chosen when level 3 is loggable.
     */
    private static final String RETURN_AD_CONFIG_KEY = Logger.isLoggable(3) ? "debug_return_app_ad_config" : "return_app_ad_config";

    /**
     * 远程配置决定的重装广告展示：用户安装小时数处于 ad_show_range 配置的范围内时展示
     *
     * @return true - 符合返回广告展示条件，否则不展示
     */
    public static boolean isReinstallAdInRange() {
        // No current user, or a user id of 0, means no ad.
        if (UserState.currentUser == null || UserState.currentUser.userId == 0) {
            return false;
        }

        JSONObject configJson = RemoteConfigManager.getInstance().getOnlineJson("reinstall_config");
        if (configJson != null) {
            Logger.debug("AppRemoteConfigUtils", configJson.toString());
            JSONObject adShowRange = configJson.optJSONObject("ad_show_range");
            if (adShowRange != null) {
                int minHours = adShowRange.optInt("min_hours", 0);
                int maxHours = adShowRange.optInt("max_hours", Integer.MAX_VALUE);
                int installHours = UserState.currentUser.installHours;
                // The minimum is inclusive and the maximum exclusive: with min 24 and max 72, 24
                // hours passes and 72 does not. A missing max means there is no upper bound.
                return installHours >= minHours && installHours < maxHours;
            }
        }
        return false;
    }

    private static boolean isPriorRateGuideDue(Context context) {
        JSONObject onlineConfig = RemoteConfigManager.getInstance().getOnlineJson("rate_config");
        int requiredConnections = 3;
        if (onlineConfig != null) {
            Logger.debug("AppRemoteConfigUtils", onlineConfig.toString());
            JSONObject countryConfig = null;
            String country = DeviceUtils.getCountry(context);
            if (!TextUtils.isEmpty(country)) {
                // A block keyed by the device country wins; otherwise the "general" block is used.
                // The count defaults to 3 when neither block nor the field exists.
                countryConfig = onlineConfig.optJSONObject(country);
            }
            if (countryConfig == null) {
                countryConfig = onlineConfig.optJSONObject("general");
            }
            if (countryConfig != null) {
                requiredConnections = countryConfig.optInt("prior_rate_guide_times", 3);
            }
        }

        long connectedCount = AppPrefStore.getConnectedCount(context);
        // The comparison is strictly greater, so with the default of 3 the guide becomes due on
        // the fourth connection.
        return connectedCount > requiredConnections;
    }

    public static boolean shouldShowRateGuide(Context context) {
        // The reinstall check is evaluated only when the connection rule is false.
        return isPriorRateGuideDue(context) || isReinstallAdInRange();
    }

    /**
     * 获取返回广告展示间隔，默认 30
     */
    public static int getReturnAdIntervalSeconds() {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJson(RETURN_AD_CONFIG_KEY);
        int defaultInterval = 30;
        if (config != null) {
            Logger.debug("AppRemoteConfigUtils", config.toString());
            int interval = config.optInt("timeintervals", 30);
            // A zero or negative interval from the config falls back to 30 seconds.
            return interval > 0 ? interval : defaultInterval;
        }
        return defaultInterval;
    }
}
