package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.block_test.BlockTestManager;

import com.crashlytics.android.Crashlytics;

import java.security.MessageDigest;
import java.util.Locale;

/** Facts about the device: country, store channel, app version, network. */
public final class DeviceUtils {

    private static final String TAG = "DeviceUtils";

    private DeviceUtils() {
    }

    /** The user's country, upper case: the SIM's, else the network's, else the locale's. */
    public static String getCountry(Context context) {
        String country = getSimCountryCode(context);
        if (TextUtils.isEmpty(country)) {
            TelephonyManager tm = telephony(context);
            country = tm == null ? null : tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = getDeviceCountryCode(context);
        }
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /** The flag (a lower-case country code, as servers name theirs) of the user's own country. */
    public static String getDefaultFlag(Context context) {
        return getCountry(context).toLowerCase(Locale.US);
    }

    public static String getSimCountryCode(Context context) {
        TelephonyManager tm = telephony(context);
        String country = tm == null ? null : tm.getSimCountryIso();
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    public static String getDeviceCountryCode(Context context) {
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    /** The store the app was installed from: "samsung", "huawei" or "google". */
    public static String getChannel(Context context) {
        String installer = null;
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "installer: %s", e.getMessage());
        }
        if ("com.sec.android.app.samsungapps".equals(installer)) {
            return "samsung";
        }
        if ("com.huawei.appmarket".equals(installer)) {
            return "huawei";
        }
        return "google";
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getBrand(Context context) {
        return Build.BRAND;
    }

    public static String getImsi(Context context) {
        TelephonyManager tm = telephony(context);
        try {
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static boolean isHuaweiDevice(Context context) {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isChinaDevice(Context context) {
        return "CN".equals(getCountry(context));
    }

    /** Hong Kong, Macao and Taiwan: remote config is read live from the provider there, as in China. */
    public static boolean isSpecialRegion(Context context) {
        String country = getCountry(context);
        return "HK".equals(country) || "MO".equals(country) || "TW".equals(country);
    }

    /** Firebase Messaging needs Google Play services on the device. */
    public static boolean isMessagingSupported(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Firebase (type 0) is blocked by the user's block-test group during the test window. */
    public static boolean isFirebaseBlocked(Context context) {
        return BlockTestManager.isInTestPeriod(context) && BlockTestManager.isTypeBlocked(0);
    }

    /** Firebase Messaging (type 3) is blocked by the user's block-test group during the test window. */
    public static boolean isFirebaseMessagingBlocked(Context context) {
        return BlockTestManager.isInTestPeriod(context) && BlockTestManager.isTypeBlocked(3);
    }

    /** Firebase is usable: not blocked, and Google Play services are there (as BlockTestManager requires). */
    public static boolean isFirebaseAvailable(Context context) {
        return !isFirebaseBlocked(context) && isMessagingSupported(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** "wifi", "mobile", another transport's name, or "none" when offline. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        return info.getTypeName().toLowerCase(Locale.US);
    }

    /** Tells networks apart: the network type with the mobile operator, if any. */
    public static String getNetworkKey(Context context) {
        TelephonyManager tm = telephony(context);
        String operator = tm == null ? null : tm.getNetworkOperator();
        return getNetworkType(context) + "_" + (operator == null ? "" : operator);
    }

    /** A hex SHA-256 of the text. */
    public static String hash(String raw) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(raw.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }

    /** Logs a caught exception and hands it to the crash reporter. */
    public static void reportException(Throwable e) {
        Logger.error(TAG, "reported", e);
        Crashlytics.logException(e);
    }

    private static TelephonyManager telephony(Context context) {
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
