/*
 * Static helpers for store links, unit and color conversion, asset and flag bitmaps, VIP plan
 * naming, network checks, ConfirmDialog-based dialogs, policy-agreement flags and analytics
 * logging. Each method stands alone. Shared inputs such as UserState.currentUser, AppPrefStore
 * flags, RemoteConfigManager and the VpnAgent instance are read at call time rather than cached.
 * Failures in store launching, flag loading and package lookups are swallowed and become a no-op,
 * null or false.
 */
package app.common;

import app.remoteconfig.RemoteConfigManager;

import app.util.DeviceUtils;
import app.util.JsonUtil;

import app.lifecycle.AppHolder;

import app.proxy.UserState;

import app.support.AppPrefStore;

import analytics.Analytics;

import ui.server.ConfirmDialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import co.mellevel.lib.VpnAgent;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.FeedbackActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.oauth.SignInActivity;
import free.vpn.unblock.proxy.freenetvpn.model.VipEntrance;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class MiscUtils {

    /**
     * 打开 Google Play 中市场
     *
     * @param appPackage 包名
     */
    public static void openStoreListing(Context context, String appPackage) {
        // A null context makes the call a no-op.
        if (context == null) {
            return;
        }

        String deviceBrand = DeviceUtils.getBrand(context);
        // On devices whose brand string matches, that brand's own store app is tried first. Any
        // failure there, such as the app being absent, falls through to the Play Store path.
        if ("samsung".equalsIgnoreCase(deviceBrand)) {
            try {
                Uri uri = Uri.parse("https://apps.samsung.com/appquery/appDetail.as?appId=" + appPackage);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.sec.android.app.samsungapps");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (Exception e) {
            }
        }

        try {
            try {
                String storeUri = "market://details?id=" + appPackage;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri));
                // The intent is pinned to the Play Store package only when it is installed;
                // otherwise any app that handles market links may answer.
                if (MiscUtils.isGooglePlayInstalled(context)) {
                    intent.setPackage("com.android.vending");
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                // With no handler for the market URI the web listing is opened, and if that also
                // fails the outer catch swallows it.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
            }
        } catch (Exception e) {
        }
    }

    public static int dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        // The float result is truncated, so 3 dp at density 1.5 gives 4.5 and then 4 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    public static Bitmap loadAssetBitmap(Context context, String imageUrl) throws IOException {
        InputStream is = null;
        try {
            String mappingUrl = imageUrl;
            if (imageUrl.startsWith("assets://")) {
                mappingUrl = imageUrl.substring(9);
            }
            is = context.getResources().getAssets().open(mappingUrl);
            // decodeStream returns null when the data cannot be decoded as an image.
            return BitmapFactory.decodeStream(is);
        } finally {
            // The stream is closed even when open or decode throws, and an IOException from open
            // still reaches the caller.
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Load country flag by pre-defined name in asset folder in which the name of file is composed by "flag_" + country code.
     * @param context
     * @param countryCode country code, which can be fetched from VpnServer#country
     * @return Bitmap or null
     */
    public static Bitmap loadFlagBitmap(Context context, String countryCode) {
        try {
            // A null country code throws inside getFlagAssetPath, and both that and a missing
            // asset are caught below and give null.
            String assetFileUrl = getFlagAssetPath(countryCode);
            return MiscUtils.loadAssetBitmap(context, assetFileUrl);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static  String getFlagAssetPath(String countryCode) {
        return String.format("assets://flags/flag_%s.png", countryCode.toLowerCase(Locale.US));
    }

    public static VipEntrance getVipEntrance(Context context) {
        final Context ctx = ContextUtils.getContext(context);

        RemoteConfigManager rcm = RemoteConfigManager.getInstance();
        // Fetches the raw vip_entrance config string and maps it onto VipEntrance with JsonUtil.
        String config = rcm.getOnlineConfig(ctx, "vip_entrance", true);
        VipEntrance entrance = JsonUtil.fromJson(config, VipEntrance.class);
        return entrance;
    }

    /**
     * 获取 VIP Plan Name
     */
    public static String getVipPlanName(Context context) {
        String vipPlanName = "VIP Plan";
        if (UserState.currentUser != null) {
            String vipPeriod = UserState.currentUser.getVipInfo().getProductPeriod();
            // Yearly patterns are tested before "month", so "12month" is named yearly rather than
            // monthly. A period that matches none of the patterns, or a missing current user,
            // keeps "VIP Plan".
            if (vipPeriod.contains("year") || vipPeriod.contains("12month") || vipPeriod.contains("12_months")) {
                vipPlanName = context.getString(R.string.yearly);
            } else if (vipPeriod.contains("month")) {
                vipPlanName = context.getString(R.string.monthly);
            } else if (vipPeriod.contains("week")) {
                vipPlanName = context.getString(R.string.weekly);
            }
        }
        return vipPlanName;
    }

    /**
     * 获取当前已连接 Server 的国旗
     * @return Flag codeName
     */
    public static String getCurrentServerFlag() {
        VpnAgent vpnAgent = VpnAgent.getInstance(AppHolder.getApplication());
        // Returns an empty string when disconnected or when no server is known.
        return (vpnAgent.isConnected() && vpnAgent.getCurrentServer() != null) ? vpnAgent.getCurrentServer().flag : "";
    }

    /**
     * 发送用户反馈
     * @param context 接口方法所在处的 Context
     */
    public static void sendUserFeedback(Context context, String fbTitle) {
        FeedbackActivity.open(context, fbTitle);
        // Opens the feedback screen first, then logs a user_feedback event with the title as its
        // value.
        Analytics.logEvent(context, "user_feedback", fbTitle);
    }

    /**
     * 隐藏软键盘
     */
    public static void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view, a throwaway View supplies the window-token argument so the
            // hide call can still be made.
            view = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String formatDataSize(long num, boolean si) {
        // In SI mode the byte count is turned into bits and scaled by 1000; otherwise bytes are
        // scaled by 1024.
        num = si ? num * 8 : num;
        int unit = si ? 1000 : 1024;
        // Values below one unit are printed whole, for example 900 bytes as "900 B".
        if (num < unit) {
            return num + (si ? " bit" : " B");
        }
        // The exponent picks the largest unit not above the value. For example, 1536 bytes in
        // binary mode gives exp 1, prefix K and "1.5 KB", while 1500 bytes in SI mode becomes
        // 12000 bits, exp 1 and "12.0 kbit".
        int exp = (int) (Math.log(num) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";

        return si ? String.format(Locale.getDefault(), "%.1f %sbit", num / Math.pow(unit, exp), pre) :
                String.format("%.1f %sB", num / Math.pow(unit, exp), pre);

    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getApplicationInfo throws when the package is missing, and the catch turns that into
            // false.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            return appInfo != null;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isGooglePlayInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; a missing
        // connectivity service also gives false.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }

        return false;
    }

    public static boolean isNewUserWithin72Hours(Context context) {
        // getContext hands back the same object, so the null check below applies to the argument
        // itself.
        context = ContextUtils.getContext(context);
        if (context == null) {
            return false;
        }

        // A user can count as new only on first launch, and then only with a current user whose
        // install age is at most 72 hours, inclusive.
        if (AppPrefStore.isFirstLaunch(context)) {
            return UserState.currentUser != null && UserState.currentUser.installHours <= 72;
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }

        // Any active network other than Wi-Fi, such as mobile data, gives false even when it is
        // connected.
        if (info.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }

        if (info.isConnected()) {
            return true;
        }

        return false;
    }

    public static int parseColorSafe(Context context, String colorStringUrl) {
        // Only 7- or 9-character strings such as "#RRGGBB" or "#AARRGGBB" reach Color.parseColor;
        // other lengths fall back to material_blue. A right-length string that parseColor cannot
        // read also falls back to material_blue.
        if (TextUtils.isEmpty(colorStringUrl) || !(colorStringUrl.length() == 7 || colorStringUrl.length() == 9)) {
            return ContextCompat.getColor(context, R.color.material_blue);
        } else {
            try {
                return Color.parseColor(colorStringUrl);
            } catch (IllegalArgumentException e) {
                return ContextCompat.getColor(context, R.color.material_blue);
            }
        }
    }

    public static void reportEventWithParam(Context context, String type, String paramName, String value) {
        context = ContextUtils.getContext(context);
        Map<String, String> map = new HashMap<>();
        // The event carries exactly one parameter.
        map.put(paramName, value);
        VpnAgent.getInstance(context).logEvent(type, map);
    }

    public static void setGradientBackground(View view, float[] cornerRadius, int... colors) {
        // A single color is doubled so the drawable gets two equal stops and paints a flat fill.
        // cornerRadius follows setCornerRadii's eight-value layout, two values per corner.
        if (colors.length == 1) {
            colors = new int[]{colors[0], colors[0]};
        }
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawable.setCornerRadii(cornerRadius);
        view.setBackground(gradientDrawable);
    }

    public static void showErrorDialog(Context context, int errCode) {
        String message;
        // Codes -2, 7, -1 and 3 get their own messages. Any other code is shown as the retry text
        // with the code appended, so 12 becomes the text followed by ", code=12", formatted with
        // US digits.
        if (errCode == -2) {
            message = context.getString(R.string.tip_no_network);
        } else if (errCode == 7) {
            message = context.getString(R.string.purchase_error_app_status);
        } else if (errCode == -1) {
            message = context.getString(R.string.purchase_error_bad_response);
        } else if (errCode == 3) {
            message = context.getString(R.string.subscription_error);
        } else {
            message = String.format(Locale.US, "%s, code=%d", context.getString(R.string.please_try_later), errCode);
        }

        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(R.string.title_purchase_fail);
        dialog.setMessage(message);
        // The negative button gets an empty label and no listener, while the positive button
        // carries the cancel text, also with no listener.
        dialog.setNegativeButton("", null);
        dialog.setPositiveButton(context.getString(R.string.cancel), null);
        dialog.show();
    }

    /**
     * Resolves the three string resources and delegates; the negative button is always the system
     * cancel label with no listener.
     */
    public static void showOkCancelDialogByRes(Context context, int title, int message, int positive, View.OnClickListener captureTest) {
        showOkCancelDialog(context,
                context.getString(title),
                context.getString(message),
                context.getString(positive), captureTest);
    }
    public static void showOkCancelDialog(Context context, String title, String message, String positive, View.OnClickListener captureTest) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(positive, captureTest);
        dialog.setNegativeButton(context.getString(android.R.string.cancel), null);
        dialog.show();
    }

    public static void showDialogWithListeners(Context context, String title, String message, String positiveButton,
                                               View.OnClickListener cancelListenr, View.OnClickListener positiveListener) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(positiveButton, positiveListener);
        // Unlike showOkCancelDialog, the cancel button here runs the listener passed in.
        dialog.setNegativeButton(context.getString(android.R.string.cancel), cancelListenr);
        dialog.show();
    }

    public static boolean needsPolicyAgreement(Context context) {
        // A null context reports that no agreement is needed.
        if (context == null) {
            return false;
        }

        // Two separate flag keys are read, and either one being set counts as agreed.
        boolean agreedOld = AppPrefStore.getFlag(context, "key_agreed_policy");
        boolean agreed = AppPrefStore.getFlag(context, "key_policy_agreed");
        // 两个同意标记都未设置时，需要同意政策
        return !agreedOld && !agreed;
    }

    public static void showKickedOutDialog(Context context, View.OnClickListener dismissListener) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(R.string.title_kicked_out);
        dialog.setMessage(context.getString(R.string.vip_password_change));
        // The modify button opens sign-in with a fixed reason string, and log out runs the
        // caller's listener.
        dialog.setPositiveButton(context.getString(R.string.modify), v -> SignInActivity.startWithEmail(context, "change_password or kick_out"));
        dialog.setNegativeButton(context.getString(R.string.log_out), dismissListener);
        dialog.show();
    }

    public static void logEvent(Context context, String eventName, Map paramsMap) {
        // Country, network type and VPN state are put in first, so any caller entry with the same
        // key overwrites them; for example, a "country" entry replaces the detected value.
        Map params = new HashMap(8);
        params.put("country", DeviceUtils.getCountry(context));
        params.put("network", DeviceUtils.getNetworkType(context));
        params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(context).isConnected()));
        if (paramsMap != null) {
            params.putAll(paramsMap);
        }
        Analytics.logEvent(context, eventName, params);
    }
}
