/* Stand-in for Google Play services' HttpUtils (not served here): the app only uses the class as a lock. */
package com.google.android.gms.common.util;

public final class HttpUtils {
}
