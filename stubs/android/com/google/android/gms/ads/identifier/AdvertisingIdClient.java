/* Stand-in for Google Play services' advertising id (not served here): only the members the app calls.
 * There is no Play services here, so no id is ever handed out. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services not available");
    }

    public static final class Info {
        public String getId() {
            return null;
        }
    }
}
