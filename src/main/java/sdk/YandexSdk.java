/*
 * Tells whether the Yandex ads SDK class can be loaded, and starts that SDK with the application
 * context and the caller's listener.
 */
package sdk;

import android.content.Context;

import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;

/**
 * The Yandex Mobile Ads SDK: its switch and its initialisation.
 */
public final class YandexSdk {
    /**
     * Computed once, when this class is first initialised.
     */
    private static final boolean ENABLED = SdkPresence.has("com.yandex.mobile.ads.common.MobileAds");

    private YandexSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static void init(Context context, InitializationListener listener) {
        MobileAds.initialize(context.getApplicationContext(), listener);
    }
}
