package sdk;

/**
 * The Chartboost SDK switch: its ads are made only when the SDK is part of the build.
 */
public final class ChartboostSdk {
    private static final boolean ENABLED = SdkPresence.has("com.chartboost.sdk.Chartboost");

    private ChartboostSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
