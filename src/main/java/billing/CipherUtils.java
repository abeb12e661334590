package billing;

import android.content.Context;

import app.purchase.BlockTestCallback;
import app.purchase.PurchaseData;
import hms.iap.HmsOrderApi;

/**
 * Verifies a Google Play subscription purchase with the server and updates the stored VIP state.
 * The server takes the same order request, with the same answer codes, for both stores, so this
 * is HmsOrderApi's verification.
 */
public abstract class CipherUtils {

    public static void verifyOrder(Context context, PurchaseData data, BlockTestCallback callback) {
        HmsOrderApi.verifyOrder(context, data, callback);
    }
}
