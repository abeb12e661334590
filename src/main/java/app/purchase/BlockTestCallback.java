/*
 * Callbacks for block checks by page and ad type or by SKU, and for their outcomes.
 */
package app.purchase;

public interface BlockTestCallback {

    boolean onBlockCheck(int pageType, int adsType);

    boolean onBlockName(String sku);

    void onBlockError(int blockCode);

    void onSuccess();
}
