package sdk;

/**
 * The HiSavana SDK switch: its ads are made only when the SDK is part of the build.
 */
public final class HiSavanaSdk {
    private static final boolean ENABLED = SdkPresence.has("com.hisavana.mediation.ad.TInterstitialAd");

    private HiSavanaSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
