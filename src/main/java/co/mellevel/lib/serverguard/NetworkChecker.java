/*
 * Checks network availability synchronously through NetworkMonitor and calls the listener on the
 * calling thread before returning.
 */
package co.mellevel.lib.serverguard;

import network.NetworkMonitor;

import android.content.Context;

public abstract class NetworkChecker {

  public static void checkNetwork(Context context, final AvailabilityListener listener) {
    boolean available = NetworkMonitor.getInstance(context).isNetworkAvailable(context);
    listener.onChecked(available);
  }

  public interface AvailabilityListener {
    void onChecked(boolean available);
  }

}
