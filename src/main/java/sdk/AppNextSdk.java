package sdk;

/**
 * The AppNext switch: SDK ads are made only when the SDK is part of the build; the API ads
 * ("api_full_appnext") use the SDK's placement settings, so they need it too.
 */
public final class AppNextSdk {
    private static final boolean ENABLED = SdkPresence.has("com.appnext.core.Appnext");

    private AppNextSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static boolean isApiEnabled() {
        return ENABLED;
    }
}
