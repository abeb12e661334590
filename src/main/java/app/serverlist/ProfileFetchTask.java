/*
 * Refreshes the stored user from the backend in two steps. shouldRun requires a current user with
 * a non-zero id and at least an hour since the last successful fetch. run then calls
 * AppUtils.activate, keeps the old token if the reply has none, records the fetch time, and saves
 * the result with a refresh broadcast.
 */
package app.serverlist;

import android.content.Context;
import android.text.TextUtils;

import app.proxy.AppUtils;
import app.proxy.Prefs;
import app.proxy.UserState;
import app.util.Logger;
import vip.AuthInfo;

/**
 * Fetches the activated user's profile (VIP state and the rest) from the backend and makes it
 * current. Runs at most once an hour unless started directly.
 */
public class ProfileFetchTask implements Runnable {
    private static final String KEY_FETCH_TIME = "profile_fetch_time";
    private static final long INTERVAL_MS = 60 * 60 * 1000L;

    private final Context context;
    private final AuthInfo user;

    public ProfileFetchTask(Context context, AuthInfo user) {
        // Keeps only the application context, so a queued task does not hold on to the caller's
        // activity or service.
        this.context = context.getApplicationContext();
        this.user = user;
    }

    public static boolean shouldRun(Context context) {
        if (UserState.currentUser == null || UserState.currentUser.userId == 0) {
            return false;
        }
        long last = Prefs.getLong(context, KEY_FETCH_TIME);
        long now = System.currentTimeMillis();
        // A stored time in the future, such as after the clock was set back, also allows a run, as
        // does the default 0.
        return last > now || now - last > INTERVAL_MS;
    }

    @Override
    public void run() {
        if (user == null || user.userId == 0) {
            return;
        }
        try {
            AuthInfo fresh = AppUtils.activate(context);
            if (fresh == null) {
                return;
            }
            // Without this, an empty token in the reply would replace the saved token.
            if (TextUtils.isEmpty(fresh.token)) {
                fresh.token = user.token;
            }
            // The time is stored only after a non-null reply, so a null result or an exception
            // leaves shouldRun free to retry.
            Prefs.putLong(context, KEY_FETCH_TIME, System.currentTimeMillis());
            UserState.saveUser(context, fresh, true);
        } catch (Exception e) {
            Logger.warn("ProfileFetchTask", "profile fetch failed: " + e);
        }
    }
}
