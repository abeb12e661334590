/*
 * Shared defaults for providers: an init hook and the default minimum fetch interval.
 */
package app.remoteconfig;

import android.content.Context;
import android.util.Log;

import app.util.Logger;

public abstract class RemoteConfigHelper {

    // Default initialization does nothing.
    public static void initProvider(RemoteConfigProvider thiz, Context context) {
    }


    public static long getDefaultFetchInterval(RemoteConfigProvider thiz) {
        // With debug logging this gives 3 seconds; otherwise 2 * 60 * 60 = 7200 seconds.
        return Logger.isLoggable(Log.DEBUG) ? 3L : 2 * 60 * 60L;
    }
}
