/*
 * Wraps the private SharedPreferences file stat_pref_default for reading and writing booleans. The
 * context given to the first getInstance call opens the file, and contexts passed later are
 * ignored.
 */
package app.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    private static volatile PrefsHelper instance;

    /**
     * These are static and set by the constructor; both accessors throw IllegalArgumentException
     * if they are still null.
     */
    private static SharedPreferences sPrefs;
    private static SharedPreferences.Editor sEditor;

    private PrefsHelper(Context context) {
        sPrefs = context.getSharedPreferences("stat_pref_default", Context.MODE_PRIVATE);
        sEditor = sPrefs.edit();
    }

    public static PrefsHelper getInstance(Context context) {
        if (instance == null)
            instance = new PrefsHelper(context);
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (sPrefs == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        return sPrefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        if (sEditor == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        // commit writes synchronously, so the flag is on disk before putBoolean returns.
        sEditor.putBoolean(key, value).commit();
    }
}
