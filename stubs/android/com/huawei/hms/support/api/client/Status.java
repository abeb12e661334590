/* Stand-in for Huawei HMS base (not served here): only the members the app calls.
 * Never handed out here: the IAP environment is never ready. */
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.IntentSender;

public class Status {
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("HMS not available");
    }
}
