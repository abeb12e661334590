package app.network;

import android.content.Context;
import android.net.ConnectivityManager;

/** Network facts that decide how much traffic the app may spend. */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether the user's Data Saver restricts background data on the current (metered) network.
     */
    public static boolean isDataSaving(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || !cm.isActiveNetworkMetered()) {
            return false;
        }
        return cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
