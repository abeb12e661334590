/* Stand-in for Fabric Crashlytics (not served here): only the members the app calls. Reports go nowhere. */
package com.crashlytics.android;

public class Crashlytics {

    public static void logException(Throwable throwable) {
    }
}
