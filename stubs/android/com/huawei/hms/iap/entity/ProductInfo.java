/* Stand-in for Huawei IAP (not served here): only the members the app calls. Never handed out here. */
package com.huawei.hms.iap.entity;

/**
 * Nothing sets these fields in this stub, so every getter gives null or 0, unlike HMS IAP, which
 * fills them from the store.
 */
public class ProductInfo {
    private String productId;
    private String productName;
    private String productDesc;
    private int priceType;
    private String price;
    private long microsPrice;
    private String currency;
    private String subPeriod;
    private String subSpecialPrice;
    private long subSpecialPriceMicros;

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getPrice() {
        return price;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSubPeriod() {
        return subPeriod;
    }

    public String getSubSpecialPrice() {
        return subSpecialPrice;
    }

    public long getSubSpecialPriceMicros() {
        return subSpecialPriceMicros;
    }
}
