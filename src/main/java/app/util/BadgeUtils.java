package app.util;

import android.content.Context;

import app.support.AppPrefStore;

/**
 * The "new" badge on the home screen's menu button: it shows until the home guide tip has been
 * shown and closed once.
 */
public final class BadgeUtils {
    private static final String KEY_GUIDE_SHOWN = "key_guide_shown";

    /** Tells whether the badge is to be shown; success is true while the guide was not shown yet. */
    public interface BadgeCallback {
        void onResult(boolean success, boolean isBadgeVisibleBeforeDelete);
    }

    private BadgeUtils() {
    }

    public static void checkGuideBadge(Context context, BadgeCallback callback) {
        boolean visible = context != null && !AppPrefStore.getFlag(context, KEY_GUIDE_SHOWN);
        callback.onResult(visible, visible);
    }

    public static void markGuideShown(Context context) {
        if (context != null) {
            AppPrefStore.putBoolean(context, KEY_GUIDE_SHOWN, true);
        }
    }
}
