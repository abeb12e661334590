/* Stand-in for Huawei HMS base (not served here): only the members the app calls.
 * The only status handed out here is a purchase intent's: its resolution is the store's purchase
 * screen (com.huawei.hms.iap.PurchaseScreen). */
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.huawei.hms.iap.PurchaseScreen;

public class Status {
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(activity, PurchaseScreen.class), requestCode);
    }
}
