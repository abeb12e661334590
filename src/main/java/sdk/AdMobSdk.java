package sdk;

/**
 * The Google Mobile Ads (AdMob, AdX) SDK switch: its ads are made only when the SDK is part of the build.
 */
public final class AdMobSdk {
    private static final boolean ENABLED = SdkPresence.has("com.google.android.gms.ads.MobileAds");

    private AdMobSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
