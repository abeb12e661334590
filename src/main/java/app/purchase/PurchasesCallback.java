/*
 * Receives owned purchases; both the GMS and HMS proxies pass an empty list, not null, on failure.
 */
package app.purchase;

import java.util.List;

/**
 * IAP查询回调
 */
public interface PurchasesCallback {

    void onResult(List<PurchaseData> dataList);
}
