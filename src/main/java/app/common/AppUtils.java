/*
 * App-level helpers for clearing user properties, install age, user-info JSON, notification state,
 * new-user offers, ban status, and opening the feedback or notification settings screens. They
 * read persisted counters and flags from AppPrefStore and AdStorage, login state from UserState
 * and status values from ConfigLock. They return results straight from those values and keep no
 * state of their own.
 */
package app.common;

import settings.SettingsStore;

import app.proxy.ConfigLock;
import app.proxy.UserState;

import app.support.AppPrefStore;

import adutils.AdStorage;

import app.util.DeviceUtils;
import app.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationManagerCompat;

import co.mellevel.lib.net.ApiStatus;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.FeedbackActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.SubmitFeedbackActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppUtils {
    /** 清理废弃的 User Properties */
    public static void clearDeprecatedUserProperties(Context context) {
        // Removal runs only while the store says tags need clearing, and marking them afterwards
        // sends later calls to the else branch.
        if (AppPrefStore.needsTagClear(context)) {
            Logger.info("TAG-user_property", "Clear deprecated User Properties");
            SettingsStore.removeProperties(context,
                    "ad_user",
                    "country",
                    "order_source",
                    "order_status",
                    "os_sdk_int",
                    "product_category",
                    "remain_hours");
            AppPrefStore.markTagCleared(context);
        } else {
            Logger.error("TAG-user_property", "No deprecated User Property need to clear.");
        }
    }

    /**
     * 获取用户安装 App 至今的天数（至少为第一天，以免出现 0）
     */
    public static long getDaysSinceFirstLaunch(Context context) {
        long firstLaunchTime = AdStorage.getLong(context, "first_launch_time");
        // Integer division floors the elapsed days, so 36 hours since first launch gives 1 + 1 =
        // 2, and the first 24 hours give day 1.
        return (System.currentTimeMillis() - firstLaunchTime) / (1000 * 60 * 60 * 24) + 1;
    }

    public static JSONObject buildUserInfoJson(Context context, int userId, String email, int live) throws JSONException {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperatorName();
        String appName = context.getResources().getString(R.string.app_name);

        JSONObject msg = new JSONObject();
        msg.put("country", DeviceUtils.getCountry(context));
        msg.put("app_name", appName);
        msg.put("app_ver", DeviceUtils.getVersionName(context));
        msg.put("user_id", userId);
        // is_vip carries the caller's live value exactly as passed.
        msg.put("is_vip", live);
        msg.put("device_id", ConfigLock.getDeviceId(context));
        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        msg.put("device_model", deviceModel);//设备型号， 比如米 手机版本 6
        msg.put("os_ver", "Android " + Build.VERSION.RELEASE);//系统版本， 比如 Android 6.0
        msg.put("os", "Android");//是平台，比如 Android
        msg.put("language", Locale.getDefault().toString());
        msg.put("email", email);
        return msg;
    }

    public static boolean areNotificationsEnabled(Context context) {
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        return compat.areNotificationsEnabled();
    }

    /**
     * 从未发起连接、从未连接成功且未登录，并且国家不在过滤列表中的用户，可享受新人优惠
     */
    public static boolean isEligibleForNewUserOffer(Context context) {
        // Any started or successful connection, or a logged-in user, rules out the offer before
        // the country is checked.
        if (AppPrefStore.getStartConnectCount(context) <= 0
                && AppPrefStore.getConnectedCount(context) <= 0
                && !UserState.isLoggedIn()) {
            String filter = "IR,TD,SD,GN,IQ,LY,SO,AF,CU,ET,SY,MN,ET,UG,DZ,EG,YE,PK,MM,NP,IN,ID,RU";
            String country = DeviceUtils.getCountry(context);
            // This is a substring test on the comma-joined list, so a two-letter code such as "IN"
            // matches its own entry.
            return !filter.contains(country);
        } else {
            return false;
        }
    }

    /**
     * 判断用户是否已被封禁
     * 1. 未登录用户：根据免费 Server 的状态判断
     * 2. 已登录用户：根据付费 Server 的状态判断
     */
    public static boolean isUserBanned(Context context) {
        // Logged-out users are judged by the free status and logged-in users by the pro status,
        // and any status other than BANNED gives false.
        if (!UserState.isLoggedIn()) {
            return ConfigLock.getFreeStatus(context) == ApiStatus.BANNED;
        } else {
            return ConfigLock.getProStatus(context) == ApiStatus.BANNED;
        }
    }


    /**
     * 直接跳转至意见反馈页
     */
    public static void startSubmitFeedback(Context context, String fbTitle, String defaultEmail, String defaultContent) {
        Intent intent = new Intent(context, SubmitFeedbackActivity.class);

        // The user id extra is added only for a current user with a positive id, so the feedback
        // screen gets no id for logged-out users.
        if (UserState.currentUser != null && UserState.currentUser.userId > 0) {
            intent.putExtra("user_id", UserState.currentUser.userId);
        }
        intent.putExtra(FeedbackActivity.EXTRA_EMAIL, defaultEmail);
        intent.putExtra(FeedbackActivity.EXTRA_CONTENT, defaultContent);
        intent.putExtra("fb_title", fbTitle);
        context.startActivity(intent);
    }

    /**
     * 跳转至应用通知设置页
     */
    public static void openAppNotificationSettings(Activity context) {
        Intent localIntent = new Intent();
        // From Android 8.0 the app details page is opened through a package URI with NEW_TASK.
        // Older versions use the notification settings action with package and uid extras instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// android 8.0引导
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else {// android 8.0 以下
            localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            localIntent.putExtra("app_package", context.getPackageName());
            localIntent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        context.startActivity(localIntent);
    }

}
