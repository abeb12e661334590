/*
 * Reads and writes rate values in one private SharedPreferences file, "rate.pres", keyed by the
 * caller's strings.
 */
package co.mellevel.lib.rate.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtil {

    /**
     * Every apply method calls commit(), which writes to disk on the calling thread before
     * returning; its success result is dropped.
     */
    public static void applyBoolean(Context context, String key, boolean value) {
        getRatePrefs(context).edit().putBoolean(key, value).commit();
    }

    public static void applyInt(Context context, String key, int value) {
        getRatePrefs(context).edit().putInt(key, value).commit();
    }

    public static void applyLong(Context context, String key, long value) {
        getRatePrefs(context).edit().putLong(key, value).commit();
    }

    public static void applyString(Context context, String key, String value) {
        getRatePrefs(context).edit().putString(key, value).commit();
    }
    /**
     * Missing keys read as false, 0 or an empty string, so an unset key looks the same as a stored
     * default; a key holding another type throws ClassCastException.
     */
    public static boolean getBoolean(Context context, String key) {
        return getRatePrefs(context).getBoolean(key, false);
    }

    public static int getInt(Context context, String key) {
        return getRatePrefs(context).getInt(key, 0);
    }

    public static long getLong(Context context, String key) {
        return getRatePrefs(context).getLong(key, 0);
    }

    private static SharedPreferences getRatePrefs(Context context) {
        return context.getSharedPreferences("rate.pres", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return getRatePrefs(context).getString(key, "");
    }
}
