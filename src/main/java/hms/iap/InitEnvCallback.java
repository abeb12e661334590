/*
 * Env callback used by HmsIapClient.init: once isEnvReady succeeds it calls onInitEnvReady, which
 * marks the client as initialised.
 */
package hms.iap;

import android.content.Context;

public final class InitEnvCallback implements HmsIapClient.EnvCallback {
    public final HmsIapClient client;
    public final Context context;

    public InitEnvCallback(HmsIapClient client, Context context) {
        this.client = client;
        this.context = context;
    }

    @Override
    public final void onEnvPrepared() {
        this.client.onInitEnvReady(this.context);
    }
}
