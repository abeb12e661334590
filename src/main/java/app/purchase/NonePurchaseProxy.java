/*
 * Fallback purchase backend that PurchaseManager picks when IAP is blocked or neither store
 * service is available. Each method only logs a warning, and isServerEnabled reports false.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class NonePurchaseProxy implements PurchaseProxy {

    @Override
    public void init(Context context) {
        Log.w("NonePurchase", "init: ");
    }

    @Override
    public boolean isServerEnabled() {
        return false;
    }

    @Override
    public void launchPurchase(Activity activity, String sku, PurchaseCallback listener) {
        // The listener is never invoked, and neither are the callbacks of the two query methods
        // below, so callers waiting on a result get no callback at all.
        Log.w("NonePurchase", "launchPurchase: ");
    }

    @Override
    public void obtainOwnedPurchase(Context context, PurchasesCallback callback) {
        Log.w("NonePurchase", "obtainOwnedPurchase: ");
    }

    @Override
    public void obtainProductDetail(Context context, List skuList, ProductDetailsCallback callback) {
        Log.w("NonePurchase", "obtainProductDetail: ");
    }
}
