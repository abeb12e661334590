/*
 * Decides whether a splash open ad is available at launch. For non-VIP users it first fires an ad
 * request for the launch splash placement, tagged with a country, and then scans the cached splash
 * ads for an OpenAd.
 */
package app.lifecycle;

import app.util.DeviceUtils;

import app.proxy.AppUtils;
import app.proxy.UserState;

import android.content.Context;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdManager;

import ads.core.BaseAd;

import ads.open.OpenAd;

import java.util.List;

public abstract class AdLaunchHelper {

    public static boolean isSplashAdReady(Context context) {
        if (UserState.isVip()) {
            return false;
        }
        VpnAgent pn = VpnAgent.getInstance(context);
        String countryCode = DeviceUtils.getCountry(context);
        // The device country is the default; while the VPN is connected with a known server, the
        // server's host or flag replaces it, depending on AppUtils.shouldUseHost().
        String actionCountry = countryCode;
        if (pn.isConnected() && pn.getCurrentServer() != null) {
            actionCountry = AppUtils.shouldUseHost() ? pn.getCurrentServer().host : pn.getCurrentServer().flag;
        }
        new AdManager.Builder(context)
                .setAction("app_launch")
                .setPlacement("splash")
                .setSource("open_admob")
                .setCountry(actionCountry)
                .build()
                .show();
        // The answer comes from the cache as it stands right after show() returns; a null list, or
        // a list with no OpenAd, gives false.
        List<BaseAd> cachedAds = AdManager.getCachedAds("splash");
        if (cachedAds == null) return false;
        for (BaseAd ad : cachedAds) {
            if (ad instanceof OpenAd) {
                return true;
            }
        }
        return false;
    }
}
