package support;

import android.os.Build;

import app.remoteconfig.RemoteConfigManager;

/**
 * Features of the VPN that depend on the system or on the remote config.
 */
public abstract class FeatureSwitch {

    /**
     * Leaving apps out of the VPN needs VpnService.Builder.addDisallowedApplication (Android 5).
     */
    public static boolean isAppFilterSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Whether the SSR engine may route local and domestic traffic around the tunnel (remote config
     * "ssr_route_enable").
     */
    public static boolean isRouteEnabled() {
        return RemoteConfigManager.getInstance().getBoolean("ssr_route_enable");
    }

    /**
     * Whether a VIP user's connection log may be uploaded (remote config "log_upload_enable").
     */
    public static boolean isLogUploadEnabled() {
        return RemoteConfigManager.getInstance().getBoolean("log_upload_enable");
    }
}
