/*
 * Limits ad display per action in two ways: a persisted daily show count, and an in-memory minimum
 * gap between the connected, disconnected and back_from_server_list actions. canShowAd checks both
 * limits. recordAdShown, or recordAndShow, updates both after a show, while recordAction updates
 * only the in-memory timestamps. The timestamps are static fields, so they are shared across the
 * process and start at zero after each process start.
 */
package app.lifecycle;

import app.util.Logger;

import android.content.Context;

import ads.core.BaseAd;

import app.support.AppPrefStore;

import adlimit.AdLimitConfig;

public abstract class AdShowLimiter {

    /**
     * Each timestamp stays zero until its action is recorded, which makes the elapsed time huge
     * and lets the first interval check pass.
     */
    private static long lastDisconnectedTime;
    private static long lastConnectedTime;
    private static long lastBackFromServerListTime;

    public static boolean canShowAd(Context context, String action) {
        Logger.debug("ad-AdShowHelper", ">>>%s judgement go...", action);

        int todayCount = AppPrefStore.getTodayShowCount(context, action);
        int maxCount = AdLimitConfig.getDayMaxCount(action);
        // A negative maximum disables the daily cap; with a maximum of 3 and 3 shows already
        // today, the check fails.
        if (maxCount >= 0 && todayCount >= maxCount) {
            Logger.debug("ad-AdShowHelper",
                    "\tday max count limited, [%s] already show: [%s] times", action, todayCount);
            return false;
        } else if (!isIntervalElapsed(action)) {
            Logger.debug("ad-AdShowHelper", "\twithin ad interval limited");
            return false;
        }
        return true;
    }

    // The interval is measured against the other two actions, not against the action itself
    private static boolean isIntervalElapsed(String action) {
        if (AdLimitConfig.getIntervalLimit() == 0) {
            Logger.debug("ad-AdShowHelper", "\t\t>>Interval=0");
            return true;
        } else if ("connected".equals(action)) {
            // Times are in milliseconds and the test is strict: with a 60000 ms limit, a
            // disconnect 10 s ago gives min 10000, so the connected ad is blocked.
            long min = Math.min(System.currentTimeMillis() - lastDisconnectedTime, System.currentTimeMillis() - lastBackFromServerListTime);
            Logger.debug("ad-AdShowHelper", "\t\t>>current interval=%s|interval limit=%s", min, AdLimitConfig.getIntervalLimit());
            return min > AdLimitConfig.getIntervalLimit();
        } else if ("disconnected".equals(action)) {
            long min = Math.min(System.currentTimeMillis() - lastConnectedTime, System.currentTimeMillis() - lastBackFromServerListTime);
            Logger.debug("ad-AdShowHelper", "\t\t>>current interval=%s|interval limit=%s", min, AdLimitConfig.getIntervalLimit());
            return min > AdLimitConfig.getIntervalLimit();
        } else if ("back_from_server_list".equals(action)) {
            long min = Math.min(System.currentTimeMillis() - lastConnectedTime, System.currentTimeMillis() - lastDisconnectedTime);
            Logger.debug("ad-AdShowHelper", "\t\t>>current interval=%s|interval limit=%s", min, AdLimitConfig.getIntervalLimit());
            return min > AdLimitConfig.getIntervalLimit();
        }
        // Any other action, such as return_app, has no interval rule and always passes.
        return true;
    }

    public static void recordAdShown(Context context, String action) {
        recordAction(action);

        AppPrefStore.recordShowTime(context, action);

        int todayCount = AppPrefStore.getTodayShowCount(context, action);
        AppPrefStore.setDayShowCount(context, action, todayCount + 1);
    }

    public static void recordAction(String action) {
        if ("connected".equals(action)) {
            lastConnectedTime = System.currentTimeMillis();
        } else if ("disconnected".equals(action)) {
            lastDisconnectedTime = System.currentTimeMillis();
        } else if ("back_from_server_list".equals(action)) {
            lastBackFromServerListTime = System.currentTimeMillis();
        }
    }

    /**
     * The show is recorded before baseAd.show() runs, so the count and timestamps advance even
     * when show returns false; the ad's placement serves as the action key.
     */
    public static Boolean recordAndShow(Context context, BaseAd baseAd) {
        recordAdShown(context, baseAd.getPlacement());
        return baseAd.show();
    }
}
