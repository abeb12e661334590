package firebase;

import android.content.Context;

import app.util.Logger;

/**
 * Turns the collection of the Firebase parts (Analytics, Crashlytics) on or off for this install,
 * as the block test decides. The choice is kept in the app's preferences, where the SDKs read
 * their collection switch at start.
 */
public class FirebaseManager {

    private static final String PREFS = "firebase_manager";
    private static final FirebaseManager instance = new FirebaseManager();

    public static FirebaseManager getInstance() {
        return instance;
    }

    public void setAnalyticsEnabled(Context context, boolean enabled) {
        Logger.debug("FirebaseManager", "analytics collection %s", enabled);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("analytics_enabled", enabled).apply();
    }

    public void setCrashlyticsEnabled(Context context, boolean enabled) {
        Logger.debug("FirebaseManager", "crashlytics collection %s", enabled);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("crashlytics_enabled", enabled).apply();
    }
}
