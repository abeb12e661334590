/*
 * Adapts the PurchaseClient singleton to the PurchaseProxy interface. It converts billing-library
 * Purchase and SkuDetails objects into PurchaseData and ProductDetail before handing them to the
 * caller's callbacks. Every method delegates to PurchaseClient.getInstance(), and results arrive
 * asynchronously through the lambdas and the listener passed to that client. Callers may pass a
 * null callback, and each forwarding step checks for it.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.billing.PurchaseClient;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class GmsPurchaseProxy implements PurchaseProxy {
    private static final String TAG = "GmsPurchaseProxy";

    @Override
    public void init(Context context) {
        Logger.info(TAG, "init: ");
        PurchaseClient.getInstance().init(context);
    }

    @Override
    public boolean isServerEnabled() {
        Logger.info(TAG, "isServerEnable: ");
        return PurchaseClient.getInstance().isServerEnabled();
    }

    @Override
    public void launchPurchase(Activity activity, String sku, PurchaseCallback callback) {
        Logger.info(TAG, "launchPurchase: ");
        // The anonymous listener translates client events: errors, cancellation and completed
        // purchases each map onto the matching PurchaseCallback method.
        PurchaseClient.getInstance().launchPurchase(activity, sku, new PurchaseClient.PurchaseListener() {
            @Override
            public void onError(int errorCode, String info) {
                Logger.info(TAG, "launchPurchase: onError");
                // 若错误码是已拥有该商品，则查询已有购买记录并回调
                if (errorCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    PurchaseClient.getInstance().queryPurchases((responseCode, purchaseList) -> {
                        if (responseCode == BillingClient.BillingResponseCode.OK && purchaseList != null && !purchaseList.isEmpty()) {
                            for (int i = 0; i < purchaseList.size(); i++) {
                                Purchase purchase = purchaseList.get(i);
                                if (purchase == null) {
                                    continue;
                                }
                                // Matching uses only the first SKU of each purchase, and
                                // TextUtils.equals also treats two nulls as equal.
                                if (TextUtils.equals(sku, purchase.getSkus().get(0))) {
                                    PurchaseData data = new PurchaseData(purchase);
                                    if (callback != null) {
                                        callback.onPurchase(data);
                                    }
                                    // Returning here ends the loop at the first match and skips
                                    // the fallback onError below, so the caller gets exactly one
                                    // callback.
                                    return;
                                }
                            }
                        }

                        if (callback != null) {
                            callback.onError(errorCode, info);
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onError(errorCode, info);
                    }
                }
            }

            @Override
            public void onCancel() {
                Logger.info(TAG, "launchPurchase: onCancel");
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public boolean onPurchase(Purchase purchase) {
                Logger.info(TAG, "launchPurchase: onPurchase");
                // Returns false without notifying the caller for a null purchase or one whose
                // first SKU differs from the requested sku; returns true after forwarding a
                // matching purchase.
                if (purchase == null || !TextUtils.equals(purchase.getSkus().get(0), sku)) {
                    // 不是当前的sku
                    return false;
                }

                PurchaseData data = new PurchaseData(purchase);
                if (callback != null) {
                    callback.onPurchase(data);
                }
                return true;
            }
        });
    }

    @Override
    public void obtainOwnedPurchase(Context context, PurchasesCallback callback) {
        Logger.info(TAG, "obtainOwnedPurchase: ");
        PurchaseClient.getInstance().queryPurchases((responseCode, purchases) -> {
            Logger.debug(TAG, "obtainOwnedPurchase onPurchasesUpdated: ");
            // The callback always gets a list: an empty one when the response code is not OK or
            // nothing came back, otherwise one PurchaseData per returned purchase, in order.
            List<PurchaseData> purchaseList = new ArrayList<>();
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
                for (int i = 0; i < purchases.size(); i++) {
                    PurchaseData data = new PurchaseData(purchases.get(i));
                    purchaseList.add(data);
                }
            }

            if (callback != null) {
                callback.onResult(purchaseList);
            }
        });
    }

    @Override
    public void obtainProductDetail(Context context, List skuList, ProductDetailsCallback callback) {
        Logger.info(TAG, "init: ");
        PurchaseClient.getInstance().queryProductDetails(skuList, productList -> {
            // Unlike owned purchases, product details stay null rather than an empty list when the
            // query returns nothing, so ProductDetailsCallback implementations must handle null.
            List<ProductDetail> productDetailList = null;
            if (productList != null && productList.size() > 0) {
                Logger.info(TAG, "obtainProductDetail onSuccess size: " + productList.size());
                productDetailList = new ArrayList<>();
                for (SkuDetails skuDetails : productList) {
                    ProductDetail productDetail = new ProductDetail(skuDetails);
                    productDetailList.add(productDetail);
                }
            }

            if (callback != null) {
                callback.onResult(productDetailList);
            }
        });
    }
}
