package sdk;

/**
 * The Maticoo SDK switch: its ads are made only when the SDK is part of the build.
 */
public final class MaticooSdk {
    private static final boolean ENABLED = SdkPresence.has("com.maticoo.sdk.core.MaticooAds");

    private MaticooSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
