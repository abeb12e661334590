/* Stand-in for the ShadowsocksR VPN library's utils (not served here): only the member the app
 * calls (under the name it calls). The library's code is not here, so it cannot run. */
package com.github.shadowsocks.utils;

public final class UtilsKt {

    public static Object c(Object mapper, Object input) {
        throw new UnsupportedOperationException("ShadowsocksR library not available");
    }
}
