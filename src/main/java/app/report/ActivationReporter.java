package app.report;

import android.content.Context;

import app.proxy.UserState;

import settings.SettingsStore;

import vip.AuthInfo;

/**
 * After the backend activated this install: the activated user's id becomes one of the install's
 * user properties, which the analytics and ad code send along.
 */
public final class ActivationReporter {

    private ActivationReporter() {
    }

    public static void report(Context context) {
        AuthInfo user = UserState.currentUser;
        if (context == null || user == null) {
            return;
        }
        SettingsStore.setString(context, "user_id", String.valueOf(user.userId));
    }
}
