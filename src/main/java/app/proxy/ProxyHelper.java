package app.proxy;

import android.content.Context;

import java.util.List;

import co.mellevel.lib.proxy.core.ProxyNode;

/** Facts about the API proxies that UrlEngine holds. */
public final class ProxyHelper {

    private ProxyHelper() {
    }

    /**
     * Whether a proxy of the configured list (not a Do53 custom one) answered its last ping.
     */
    public static boolean isNormalProxyAvailable(Context context) {
        for (ProxyNode proxy : (List<ProxyNode>) UrlEngine.getAllProxyList()) {
            if (proxy.getPing() != -1) {
                return true;
            }
        }
        return false;
    }
}
