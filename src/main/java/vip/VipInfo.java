/*
 * Holds the subscription record Gson reads from the server's user data: each annotated field takes
 * the named key, and the unannotated ones (the two timestamps and both lists) are matched by their
 * Java names. isVip works out the state from expireAt and autoRenewStatus against the wall clock
 * at each call, so the same record can answer true and later false with no setter run. The lists
 * start empty and are re-created whenever found null, so clearFunctions, addCountry and
 * addStreaming may run in any order. refresh stamps both local timestamps with one time.
 */
package vip;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The VIP state of the current user: the subscription the server reports (product, expiry,
 * payment, the countries and streaming services it unlocks) and when it was last updated.
 * Read by Gson from the server's user data.
 */
public class VipInfo implements Serializable {

    @SerializedName("max_bind_count")
    private int maxBindCount;
    @SerializedName("product_id")
    private String productId;
    @SerializedName("product_name")
    private String productName;
    @SerializedName("product_period")
    private String productPeriod;
    /**
     * Milliseconds since the epoch, as the key name says; isVip compares it with
     * System.currentTimeMillis, so 0 never counts as VIP.
     */
    @SerializedName("expire_at_ms")
    private long expireAt;
    @SerializedName("type")
    private String type;
    /**
     * Any positive value counts as auto-renewing; setAutoRenew writes only 1 or 0.
     */
    @SerializedName("auto_renew_status")
    private int autoRenewStatus;
    @SerializedName("is_trial")
    private int trial;
    @SerializedName("in_grace_period")
    private int gracePeriod;
    @SerializedName("platform")
    private int paymentPlatform;
    @SerializedName("effective_at_ms")
    private long effectiveAt;
    @SerializedName("level")
    private int level;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("response_at_ms")
    private long responseAt;
    @SerializedName("vip_type")
    public String vipType;
    @SerializedName("pay_status")
    private int payStatus;
    @SerializedName("pay_id")
    private String payId;
    @SerializedName("pay_channel")
    private String payChannel;
    @SerializedName("purchase_type")
    private String purchaseType;
    /**
     * Read as a flag: isRenewal is true for any value above 0.
     */
    @SerializedName("is_renewal")
    private int renewal;

    private long updateTime;
    private long checkedAt;
    /**
     * Initialised here so a record built in code starts with empty lists rather than null.
     */
    private List<String> countries = new ArrayList<>();
    private List<String> streamings = new ArrayList<>();

    public void setMaxBindCount(int maxBindCount) {
        this.maxBindCount = maxBindCount;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductPeriod() {
        // Returns "" for a missing period, so callers can compare or display it without a null
        // check.
        return productPeriod == null ? "" : productPeriod;
    }

    public void setProductPeriod(String productPeriod) {
        this.productPeriod = productPeriod;
    }

    /**
     * Expiry of the VIP time in ms since the epoch, 0 for none.
     */
    public long getExpireTime() {
        return expireAt;
    }

    public void setExpireAt(long expireAt) {
        this.expireAt = expireAt;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * VIP while the expiry lies ahead; an auto-renewing subscription keeps two days of grace
     * past it.
     */
    public boolean isVip() {
        if (isAutoRenewing()) {
            // The grace is 2 * 24 * 3600 * 1000 = 172,800,000 ms; with expireAt one day in the
            // past this branch still returns true, while a non-renewing record returns false.
            return expireAt + 2 * 24 * 3600 * 1000L > System.currentTimeMillis();
        }
        // Strictly greater: a record that expires exactly now is no longer VIP.
        return expireAt > System.currentTimeMillis();
    }

    public boolean isAutoRenewing() {
        return autoRenewStatus > 0;
    }

    public void setAutoRenew(boolean autoRenew) {
        this.autoRenewStatus = autoRenew ? 1 : 0;
    }

    public void setTrial(int trial) {
        this.trial = trial;
    }

    public void setGracePeriod(int gracePeriod) {
        this.gracePeriod = gracePeriod;
    }

    public void setPaymentPlatform(int paymentPlatform) {
        this.paymentPlatform = paymentPlatform;
    }

    public void setEffectiveAt(long effectiveAt) {
        this.effectiveAt = effectiveAt;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void clearFunctions() {
        // Replaces a null list first, so clearing never throws; the two lists are always emptied
        // together.
        if (countries == null) countries = new ArrayList<>();
        if (streamings == null) streamings = new ArrayList<>();
        countries.clear();
        streamings.clear();
    }

    public void addCountry(String country) {
        if (countries == null) countries = new ArrayList<>();
        countries.add(country);
    }

    public void addStreaming(String streaming) {
        if (streamings == null) streamings = new ArrayList<>();
        streamings.add(streaming);
    }

    public void setResponseAt(long responseAt) {
        this.responseAt = responseAt;
    }

    public void setCheckedAt(long checkedAt) {
        this.checkedAt = checkedAt;
    }

    public void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public void setPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    public boolean isRenewal() {
        return renewal > 0;
    }

    /**
     * Marks the record as just updated and checked, after it was read from the server.
     */
    public void refresh() {
        updateTime = System.currentTimeMillis();
        // Copies updateTime rather than reading the clock again, so both stamps hold exactly the
        // same instant.
        checkedAt = updateTime;
    }
}
