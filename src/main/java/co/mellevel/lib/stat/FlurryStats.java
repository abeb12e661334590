/*
 * Forwards analytics events to FlurryAgent only after setFlurryApiKey has stored a non-empty key;
 * until then, both onFlurryEvent overloads drop every event without logging it.
 */
package co.mellevel.lib.stat;

import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryStats {

    private static String mFlurryApiKey = null;

    public static void setFlurryApiKey(String key) {
        mFlurryApiKey = key;
    }

    public static void onFlurryEvent(String keyValue, String eventValue) {
        if (TextUtils.isEmpty(mFlurryApiKey)) {
            return;
        }
        // A null or empty eventValue logs the bare event; otherwise the value is wrapped in a
        // one-entry map under the key "param".
        if (TextUtils.isEmpty(eventValue)) {
            FlurryAgent.logEvent(keyValue);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("param", eventValue);
        FlurryAgent.logEvent(keyValue, params);
    }

    public static void onFlurryEvent(String keyValue, Map<String, String> params) {
        if (TextUtils.isEmpty(mFlurryApiKey)) {
            return;
        }
        FlurryAgent.logEvent(keyValue, params);
    }
}
