/*
 * Turns a subscription product's price into a yearly total in micros and formats a share of it
 * with the product's currency symbol. formatMonthlyPrice normalizes through getNormalizedPrice and
 * divides by twelve. It then passes the result to formatPriceText, which takes the symbol from the
 * store's price text.
 */
package app.util;

import android.text.TextUtils;

import app.purchase.ProductDetail;

import java.util.Locale;

public abstract class PriceFormatter {
    private interface PriceDivider {
        long divide(long priceMicros);
    }

    public static String formatMonthlyPrice(ProductDetail product) {
        return formatDivided(product, priceMicros -> priceMicros / 12);
    }

    private static String formatDivided(ProductDetail product, PriceDivider priceDivider) {
        long normalizedPriceMicros = getNormalizedPrice(product);
        // Zero covers a null product, an empty period and any period not in the switch, so callers
        // must handle a null result.
        if (normalizedPriceMicros == 0L)
            return null;
        long numberVal = priceDivider.divide(normalizedPriceMicros);
        return formatPriceText(product.getPrice(), product.getCurrencyCode(), numberVal);
    }

    public static long getNormalizedPrice(ProductDetail product) {
        if (product == null || TextUtils.isEmpty(product.getPeriod()))
            return 0;
        long normalizedPriceMicros;
        switch (product.getPeriod()) {
            case "P1Y":
                normalizedPriceMicros = product.getPriceAmountMicros();
                break;
            case "P2M":
                normalizedPriceMicros = product.getPriceAmountMicros() * 6;
                break;
            case "P6M":
                normalizedPriceMicros = product.getPriceAmountMicros() * 2;
                break;
            case "P3M":
                normalizedPriceMicros = product.getPriceAmountMicros() * 4;
                break;
            case "P1W":
                // Weekly prices go through a daily value: 7,000,000 micros becomes 1,000,000 a day
                // and 365,000,000 a year, and integer division drops any remainder.
                long dayValue = product.getPriceAmountMicros() / 7;
                normalizedPriceMicros = dayValue * 365;
                break;
            case "P1M":
                normalizedPriceMicros = product.getPriceAmountMicros() * 12;
                break;
            default:
                normalizedPriceMicros = 0;
        }
        return normalizedPriceMicros;
    }

    public static String formatPriceText(String priceText, String currencyCode, long value) {
        StringBuilder builder = new StringBuilder();
        boolean setDot = false;
        // Spaces and dots are dropped, digits are skipped but noted, and every other character is
        // kept as the symbol, so "$9.99" yields "$"; priceText must not be null.
        for (int i = 0; i < priceText.length(); i++) {
            char c = priceText.charAt(i);
            if (c == ' ' || c == '.') {
                continue;
            }
            if (c >= '0' && c <= '9') {
                setDot = true;
            } else {
                builder.append(c);
            }
        }
        String symbol = builder.toString().trim();
        if (TextUtils.isEmpty(symbol)) {
            symbol = currencyCode;
        }
        // With digits in the price text the number is formatted for Locale.US, otherwise for the
        // default locale; for text "$9.99" and 9,990,000 micros the result is "$9.99".
        String num = setDot ? String.format(
                Locale.US,
                "%.2f", value / 1000000f
        ) : String.format(Locale.getDefault(), "%.2f", value / 1000000f);
        return String.format(Locale.getDefault(), "%s%s", symbol, num);
    }

}
