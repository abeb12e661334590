/*
 * Reports whether a named WebView feature is supported by asking VipStatus.
 */
package androidx.webkit;

import webkitcompat.VipStatus;

public abstract class WebViewFeature {
    public static boolean isFeatureSupported(String feature) {
        return VipStatus.isFeatureSupported(feature);
    }

}
