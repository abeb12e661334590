/*
 * Wraps PackageManager, resource and intent calls so callers get a plain value back. Lookups that
 * can throw NameNotFoundException or NumberFormatException return "", 0 or false instead. openApp
 * falls back to openUrl with a web store link when no app handles the market link.
 */
package adutils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

/**
 * Small device and manifest lookups the ads need: manifest meta-data, installed apps, screen
 * width, and opening a link or an app's store page.
 */
public final class MetaDataReader {

    private MetaDataReader() {
    }

    /**
     * A value of the application's manifest meta-data, "" when absent.
     */
    public static String getMetaData(Context context, String name) {
        try {
            // GET_META_DATA is required here; without the flag info.metaData comes back null and
            // every lookup would return "".
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(name);
            // String.valueOf also turns non-string meta-data, such as an integer or boolean
            // declared in the manifest, into text: 42 becomes "42".
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 0 for text that is not a number.
     */
    public static double parseDouble(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0.0;
        }
        try {
            // trim lets " 1.5 " parse as 1.5; text such as "abc" throws and gives 0.0, the same as
            // null or empty text.
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixels divided by density give dp: 1080 px at density 2.75 gives about 392.7 dp.
        return dm.widthPixels / dm.density;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flag 0 asks for no extra details; only whether the lookup throws decides the answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-Activity context, such as the application context, start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The app's page in the Play store app, else in the browser.
     */
    public static void openApp(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles the market scheme; the same package id goes
            // into the web store link, opened through openUrl.
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }
}
