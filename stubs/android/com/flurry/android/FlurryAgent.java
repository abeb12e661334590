/* Stand-in for the Flurry analytics SDK (not served here): only the members the app calls. Events go nowhere. */
package com.flurry.android;

import java.util.Map;

public final class FlurryAgent {

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
