/* Stand-in for the InMobi SDK (com.inmobi.sdk, not served here): only the members the app calls. */
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** The SDK is never initialised: init reports an error on the main looper. */
public class InMobiSdk {

    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationComplete(new Error("InMobi SDK not available")));
    }
}
