/* Stand-in for the Huawei OAID client (not served here): only the members the app calls.
 * There is no HMS here, so no id is ever handed out. */
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("HMS Core not available");
    }

    public static final class Info {
        public String getId() {
            return null;
        }
    }
}
