/*
 * Env callback for launchPurchase: once isEnvReady succeeds, it calls startPurchase with the
 * activity, product id and callback captured when launchPurchase ran, so the purchase screen opens
 * from that activity.
 */
package hms.iap;

import android.app.Activity;

public final class PurchaseLaunchCallback implements HmsIapClient.EnvCallback {
    public final HmsIapClient client;
    public final Activity activity;
    public final String productId;
    public final HmsIapClient.PurchaseCallback callback;

    public PurchaseLaunchCallback(HmsIapClient client, Activity activity, String productId, HmsIapClient.PurchaseCallback callback) {
        this.client = client;
        this.activity = activity;
        this.productId = productId;
        this.callback = callback;
    }

    @Override
    public final void onEnvPrepared() {
        this.client.startPurchase(this.activity, this.productId, this.callback);
    }
}
