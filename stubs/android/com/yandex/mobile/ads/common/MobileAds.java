/* Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads, not served here): only the members the app calls. */
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Initialisation completes on the main looper; the stand-in's ads then never fill. */
public class MobileAds {

    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }
}
