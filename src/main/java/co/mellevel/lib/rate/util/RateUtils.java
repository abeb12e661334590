package co.mellevel.lib.rate.util;

import android.content.Context;

import app.util.DeviceUtils;
import app.util.Logger;

import java.util.List;

public class RateUtils {
    private static final String TAG = "rate";

    public static void log(String msg) {
        Logger.debug(TAG, msg);
    }

    /**
     * A low rating is still sent to the store when the device country is one of the tags (the
     * countries where low ratings go to the store).
     */
    public static boolean shouldOpenStore(Context context, List<?> tags) {
        return tags != null && tags.contains(DeviceUtils.getCountry(context));
    }

    /** The id of a drawable of this app by name, or 0. */
    public static int getDrawableId(String name, Context context) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** The store the rating goes to: AppGallery on Huawei devices, else Google Play. */
    public static String getStorePackage(Context context) {
        return DeviceUtils.isHuaweiDevice(context) ? "com.huawei.appmarket" : "com.android.vending";
    }
}
