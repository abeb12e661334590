package ssr;

import android.app.Application;
import android.content.Intent;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.SSRNodeInfo;

/**
 * The ShadowsocksR engine as ACVpnService drives it; created by name.
 */
public interface SsrProxy {

    void init2(Application application, ACVpnService service);

    /**
     * Connects to the node; returns the start mode of the service.
     */
    int onStartCommand(Intent intent, int flags, int startId, SSRNodeInfo node);

    void stopVpn();

    void onRevoke();

    void onDestroy();
}
