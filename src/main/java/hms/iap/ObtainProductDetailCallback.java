/*
 * Env callback for obtainProductDetails: after isEnvReady succeeds, it calls queryProductDetails
 * with the requested ids, the partial cache hits and the caller's callback. The cache hits are
 * what the caller gets back if the product query fails.
 */
package hms.iap;

import java.util.ArrayList;
import java.util.List;

public final class ObtainProductDetailCallback implements HmsIapClient.EnvCallback {
    public final HmsIapClient client;
    public final List productIds;
    public final ArrayList cachedDetails;
    public final HmsIapClient.ProductDetailCallback callback;

    public ObtainProductDetailCallback(HmsIapClient client, List productIds, ArrayList cachedDetails, HmsIapClient.ProductDetailCallback callback) {
        this.client = client;
        this.productIds = productIds;
        this.cachedDetails = cachedDetails;
        this.callback = callback;
    }

    @Override
    public final void onEnvPrepared() {
        this.client.queryProductDetails(this.productIds, this.cachedDetails, this.callback);
    }
}
