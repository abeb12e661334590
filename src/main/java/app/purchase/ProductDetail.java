/*
 * Store-neutral product description built from either a billing-library SkuDetails or an HMS
 * ProductInfo, so callers read prices and IDs the same way for both. channelType records the
 * source: 1 for SkuDetails and 2 for ProductInfo. Every field is set once in a constructor, and
 * the rest of the class only reads them.
 */
package app.purchase;

import com.android.billingclient.api.SkuDetails;
import com.huawei.hms.iap.entity.ProductInfo;

/**
 * IAP product detail
 */
public class ProductDetail {

    private String name;
    private String description;
    private int productType;
    private String productId;
    /**
     * Price in micro-units: 1,990,000 means 1.99 in currencyCode.
     */
    private long priceAmountMicros;
    private String currencyCode;
    private String price;
    private String period;
    private String introductoryPrice;
    private long introductoryPriceAmountMicros;

    private int channelType;

    public ProductDetail(SkuDetails skuDetails) {
        channelType = 1;

        name = skuDetails.getTitle();
        description = skuDetails.getDescription();
        // The type "subs" becomes 2; any other type, including null, becomes 1, because the
        // constant is the receiver of equals.
        if ("subs".equals(skuDetails.getType())) {
            productType = 2;
        } else {
            productType = 1;
        }
        productId = skuDetails.getSku();
        priceAmountMicros = skuDetails.getPriceAmountMicros();
        currencyCode = skuDetails.getPriceCurrencyCode();
        price = skuDetails.getPrice();
        period = skuDetails.getSubscriptionPeriod();

        introductoryPrice = skuDetails.getIntroductoryPrice();
        introductoryPriceAmountMicros = skuDetails.getIntroductoryPriceAmountMicros();
    }

    public ProductDetail(ProductInfo productInfo) {
        channelType = 2;

        name = productInfo.getProductName();
        description = productInfo.getProductDesc();
        // The HMS price type is copied as is, not remapped like the type string in the other
        // constructor.
        productType = productInfo.getPriceType();
        productId = productInfo.getProductId();
        priceAmountMicros = productInfo.getMicrosPrice();
        currencyCode = productInfo.getCurrency();
        price = productInfo.getPrice();
        period = productInfo.getSubPeriod();

        // The HMS subscription special price fills the same introductory fields as the SkuDetails
        // path.
        introductoryPrice = productInfo.getSubSpecialPrice();
        introductoryPriceAmountMicros = productInfo.getSubSpecialPriceMicros();
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    public String getPeriod() {
        return period;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * The introductory price fields are left out of this text.
     */
    @Override
    public String toString() {
        return "ProductDetail{" +
                "channelType='" + channelType + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", productType=" + productType +
                ", productId='" + productId + '\'' +
                ", priceAmountMicros=" + priceAmountMicros +
                ", currencyCode='" + currencyCode + '\'' +
                ", price='" + price + '\'' +
                ", period='" + period + '\'' +
                '}';
    }
}
