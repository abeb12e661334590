package purchase.entrance;

import webpay.bridge.PurchaseClient;

/**
 * Always returns null, so callers must handle having no client.
 */
public abstract class BillingClientProvider {
    public static PurchaseClient getClient() {
        return null;
    }
}
