/*
 * Env callback for obtainOwnedPurchases: a passed isEnvReady check leads to queryOwnedPurchases,
 * which hands the result, or null on failure, to the captured callback.
 */
package hms.iap;

public final class ObtainOwnedPurchaseCallback implements HmsIapClient.EnvCallback {
    public final HmsIapClient client;
    public final HmsIapClient.OwnedPurchaseCallback callback;

    public ObtainOwnedPurchaseCallback(HmsIapClient client, HmsIapClient.OwnedPurchaseCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void onEnvPrepared() {
        this.client.queryOwnedPurchases(this.callback);
    }
}
