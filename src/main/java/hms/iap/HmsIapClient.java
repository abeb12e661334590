/*
 * Wraps the Huawei IAP client for subscription products. Init, purchase, product-detail and
 * owned-purchase requests first run checkEnvReady, which creates the IapClient lazily and asks
 * isEnvReady. On success an EnvCallback object calls back into the matching package-private
 * method, which makes the real request. Product details are cached in productCache under cacheLock
 * and served from it when every requested id is present. A purchase stores its callback and this
 * client in static state, so the static onActivityResult can route the purchase screen's result.
 */
package hms.iap;

import app.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.block_test.BlockTestManager;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

public class HmsIapClient {

    // request code used when starting the HMS purchase screen
    private static final int REQUEST_CODE_PURCHASE = 4002;

    /**
     * inited is set once an init env check succeeds; envChecked follows the latest check, true on
     * success and false on failure.
     */
    private volatile boolean inited = false;
    private volatile boolean envChecked = false;

    /**
     * Created on the first checkEnvReady and reused; the query methods run only from an env
     * callback, so it is set by the time they use it.
     */
    private IapClient purchaseClient;

    private List<String> productIds = new ArrayList<>();
    /**
     * Filled by successful product queries and read by obtainProductDetails; both sides lock
     * cacheLock.
     */
    private final List<ProductInfo> productCache = new ArrayList<>();
    private final Object cacheLock = new Object();

    private boolean purchasing = false;      //华为 IAP正在购买中
    /**
     * Callback of the purchase in progress; cleared when the result arrives or the launch throws.
     */
    private PurchaseCallback purchaseListener = null;
    // the client whose purchase screen is open, for its result
    private static HmsIapClient purchasingClient = null;

    interface EnvCallback{
        void onEnvPrepared();
    }

    /**
     * Returns without calling anything when context is null. The task listeners call onEnvReady or
     * onEnvFailed, and only the success path reaches the given EnvCallback.
     */
    private void checkEnvReady(Context context, final boolean purchase, EnvCallback callback){
        Logger.info("HmsIapClient", "envReady: invoked");
        if(context == null){
            Logger.warn("HmsIapClient", "envReady: context is null");
            return;
        }
        if(purchaseClient == null){
            Logger.info("HmsIapClient", "envReady: new IapClient");
            purchaseClient = Iap.getIapClient(context);
        }

        Task<IsEnvReadyResult> envReadyTask = purchaseClient.isEnvReady();
        envReadyTask.addOnSuccessListener(new EnvReadySuccessListener(this, callback))
                .addOnFailureListener(new EnvReadyFailureListener(this, purchase, context, callback));
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        // When the block-test manager reports type 7 as blocked, init is skipped entirely and
        // inited stays false.
        if(BlockTestManager.isTypeBlocked(7)){
            Logger.debug("TAG-BlockTestManager", "IAP function blocked! SKIP...");
            return;
        }
        Logger.info("HmsIapClient", "init: invoked");
        if(context == null){
            Logger.warn("HmsIapClient", "init: context is null");
            return;
        }
        checkEnvReady(context, false, new InitEnvCallback(this, context));
    }

    /**
     * 是否正在购买中
     */
    public boolean isPurchasing(){
        return purchasing;
    }

    /**
     * 购买产品
     */
    public void launchPurchase(Activity activity, String product, PurchaseCallback callback){
        Logger.info("HmsIapClient", "launchPurchase: invoked");
        if(activity == null){
            Logger.warn("HmsIapClient", "launchPurchase: activity is null");
            // Invalid input is reported synchronously with code 0, before any env check.
            if(callback != null) callback.onPurchaseError(0, "err");
            return;
        }
        if(TextUtils.isEmpty(product)){
            Logger.warn("HmsIapClient", "launchPurchase: productId is empty");
            if(callback != null) callback.onPurchaseError(0, "err");
            return;
        }
        checkEnvReady(activity, true, new PurchaseLaunchCallback(this, activity, product, callback));
    }

    /**
     * 获取商品详情
     */
    public void obtainProductDetails(Context context, List<String> productIds, ProductDetailCallback callback){
        Logger.info("HmsIapClient", "obtainProductDetail: invoked");
        if(context == null){
            Logger.warn("HmsIapClient", "obtainProductDetail: context is null");
            if(callback != null) callback.onProductDetails(null);
            return;
        }
        if(productIds == null || productIds.size() == 0){
            Logger.warn("HmsIapClient", "obtainProductDetail: productIds is null");
            if(callback != null) callback.onProductDetails(null);
            return;
        }
        ArrayList<ProductInfo> cacheDetails = new ArrayList<>();
        // For each requested id, the first cached entry with that id is taken; the cache holds
        // every successful query's results, appended in order.
        if(!productCache.isEmpty()){
            synchronized(cacheLock) {
                for (int i = 0; i < productIds.size(); i++) {
                    for (ProductInfo info : productCache) {
                        if (info == null)
                            continue;
                        if (TextUtils.equals(info.getProductId(), productIds.get(i))) {
                            cacheDetails.add(info);
                            break;
                        }
                    }
                }
            }
            // The cache is used only when every id matched. For ids [a, b] with only a cached, the
            // size is 1, so a query runs and [a] is kept as a fallback.
            if (cacheDetails.size() == productIds.size()) {
                Logger.info("HmsIapClient", "obtainProductDetail: Cache Work!");
                if (callback != null) callback.onProductDetails(cacheDetails);
                return;
            }
        }
        checkEnvReady(context, false, new ObtainProductDetailCallback(this, productIds, cacheDetails, callback));
    }

    /**
     * 查询已拥有
     */
    public void obtainOwnedPurchases(Context context, OwnedPurchaseCallback callback){
        Logger.info("HmsIapClient", "obtainOwnedPurchase: invoked");
        if(context == null){
            Logger.warn("HmsIapClient", "obtainOwnedPurchase: context is null");
            if(callback != null) callback.onOwnedPurchases(null);
            return;
        }
        checkEnvReady(context, false, new ObtainOwnedPurchaseCallback(this, callback));
    }

    void onEnvReady(EnvCallback callback){
        // Set before the callback runs, so the callback sees the check as passed.
        envChecked = true;
        if(callback != null) callback.onEnvPrepared();
    }

    /**
     * The purchase flag only goes into the log; context and callback are not used.
     */
    void onEnvFailed(boolean purchase, Context context, EnvCallback callback, Exception e){
        envChecked = false;
        Logger.warn("HmsIapClient", "envReady: failed, purchase=" + purchase + ", " + e.getMessage());
    }

    void onInitEnvReady(Context context){
        inited = true;
        Logger.info("HmsIapClient", "init: env ready");
    }

    void startPurchase(Activity activity, String productId, PurchaseCallback callback){
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        // Every request in this class uses the subscription price type.
        req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        purchaseClient.createPurchaseIntent(req)
                .addOnSuccessListener(result -> {
                    Status status = result.getStatus();
                    try {
                        // State is set before startResolutionForResult so onActivityResult can
                        // find this client. If the launch throws, purchasing and purchaseListener
                        // are rolled back and the error is reported with code 0.
                        purchasing = true;
                        purchaseListener = callback;
                        purchasingClient = this;
                        status.startResolutionForResult(activity, REQUEST_CODE_PURCHASE);
                    } catch (Exception e) {
                        purchasing = false;
                        purchaseListener = null;
                        Logger.error("HmsIapClient", "launchPurchase: start purchase failed", e);
                        if(callback != null) callback.onPurchaseError(0, "err");
                    }
                })
                .addOnFailureListener(e -> {
                    Logger.error("HmsIapClient", "launchPurchase: createPurchaseIntent failed", e);
                    if(callback != null) callback.onPurchaseError(0, "err");
                });
    }

    /**
     * The purchase screen's result, handed on by the activity that started it. A result other
     * than RESULT_OK (cancelled) tells purchaseListener.
     */
    public static void onActivityResult(int requestCode, int resultCode){
        // The static field is read once, so the check and the reset use the same client.
        HmsIapClient client = purchasingClient;
        // Other request codes, or no purchase in progress, are ignored.
        if(requestCode != REQUEST_CODE_PURCHASE || client == null) return;
        // Cleared first, so a second result for the same request finds no client and is ignored.
        purchasingClient = null;
        client.purchasing = false;
        // A RESULT_OK result clears the state without calling the listener.
        if(client.purchaseListener != null && resultCode != Activity.RESULT_OK) client.purchaseListener.onPurchaseError(resultCode, "cancel");
        client.purchaseListener = null;
    }

    void queryProductDetails(List<String> productIds, ArrayList<ProductInfo> cachedDetails, ProductDetailCallback callback){
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        req.setProductIds(productIds);
        purchaseClient.obtainProductInfo(req)
                .addOnSuccessListener(result -> {
                    List<ProductInfo> infos = result.getProductInfoList();
                    if(infos != null){
                        synchronized(cacheLock) {
                            // Successful results are appended to the cache for later
                            // obtainProductDetails calls.
                            productCache.addAll(infos);
                        }
                    }
                    // Passes the SDK's list as it is, which may be null, without merging in the
                    // cached part.
                    if(callback != null) callback.onProductDetails(infos);
                })
                .addOnFailureListener(e -> {
                    Logger.error("HmsIapClient", "obtainProductDetail: failed", e);
                    // On failure, the partial cache hits gathered earlier are returned, or null if
                    // there were none.
                    if(callback != null) callback.onProductDetails(cachedDetails.isEmpty() ? null : cachedDetails);
                });
    }

    void queryOwnedPurchases(OwnedPurchaseCallback callback){
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        purchaseClient.obtainOwnedPurchases(req)
                .addOnSuccessListener(result -> {
                    if(callback != null) callback.onOwnedPurchases(result);
                })
                .addOnFailureListener(e -> {
                    Logger.error("HmsIapClient", "obtainOwnedPurchase: failed", e);
                    // A failed query is reported as a null result, the same as a missing context.
                    if(callback != null) callback.onOwnedPurchases(null);
                });
    }

    public interface PurchaseCallback{
        void onPurchaseError(int billingResponse, String msg);
    }

    public interface ProductDetailCallback{
        void onProductDetails(List<ProductInfo> productDetails);
    }

    public interface OwnedPurchaseCallback{
        void onOwnedPurchases(OwnedPurchasesResult purchasesResult);
    }
}
