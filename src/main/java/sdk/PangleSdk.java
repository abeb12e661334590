package sdk;

/**
 * The Pangle SDK switch: its ads are made only when the SDK is part of the build.
 */
public final class PangleSdk {
    private static final boolean ENABLED = SdkPresence.has("com.bytedance.sdk.openadsdk.TTAdSdk");

    private PangleSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
