/*
 * Store-neutral record of one purchase, filled from either a billing-library Purchase (channelType
 * 1) or an HMS InAppPurchaseData (channelType 2). Both constructors copy the state, product ID,
 * token, order ID, renewal flag and time. They differ in how they set the signature, subscription
 * ID and validity. Apart from setSignature, the fields are fixed after construction.
 */
package app.purchase;

import com.android.billingclient.api.Purchase;
import com.huawei.hms.iap.entity.InAppPurchaseData;

/**
 * IAP purchase data
 */
public class PurchaseData {

    private String productId;
    private String purchaseToken;
    private String signature;
    private String orderId;
    private String subscriptionId;
    private boolean subValid;
    private boolean autoRenewing;
    private int purchaseState;
    private long purchaseTime;

    private int channelType;

    public PurchaseData(Purchase purchase) {
        this.channelType = 1;

        purchaseState = purchase.getPurchaseState();
        // Only the first SKU of the purchase becomes productId.
        productId = purchase.getSkus().get(0);
        purchaseToken = purchase.getPurchaseToken();
        orderId = purchase.getOrderId();

        // subValid is derived from the state: it is true only when the state equals PURCHASED, so
        // a PENDING purchase yields false.
        subValid = (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
        autoRenewing = purchase.isAutoRenewing();
        purchaseTime = purchase.getPurchaseTime();

        // On this path the signature arrives with the purchase, while the HMS constructor leaves
        // it null.
        signature = purchase.getSignature();
    }

    public PurchaseData(InAppPurchaseData inAppPurchaseData) {
        this.channelType = 2;

        purchaseState = inAppPurchaseData.getPurchaseState();
        productId = inAppPurchaseData.getProductId();
        purchaseToken = inAppPurchaseData.getPurchaseToken();
        orderId = inAppPurchaseData.getOrderID();

        // subscriptionId is set only here, so objects built from a billing-library Purchase keep
        // it null.
        subscriptionId = inAppPurchaseData.getSubscriptionId();
        subValid = inAppPurchaseData.isSubValid();
        autoRenewing = inAppPurchaseData.isAutoRenewing();
        purchaseTime = inAppPurchaseData.getPurchaseTime();
    }

    public int getChannelType() {
        return channelType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public boolean isSubValid() {
        return subValid;
    }

    /**
     * HmsPurchaseProxy calls this to attach the signature, which comes in a list separate from the
     * purchase data.
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "PurchaseData{" +
                "channelType=" + channelType +
                ", purchaseTime=" + purchaseTime +
                ", productId='" + productId + '\'' +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", signature='" + signature + '\'' +
                ", orderID='" + orderId + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", subValid=" + subValid +
                ", autoRenewing=" + autoRenewing +
                ", purchaseState=" + purchaseState +
                '}';
    }
}
