/*
 * Decides when an exit ad may be shown and shows it. Shows are spaced by an interval read from the
 * remote exit_ad_ctrl config and measured from the static lastExitAdTime, and the parsed
 * disconnect_ad config is cached.
 */
package app.support;

import app.remoteconfig.RemoteConfigManager;

import app.util.JsonUtil;

import android.content.Context;

import free.vpn.unblock.proxy.freenetvpn.model.DisconnectAdBean;

import ad.unity.AdMarker;

import ads.core.BaseAd;

import nativead.BaseNativeAd;

import app.lifecycle.AdShowLimiter;

import org.json.JSONObject;

public abstract class ExitAdHelper {
    private static long lastExitAdTime;
    private static DisconnectAdBean disconnectAdBean;

    public static DisconnectAdBean getDisconnectAd(Context context) {
        // Returned from cache after the first non-null parse; a null parse is retried on the next
        // call.
        if (disconnectAdBean != null)
            return disconnectAdBean;

        RemoteConfigManager configManager = RemoteConfigManager.getInstance();
        String config = configManager.getOnlineConfig(context, "disconnect_ad", false);
        disconnectAdBean = JsonUtil.fromJson(config, DisconnectAdBean.class);
        return disconnectAdBean;
    }

    public static boolean shouldShowExitAd() {
        RemoteConfigManager configManager = RemoteConfigManager.getInstance();
        JSONObject adCtrl = configManager.getOnlineJsonOptional("exit_ad_ctrl", false);
        if (adCtrl == null) {
            // Without remote control settings, every request is allowed.
            return true;
        }
        int gap = adCtrl.optInt("interval_millis", 0);
        // Example: with interval_millis 60000 and the last show 30 seconds ago this is false;
        // lastExitAdTime starts at 0, so the first check passes.
        return System.currentTimeMillis() - lastExitAdTime > gap;
    }

    public static void recordExitAdShown() {
        lastExitAdTime = System.currentTimeMillis();
    }

    public static boolean showExitAd(Context context, BaseAd ad) {
        // Native ads are shown only when they also implement AdMarker; any other native ad returns
        // false without stamping the time.
        if (ad instanceof BaseNativeAd && !(ad instanceof AdMarker)) {
            return false;
        }
        try {
            // Stamped before showing, so a failed or throwing show still starts the interval.
            lastExitAdTime = System.currentTimeMillis();
            return AdShowLimiter.recordAndShow(context, ad);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
