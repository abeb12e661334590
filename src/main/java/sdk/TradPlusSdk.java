package sdk;

/**
 * The TradPlus SDK switch: its ads are made only when the SDK is part of the build.
 */
public final class TradPlusSdk {
    private static final boolean ENABLED = SdkPresence.has("com.tradplus.ads.open.TradPlusSdk");

    private TradPlusSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
