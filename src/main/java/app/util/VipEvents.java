/*
 * Builds parameter maps for purchase-screen analytics events and sends them through logEvent to
 * Analytics. Each of the five event methods returns without logging when UserState.isVip() is
 * true, so only non-VIP users produce these events. Optional arguments are added only when
 * non-empty, and the pkg and params arguments are both reported under the "condition" key.
 * logVipBuyFail and logVipBuyClose also attach device data looked up through DeviceUtils.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import analytics.Analytics;
import app.util.DeviceUtils;
import app.proxy.UserState;

import java.util.HashMap;
import java.util.Map;

public abstract class VipEvents {
    public static void logVipBuyClick(Context context, String src, String productId,
                                      String category, String pkg, String testName, String price) {
        if (UserState.isVip()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        // source and product_id are put even when null or empty, since HashMap accepts null
        // values; the same holds in logVipBuySuccess and logVipBuyFail.
        params.put("source", src);
        params.put("product_id", productId);
        if (!TextUtils.isEmpty(category))
            params.put("category", category);
        if (!TextUtils.isEmpty(pkg)) {
            params.put("condition", pkg);
        }
        if (!TextUtils.isEmpty(testName)) {
            params.put("test_name", testName);
        }
        if (!TextUtils.isEmpty(price)) {
            params.put("price", price);
        }
        logEvent(context, "vip_buy_click", params);
    }

    public static void logVipBuyShowSimple(Context context, String source) {
        // Sends a show event that carries only the source key.
        logVipBuyShow(context, source, null, null, null, null);
    }

    public static void logVipBuyShow(Context context, String src, String productId, String category, String params, String testName) {
        // This is the only event method that also skips a null context.
        if (UserState.isVip() || context == null) {
            return;
        }
        Map<String, String> extra = new HashMap<>();
        extra.put("source", src);
        // Here product_id is optional, unlike in the click, success and fail events.
        if (!TextUtils.isEmpty(productId))
            extra.put("product_id", productId);
        if (!TextUtils.isEmpty(category))
            extra.put("category", category);
        if (!TextUtils.isEmpty(params)) {
            extra.put("condition", params);
        }
        if (!TextUtils.isEmpty(testName)) {
            extra.put("test_name", testName);
        }
        logEvent(context, "vip_buy_show", extra);
    }

    public static void logVipBuySuccess(Context context, String source, String productId, String price,
                                        String category, String pkg, String testName) {
        if (UserState.isVip()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        params.put("product_id", productId);
        if (!TextUtils.isEmpty(category))
            params.put("category", category);
        if (!TextUtils.isEmpty(pkg)) {
            params.put("condition", pkg);
        }
        if (!TextUtils.isEmpty(testName)) {
            params.put("test_name", testName);
        }

        if (!TextUtils.isEmpty(price)) {
            params.put("price", price);
        }
        logEvent(context, "vip_buy_succ", params);
    }

    public static void logVipBuyFail(Context context, String source, String productId,
                                     String reason, String category, String pkg, String testName, String price) {
        if (UserState.isVip()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        params.put("product_id", productId);
        if (!TextUtils.isEmpty(category))
            params.put("category", category);
        // reason is always put, even if null.
        params.put("reason", reason);
        // Network and country state are read at failure time and stored as strings, with is_wifi
        // holding "true" or "false".
        params.put("is_wifi", String.valueOf(isWifiConnected(context)));
        params.put("country", getCountry(context));
        if (!TextUtils.isEmpty(pkg)) {
            params.put("condition", pkg);
        }
        if (!TextUtils.isEmpty(testName)) {
            params.put("test_name", testName);
        }
        if (!TextUtils.isEmpty(price)) {
            params.put("price", price);
        }
        logEvent(context, "vip_buy_fail", params);
    }

    public static void logVipBuyClose(Context context, String src) {
        if (UserState.isVip()) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("source", src);
        // Close events carry only the source and the device country.
        map.put("country", getCountry(context));
        logEvent(context, "vip_buy_close", map);
    }

    public static void logEvent(Context context, String event, Map<String, String> params) {
        // All five events are sent through this one call to Analytics.
        Analytics.logEvent(context, event, params);
    }

    public static String getCountry(Context context) {
        return DeviceUtils.getCountry(context);
    }

    public static boolean isWifiConnected(Context context) {
        return DeviceUtils.isWifiConnected(context);
    }
}
