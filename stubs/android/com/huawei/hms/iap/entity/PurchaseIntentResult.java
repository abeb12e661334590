/* Stand-in for Huawei IAP (not served here): only the members the app calls. */
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult {
    private Status status = new Status();

    public Status getStatus() {
        return status;
    }
}
