/*
 * getClient returns null on every call, so callers receive no client.
 */
package purchase.entrance;

import app.billing.PurchaseClient;

public abstract class BillingClientProvider {
    public static PurchaseClient getClient() {
        return null;
    }
}
