/*
 * register and unregister accept a callback and do nothing with it.
 */
package app.purchase;

public class PurchaseCallbackUtil {
    public static void register(final PurchaseCallback callback) {}

    public static void unregister(final PurchaseCallback callback) {}
}
