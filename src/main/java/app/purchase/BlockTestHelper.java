/*
 * Both isBlocked overloads return false for every input and ignore the callback, SKU and type
 * arguments.
 */
package app.purchase;

public abstract class BlockTestHelper  {

    public static boolean isBlocked(BlockTestCallback context, String sku) {
        return false;
    }

    public static boolean isBlocked(BlockTestCallback listener, int pageType, int adsType) {
        return false;
    }
}
