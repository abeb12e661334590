/*
 * Lets page JavaScript report a completed purchase through callPurchaseSucc, passing the order id
 * to the payment activity, which is held weakly so the bridge does not keep it alive.
 */
package webpay.bridge;

import android.util.Log;
import android.webkit.JavascriptInterface;

import co.mellevel.lib.vip.webpay.WebPayActivity;

import java.lang.ref.WeakReference;

public class WebPayJsBridge {

    private WeakReference activityRef;

    public WebPayJsBridge(WebPayActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @JavascriptInterface
    public void callPurchaseSucc(String orderId) {
        Log.i("JsBridge", "callPurchaseSucc: " + orderId);
        // Does nothing once the activity is collected or destroyed.
        if (activityRef != null) {
            WebPayActivity activity = (WebPayActivity) activityRef.get();
            if (activity != null && !activity.isDestroyed()) {
                activity.finishWithResult(orderId);
            }
        }
    }
}
