/*
 * Process-wide singleton facade over PurchaseConfig; getConfig reads through it again on every
 * call, with no caching here.
 */
package purchase.config;

import android.content.Context;

public class PurchaseConfigManager {
    private boolean initialized = false;
    private boolean loaded = false;
    private int retryCount = 0;
    private int maxRetries = 0;

    private final Object lock = new Object();
    private static volatile PurchaseConfigManager instance;

    private PurchaseConfigManager() {
    }

    public static PurchaseConfigManager getInstance() {
        // Double-checked locking: the volatile field makes the constructed instance visible to
        // threads that skip the lock.
        if (instance == null) {
            synchronized (PurchaseConfigManager.class) {
                if (instance == null) {
                    instance = new PurchaseConfigManager();
                }
            }
        }
        return instance;
    }

    public String getConfig(Context context) {
        return PurchaseConfig.getConfig(context);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns true for any context, including null.
     */
    public boolean isAvailable(Context context) {
        return true;
    }
}
