package sdk;

/**
 * The Columbus SDK switch: its ads are made only when the SDK is part of the build.
 */
public final class ColumbusSdk {
    private static final boolean ENABLED = SdkPresence.has("com.columbus.ads.ColumbusAds");

    private ColumbusSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
