package app.purchase;

/**
 * 支付回调
 */
public interface PurchaseCallback {

    /**
     * 支付错误
     *
     * @param responseCode 错误码
     * @param debugMessage 错误信息
     */
    void onError(int responseCode, String debugMessage);

    /**
     * 支付取消
     */
    void onCancel();

    void onComplete();

    /**
     * PurchaseManager calls this when the block dialog is closed without starting a purchase.
     */
    void onClose();

    /**
     * 支付结果
     *
     * @param purchaseData 购买信息
     */
    void onPurchase(PurchaseData purchaseData);
}
