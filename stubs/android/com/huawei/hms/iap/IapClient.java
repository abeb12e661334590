/* Stand-in for Huawei IAP (not served here): only the members the app calls.
 * There is no HMS Core here: the environment is not ready, and every request fails, so nothing
 * is ever owned or bought. */
package com.huawei.hms.iap;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;

public class IapClient {

    public static final class PriceType {
        public static final int IN_APP_SUBSCRIPTION = 2;
    }

    IapClient() {
    }

    private static <T> Task<T> notReady() {
        return new Task<>(null, new Exception("HMS IAP environment not ready"));
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        return notReady();
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return notReady();
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        return notReady();
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return notReady();
    }
}
