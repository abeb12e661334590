/* Stand-in for HMS Core's purchase screen (not served here), which a purchase intent's status
 * opens for a result: it sells nothing, so it ends cancelled, as when the user backs out. */
package com.huawei.hms.iap;

import android.app.Activity;
import android.os.Bundle;

public class PurchaseScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
