/* Stand-in for the Vungle (Liftoff) SDK (com.vungle.ads, not served here): only the members the app calls. */
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** The SDK is never initialised: init reports an error on the main looper. */
public class VungleAds {

    public static boolean isInitialized() {
        return false;
    }

    public static void init(Context context, String appId, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onError(new VungleError(3, "Vungle SDK not available")));
    }
}
