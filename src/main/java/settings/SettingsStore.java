package settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user properties of this install (channel, version code, country codes, experiment name,
 * advertising ids, user group, installer...), kept by name for the analytics and ad code.
 */
public final class SettingsStore {

    private static final String PREFS_NAME = "user_properties";

    private SettingsStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setString(Context context, String name, String value) {
        prefs(context).edit().putString(name, value).apply();
    }

    /** The stored value, or null when it was never set. */
    public static String getString(Context context, String name) {
        return prefs(context).getString(name, null);
    }

    public static void removeProperties(Context context, String... names) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String name : names) {
            editor.remove(name);
        }
        editor.apply();
    }
}
