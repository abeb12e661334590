package adutils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the ads keep across launches: install facts and ids, the app-wide count of shown ads, the
 * house ads' impressions per content id, banner sizes per placement.
 */
public final class AdStorage {
    private static final String PREFS = "ad_storage";
    /** House-ad impressions per content id, wiped together by clearAll. */
    private static final String SHOW_PREFS = "ad_content_shows";

    private AdStorage() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences showPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(SHOW_PREFS, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    /**
     * Ads shown so far, all formats together.
     */
    public static int getShowCount(Context context) {
        return prefs(context).getInt("ad_show_count", 0);
    }

    public static void saveShowCount(Context context, int count) {
        prefs(context).edit().putInt("ad_show_count", count).apply();
    }

    /**
     * Impressions of one house-ad content.
     */
    public static int getShowCount(Context context, String contentId) {
        return showPrefs(context).getInt(contentId, 0);
    }

    public static void setShowCount(Context context, String contentId, int count) {
        showPrefs(context).edit().putInt(contentId, count).apply();
    }

    public static long getLastClearTime(Context context) {
        return prefs(context).getLong("content_shows_cleared", 0L);
    }

    /**
     * Wipes the house-ad impressions and stamps the time of the wipe.
     */
    public static void clearAll(Context context) {
        showPrefs(context).edit().clear().apply();
        prefs(context).edit().putLong("content_shows_cleared", System.currentTimeMillis()).apply();
    }

    /**
     * A banner size in dp set for a placement, 0 when none is set.
     */
    public static int getBannerWidth(Context context, String placement) {
        return prefs(context).getInt("banner_width_" + placement, 0);
    }

    public static int getBannerHeight(Context context, String placement) {
        return prefs(context).getInt("banner_height_" + placement, 0);
    }
}
