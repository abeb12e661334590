package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import purchase.entrance.PurchaseEntrance;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

    private final List<String> events = new ArrayList<>();

    @Before
    public void initBilling() {
        PurchaseManager.getInstance().init(RuntimeEnvironment.getApplication());
        idle();
    }

    @After
    public void clearStore() {
        BillingClient.skuDetails.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PurchaseCallback recorder() {
        return new PurchaseCallback() {
            @Override
            public void onError(int responseCode, String debugMessage) {
                events.add("error " + responseCode);
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onClose() {
                events.add("close");
            }

            @Override
            public void onPurchase(PurchaseData purchaseData) {
                events.add("purchase");
            }
        };
    }

    @Test
    public void restoreWithNothingOwnedEndsWithTheNoPurchaseCode() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(PurchaseManager.getInstance().isServerEnabled());
        PurchaseEntrance.launchIapFlow(context, new BlockTestCallback() {
            @Override
            public boolean onBlockCheck(int pageType, int adsType) {
                return false;
            }

            @Override
            public boolean onBlockName(String sku) {
                return false;
            }

            @Override
            public void onBlockError(int blockCode) {
                events.add("block " + blockCode);
            }

            @Override
            public void onSuccess() {
                events.add("success");
            }
        });
        idle();
        assertEquals(Collections.singletonList("block 2"), events);
    }

    @Test
    public void noPricesWithoutProductsAndABuyIsNotCompleted() {
        Context context = RuntimeEnvironment.getApplication();
        List<List<ProductDetail>> results = new ArrayList<>();
        PurchaseEntrance.launchFlow(context, Collections.singletonList("vip_3_months"), results::add);
        idle();
        assertEquals(1, results.size());
        assertEquals(null, results.get(0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseEntrance.launchBillingFlow(activity, "vip_3_months", recorder());
        idle();
        assertEquals(Collections.singletonList("error " + BillingClient.BillingResponseCode.ITEM_UNAVAILABLE), events);
    }

    @Test
    public void aBuyOfAKnownProductEndsCancelledByTheStore() throws Exception {
        BillingClient.skuDetails.add(new SkuDetails("{\"productId\":\"vip_1_month\",\"type\":\"subs\",\"price\":\"US$ 4.99\","
                + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\"}"));
        Context context = RuntimeEnvironment.getApplication();
        List<List<ProductDetail>> results = new ArrayList<>();
        PurchaseEntrance.launchFlow(context, Collections.singletonList("vip_1_month"), results::add);
        idle();
        assertEquals("US$ 4.99", results.get(0).get(0).getPrice());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseEntrance.launchBillingFlow(activity, "vip_1_month", recorder());
        idle();
        assertEquals(Collections.singletonList("cancel"), events);
    }
}
