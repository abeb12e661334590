/*
 * Keeps one BillingClient in a lazily created singleton and routes each query and purchase through
 * whenConnected. whenConnected runs the work at once when the client is ready. Otherwise it queues
 * the work and starts a single connection, and that connection's result, or a disconnect, drains
 * the queue. Sku details from queryProductDetails fill a cache that launchPurchase reads, querying
 * only on a miss. A launched flow stores its listener in purchaseListener; onPurchasesUpdated
 * reads it and clears it once the purchase is claimed, cancelled or failed. init must run first:
 * before it, every call fails with SERVICE_DISCONNECTED.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's wrapper of Google Play Billing: one connection for the process, subscription queries,
 * and one purchase flow at a time. Calls made while the connection is down connect first.
 */
public class PurchaseClient implements PurchasesUpdatedListener {
    private static final String TAG = "PurchaseClient";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile PurchaseClient instance;

    private Context context;
    private BillingClient billingClient;
    /**
     * True while startConnection is in flight, so later tasks only queue and no second connection
     * starts.
     */
    private boolean connecting;
    /** Work waiting for the connection: each gets the setup result's response code. */
    private final List<ConnectionTask> pendingTasks = new ArrayList<>();
    /** Sku details seen so far, by sku, so a purchase can start without another query. */
    private final Map<String, SkuDetails> skuDetailsCache = new HashMap<>();
    /**
     * Belongs to the flow in progress; a new launch overwrites it, so only the latest flow hears
     * results.
     */
    private PurchaseListener purchaseListener;

    public interface PurchaseListener {
        void onError(int errorCode, String info);

        void onCancel();

        /** Returns true when the purchase belongs to the flow that was launched. */
        boolean onPurchase(Purchase purchase);
    }

    public interface PurchasesListener {
        void onResult(int responseCode, List<Purchase> purchases);
    }

    public interface SkuDetailsListener {
        /** Null when the store answered with an error. */
        void onResult(List<SkuDetails> skuDetailsList);
    }

    private interface ConnectionTask {
        void run(int responseCode, String debugMessage);
    }

    private PurchaseClient() {
    }

    public static PurchaseClient getInstance() {
        // The unlocked check avoids locking once the instance exists; the second check inside the
        // lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (PurchaseClient.class) {
                if (instance == null) {
                    instance = new PurchaseClient();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        if (context == null) {
            Logger.warn(TAG, "init: context is null");
            return;
        }
        // The application context is kept, so the singleton does not hold an Activity alive.
        this.context = context.getApplicationContext();
        // The client is built once; a repeated init reuses it and only connects if needed.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this.context).setListener(this).enablePendingPurchases().build();
        }
        // Connecting at init means later calls usually find the client ready and run at once.
        whenConnected((responseCode, debugMessage) -> Logger.info(TAG, "init: billing setup %d", responseCode));
    }

    /** True while the connection to the billing service is up. */
    public boolean isServerEnabled() {
        return billingClient != null && billingClient.isReady();
    }

    private void whenConnected(ConnectionTask task) {
        // Before init there is no client, so the task fails at once instead of waiting.
        if (billingClient == null) {
            task.run(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "billing client not initialized");
            return;
        }
        if (billingClient.isReady()) {
            task.run(BillingClient.BillingResponseCode.OK, "");
            return;
        }
        // Queued before the connecting check, so a task that arrives mid-connection still gets
        // that connection's result.
        pendingTasks.add(task);
        if (connecting) {
            return;
        }
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.info(TAG, "onBillingSetupFinished: %d", billingResult.getResponseCode());
                connecting = false;
                // connecting is cleared before draining, so a task that calls whenConnected again
                // can start a new connection when the client is not ready.
                runPending(billingResult.getResponseCode(), billingResult.getDebugMessage());
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.warn(TAG, "onBillingServiceDisconnected");
                connecting = false;
                // A disconnect also drains the queue, so waiting callers get SERVICE_DISCONNECTED
                // instead of waiting forever; the next call connects again.
                runPending(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "billing service disconnected");
            }
        });
    }

    private void runPending(int responseCode, String debugMessage) {
        // Copying, then clearing, means each task runs once, and tasks that queue new work while
        // running do not touch the list being iterated.
        List<ConnectionTask> tasks = new ArrayList<>(pendingTasks);
        pendingTasks.clear();
        for (ConnectionTask task : tasks) {
            task.run(responseCode, debugMessage);
        }
    }

    public void queryPurchases(PurchasesListener listener) {
        whenConnected((responseCode, debugMessage) -> {
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                // On a failed connection the listener gets an empty list, not null; after a query,
                // the list comes straight from the library.
                if (listener != null) listener.onResult(responseCode, new ArrayList<>());
                return;
            }
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
                Logger.info(TAG, "queryPurchases: %d, %d purchases", billingResult.getResponseCode(),
                        purchases == null ? 0 : purchases.size());
                if (listener != null) listener.onResult(billingResult.getResponseCode(), purchases);
            });
        });
    }

    public void queryProductDetails(List<String> skuList, SkuDetailsListener listener) {
        whenConnected((responseCode, debugMessage) -> {
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                if (listener != null) listener.onResult(null);
                return;
            }
            // The sku list is copied into the params, and every sku is queried as a subscription.
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(new ArrayList<>(skuList))
                    .setType(BillingClient.SkuType.SUBS)
                    .build();
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                Logger.info(TAG, "queryProductDetails: %d", billingResult.getResponseCode());
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (listener != null) listener.onResult(null);
                    return;
                }
                if (skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        // Keyed by sku, so a repeated query replaces the earlier details of the
                        // same sku.
                        skuDetailsCache.put(details.getSku(), details);
                    }
                }
                if (listener != null) listener.onResult(skuDetailsList);
            });
        });
    }

    /**
     * Starts the store's purchase screen for the sku. The listener hears the outcome: the
     * purchase, a cancel, or an error (the sku unknown to the store included).
     */
    public void launchPurchase(Activity activity, String sku, PurchaseListener listener) {
        // A cache hit skips the query: after queryProductDetails for sku A, launchPurchase for A
        // goes straight to the billing flow.
        SkuDetails cached = skuDetailsCache.get(sku);
        if (cached != null) {
            launchBillingFlow(activity, cached, listener);
            return;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        queryProductDetails(skuList, skuDetailsList -> {
            // The cache is read instead of the list because queryProductDetails has already stored
            // every returned detail before calling back.
            SkuDetails details = skuDetailsCache.get(sku);
            if (details == null) {
                Logger.warn(TAG, "launchPurchase: no sku details for %s", sku);
                if (listener != null) {
                    // A null list means the query itself failed, so BILLING_UNAVAILABLE; a list
                    // without this sku means the store does not know it, so ITEM_UNAVAILABLE.
                    listener.onError(skuDetailsList == null ? BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                            : BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "product not available: " + sku);
                }
                return;
            }
            launchBillingFlow(activity, details, listener);
        });
    }

    private void launchBillingFlow(Activity activity, SkuDetails details, PurchaseListener listener) {
        // The connection is checked again because it may have dropped between the lookup and the
        // launch.
        whenConnected((responseCode, debugMessage) -> {
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                if (listener != null) listener.onError(responseCode, debugMessage);
                return;
            }
            // The listener is stored before the launch so onPurchasesUpdated finds it, and is
            // cleared again if the launch is refused.
            purchaseListener = listener;
            BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
            BillingResult result = billingClient.launchBillingFlow(activity, params);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                purchaseListener = null;
                if (listener != null) listener.onError(result.getResponseCode(), result.getDebugMessage());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        Logger.info(TAG, "onPurchasesUpdated: %d", responseCode);
        // A local copy keeps the listener usable after the field is cleared below.
        PurchaseListener listener = purchaseListener;
        if (listener == null) {
            // Updates that arrive with no flow in progress are ignored.
            return;
        }
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // The field is cleared only when the listener claims a purchase; if no purchase in
                // the update is claimed, the flow keeps waiting for a later update.
                if (listener.onPurchase(purchase)) {
                    purchaseListener = null;
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            purchaseListener = null;
            // The field is cleared before the callback, so a listener that starts a new purchase
            // from onCancel keeps its new registration.
            listener.onCancel();
        } else {
            purchaseListener = null;
            listener.onError(responseCode, billingResult.getDebugMessage());
        }
    }
}
