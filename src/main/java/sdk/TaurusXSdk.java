package sdk;

/**
 * The TaurusX SDK switch: its ads are made only when the SDK is part of the build.
 */
public final class TaurusXSdk {
    private static final boolean ENABLED = SdkPresence.has("com.taurusx.tax.api.TaurusXAds");

    private TaurusXSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
