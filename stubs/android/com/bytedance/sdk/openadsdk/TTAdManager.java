/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk, not served here): only the members the app calls. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
