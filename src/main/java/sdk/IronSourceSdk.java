package sdk;

/**
 * The ironSource SDK switch: its ads are made only when the SDK is part of the build.
 */
public final class IronSourceSdk {
    private static final boolean ENABLED = SdkPresence.has("com.ironsource.mediationsdk.IronSource");

    private IronSourceSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
