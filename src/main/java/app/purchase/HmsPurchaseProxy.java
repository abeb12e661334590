/*
 * Adapts a lazily created HmsIapClient to the PurchaseProxy interface. It turns HMS owned-purchase
 * strings and ProductInfo objects into PurchaseData and ProductDetail. The client is built on
 * first use by getHmsClient and then reused, so init and every later call share one instance.
 * Results come back through lambdas that hand off to the two static notify helpers.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;

import hms.iap.HmsIapClient;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class HmsPurchaseProxy implements PurchaseProxy {

    private static final String TAG = "HmsPurchaseProxy";
    private HmsIapClient hmsClient;

    private HmsIapClient getHmsClient() {
        // Every method reaches the client through here, so the field is non-null whether or not
        // init ran first.
        if (hmsClient == null) {
            hmsClient = new HmsIapClient();
        }

        return hmsClient;
    }

    private static void notifyOwnedPurchases(PurchasesCallback callback, OwnedPurchasesResult result) {
        Logger.debug(TAG, "obtainOwnedPurchase onSuccess: ");
        List<PurchaseData> purchaseList = new ArrayList<>();
        // Each entry is a purchase data string parsed into InAppPurchaseData, and its signature is
        // taken from the signature list at the same index i.
        if (result != null && result.getInAppPurchaseDataList() != null) {
            for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                String purchaseDataStr = result.getInAppPurchaseDataList().get(i);
                String sign = result.getInAppSignature().get(i);
                // A string that fails to parse is printed and skipped, so the callback can receive
                // fewer purchases than the result listed.
                try {
                    InAppPurchaseData purchaseData = new InAppPurchaseData(purchaseDataStr);
                    PurchaseData data = new PurchaseData(purchaseData);
                    data.setSignature(sign);
                    purchaseList.add(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A list always reaches the callback, even an empty one when the result or its data list
        // is null.
        if (callback != null) {
            callback.onResult(purchaseList);
        }
    }

    private static void notifyProductDetails(ProductDetailsCallback callback, List<ProductInfo> productInfos) {
        // Null, not an empty list, is passed on when productInfos is null or empty.
        List<ProductDetail> productList = null;
        if (productInfos != null && productInfos.size() > 0) {
            Logger.info(TAG, "obtainProductDetail onSuccess size: " + productInfos.size());
            productList = new ArrayList<>();
            for (ProductInfo productInfo : productInfos) {
                ProductDetail productDetail = new ProductDetail(productInfo);
                productList.add(productDetail);
            }
        }

        if (callback != null) {
            callback.onResult(productList);
        }
    }

    @Override
    public void init(Context context) {
        Logger.info(TAG, "init: invoked");
        getHmsClient().init(context);
    }

    @Override
    public boolean isServerEnabled() {
        return getHmsClient().isPurchasing();
    }

    @Override
    public void launchPurchase(Activity activity, String sku, PurchaseCallback callback) {
        Logger.info(TAG, "launchPurchase: invoked");
        // The adapter overrides only onPurchaseError. From here the caller's callback receives
        // just that error code and message, and this proxy invokes no other PurchaseCallback
        // method.
        getHmsClient().launchPurchase(activity, sku, new HmsIapClient.PurchaseCallback() {
            @Override
            public void onPurchaseError(int e, String s) {
                Logger.info(TAG, "launchPurchase: onError");
                if (callback != null) {
                    callback.onError(e, s);
                }
            }
        });
    }

    @Override
    public void obtainOwnedPurchase(Context context, PurchasesCallback callback) {
        Logger.info(TAG, "obtainOwnedPurchase: invoked");
        getHmsClient().obtainOwnedPurchases(context, (result) -> notifyOwnedPurchases(callback, result));
    }

    @Override
    public void obtainProductDetail(Context context, List skuList, ProductDetailsCallback callback) {
        Logger.info(TAG, "obtainProductDetail: invoked");
        HmsIapClient.ProductDetailCallback hmsCallback = (productInfos) -> notifyProductDetails(callback, productInfos);
        getHmsClient().obtainProductDetails(context, skuList, hmsCallback);
    }
}
