/* Stand-in for Huawei IAP (not served here): only the members the app calls.
 * Reads the purchase JSON string that IAP hands out. */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final JSONObject json;

    public InAppPurchaseData(String purchaseData) throws JSONException {
        json = new JSONObject(purchaseData);
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", -1);
    }

    public String getProductId() {
        return json.optString("productId", null);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", null);
    }

    public String getOrderID() {
        return json.optString("orderId", null);
    }

    public String getSubscriptionId() {
        return json.optString("subscriptionId", null);
    }

    public boolean isSubValid() {
        return json.optBoolean("subIsvalid");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }
}
