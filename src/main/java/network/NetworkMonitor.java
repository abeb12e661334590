/*
 * Reports whether the device has a connected network, using one shared instance whose
 * ConnectivityManager comes from the application context.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkMonitor {
    private static volatile NetworkMonitor instance;

    private final ConnectivityManager connectivityManager;

    private NetworkMonitor(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                // The second check under the lock, with the volatile field, stops two threads from
                // each building an instance; later calls ignore their context.
                if (instance == null) {
                    instance = new NetworkMonitor(context);
                }
            }
        }
        return instance;
    }

    public boolean isNetworkAvailable(Context context) {
        // If the stored manager is null, the caller's context is asked instead; no manager or no
        // active network gives false.
        ConnectivityManager cm = connectivityManager != null ? connectivityManager
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
