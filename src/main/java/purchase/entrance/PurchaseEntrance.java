/*
 * Static entry points for purchases through PurchaseManager: fetching product details, buying one
 * SKU and verifying an existing order. launchBillingFlow wraps the caller's PurchaseCallback, so a
 * valid subscription purchase passes OrderVerifier before the caller's onPurchase fires.
 * launchIapFlow checks owned purchases and either reports a numeric block code or hands the first
 * purchase to OrderVerifier with the caller's BlockTestCallback.
 */
package purchase.entrance;

import app.util.Logger;

import android.app.Activity;
import android.content.Context;

import app.purchase.BlockTestHelper;
import app.purchase.BlockTestCallback;
import app.purchase.ProductDetailsCallback;
import app.purchase.PurchaseData;
import app.purchase.PurchaseCallbackUtil;
import app.purchase.PurchaseCallback;
import app.purchase.PurchaseManager;
import app.purchase.OrderVerifier;

import java.util.List;

public abstract class PurchaseEntrance {
    public static void launchFlow(Context context, List<String> skuList, ProductDetailsCallback callback) {
        PurchaseManager.getInstance().obtainProductDetail(context, skuList, callback);
    }

    public static void launchBillingFlow(Activity activity, String sku, PurchaseCallback callback) {
        // The wrapper registers itself on onClose and unregisters on onComplete through
        // PurchaseCallbackUtil. The caller's onClose and onComplete are not forwarded from those
        // two events.
        PurchaseManager.getInstance().launchPurchase(activity, sku, new PurchaseCallback() {
            @Override
            public void onPurchase(PurchaseData purchaseData) {
                Logger.info("PurchaseEntrance", "launchIapFlow onSuccess: ");
                if (callback != null) {
                    // The caller's onComplete fires for every purchase result, before the validity
                    // check and before verification finishes, so it does not signal success.
                    callback.onComplete();
                }

                // A null or invalid subscription ends here; the caller then gets onComplete but
                // neither onPurchase nor onError.
                if (purchaseData == null || !purchaseData.isSubValid()) {
                    return;
                }

                Logger.info("PurchaseEntrance", "launchIapFlow onSuccess : " + purchaseData.getPurchaseToken());
                OrderVerifier.getInstance().verifyOrder(activity, purchaseData, new BlockTestCallback() {
                    @Override
                    public boolean onBlockCheck(int userId, int orderId) {
                        // Both block checks pass this verifier callback itself to BlockTestHelper.
                        return BlockTestHelper.isBlocked(this, userId, orderId);
                    }

                    @Override
                    public boolean onBlockName(String orderOb) {
                        return BlockTestHelper.isBlocked(this, orderOb);
                    }

                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onPurchase(purchaseData);
                        }
                    }

                    @Override
                    public void onBlockError(int code) {
                        if (callback != null) {
                            // Verification failures reach the caller as onError with the
                            // verifier's code and a fixed description.
                            callback.onError(code, "verify order fail");
                        }
                    }
                });
            }

            @Override
            public void onComplete() {
                PurchaseCallbackUtil.unregister(this);
            }

            @Override
            public void onCancel() {

                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onError(int resultCode, String desc) {
                Logger.info("PurchaseEntrance", "launchBillingFlow onError: " + resultCode);
                Logger.info("PurchaseEntrance", "launchBillingFlow onError: " + desc);
                if (callback != null) {
                    callback.onError(resultCode, desc);
                }
            }

            @Override
            public void onClose() {
                PurchaseCallbackUtil.register(this);
            }
        });
    }

    public static void launchIapFlow(Context context, BlockTestCallback callback) {
        // 查询订单
        PurchaseManager.getInstance().obtainOwnedPurchase(context, purchaseList -> {
            // With no owned purchase, the code is 2 when the server is enabled and 1 otherwise. A
            // null first entry yields 2, and an invalid subscription yields 3.
            if (purchaseList == null || purchaseList.isEmpty()) {
                if (PurchaseManager.getInstance().isServerEnabled()) {
                    if (callback != null) {
                        callback.onBlockError(2);
                    }
                } else {
                    if (callback != null) {
                        callback.onBlockError(1);
                    }
                }
                return;
            }

            // 只校验第一笔订单
            PurchaseData purchaseData = purchaseList.get(0);
            if (purchaseData == null) {
                if (callback != null) {
                    callback.onBlockError(2);
                }
                return;
            } else if (!purchaseData.isSubValid()) {
                if (callback != null) {
                    callback.onBlockError(3);
                }
                return;
            }

            // The caller's callback goes straight to the verifier, so it may be null here even
            // though the branches above guard against null.
            OrderVerifier.getInstance().verifyOrder(context, purchaseData, callback);
        });
    }
}
