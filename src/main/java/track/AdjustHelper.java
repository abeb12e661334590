package track;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import analytics.Analytics;

/** Attribution of purchases: each is an event under its tracking token, with its revenue. */
public final class AdjustHelper {

    private AdjustHelper() {
    }

    public static void trackPurchase(Context context, String eventToken, double price, String currency, String orderId) {
        Map<String, String> params = new HashMap<>();
        params.put("revenue", String.valueOf(price));
        params.put("currency", currency);
        params.put("order_id", orderId);
        Analytics.logEvent(context, "adjust_" + eventToken, params);
    }
}
