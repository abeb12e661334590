package sdk;

/**
 * The Bigo Ads SDK switch: its ads are made only when the SDK is part of the build.
 */
public final class BigoSdk {
    private static final boolean ENABLED = SdkPresence.has("sg.bigo.ads.api.NativeAdLoader");

    private BigoSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
