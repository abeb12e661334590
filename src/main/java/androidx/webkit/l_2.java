package androidx.webkit;

import webkitcompat.VipStatus;

public abstract class l_2 {
    /**
     * Passes the feature string through unchanged to the support check.
     */
    public static boolean a(String feature) {
        return VipStatus.isFeatureSupported(feature);
    }

}
