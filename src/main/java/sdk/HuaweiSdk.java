package sdk;

import android.content.Context;

/**
 * The Huawei Ads (HMS) switch: its ads and the OAID are used only when the SDK is part of the
 * build. This build has no HMS ads SDK, so there is nothing to initialise.
 */
public final class HuaweiSdk {
    private static final boolean ENABLED = SdkPresence.has("com.huawei.hms.ads.HwAds");

    private HuaweiSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static void init(Context context) {
    }
}
