/* Stand-in for Fabric's CommonUtils (not served here): only the members the app calls. */
package io.fabric.sdk.android.services.common;

import android.content.Context;

import java.io.File;

public class CommonUtils {

    /** True when the device has an su binary. */
    public static boolean isRooted(Context context) {
        return new File("/system/xbin/su").exists() || new File("/system/bin/su").exists();
    }
}
