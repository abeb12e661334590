/*
 * Turns every event into a string map, logs it with Logger.debug and forwards it to FlurryStats.
 * The no-value and key-value overloads build an empty or one-entry map and go through the map
 * overload. The single-value overload passes its value to FlurryStats directly. No overload uses
 * the context parameter.
 */
package analytics;

import android.content.Context;

import app.util.Logger;
import co.mellevel.lib.stat.FlurryStats;

import java.util.HashMap;
import java.util.Map;

/** The app's usage events: each goes to the log and on to Flurry. */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(Context context, String event) {
        // An event without values is still sent, with an empty map, and logs as "event {}".
        logEvent(context, event, new HashMap<String, String>());
    }

    /** An event with one value, sent under the key "param". */
    public static void logEvent(Context context, String event, String value) {
        Logger.debug(TAG, "%s: %s", event, value);
        FlurryStats.onFlurryEvent(event, value);
    }

    public static void logEvent(Context context, String event, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        logEvent(context, event, params);
    }

    public static void logEvent(Context context, String event, Map<String, ?> params) {
        Map<String, String> values = new HashMap<>();
        // A null map is sent as an empty one rather than failing.
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                // String.valueOf makes every value text: 3 becomes "3" and a null value becomes
                // "null".
                values.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        Logger.debug(TAG, "%s %s", event, values);
        FlurryStats.onFlurryEvent(event, values);
    }
}
