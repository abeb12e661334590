/*
 * Tests the VIP purchase screen, whose plan list is built from the products in BillingClient's
 * static skuDetails list, so each plan test adds its products before opening the screen and
 * clearStore empties the list afterwards. PurchaseManager is initialised and the main looper
 * drained before every test so its setup has run before any screen opens. Also checks that home
 * sends a new user's first connect and the menu's VIP entry to this screen, with the expected
 * request code and "from" extra.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.purchase.PurchaseManager;
import app.support.AppPrefStore;
import free.vpn.unblock.proxy.freenetvpn.R;

@RunWith(RobolectricTestRunner.class)
public class VipBusinessActivityTest {

    @Before
    public void initBilling() {
        PurchaseManager.getInstance().init(RuntimeEnvironment.getApplication());
        idle();
    }

    @After
    public void clearStore() {
        // The list is static, so products left by one test would otherwise appear as plans in the
        // next.
        BillingClient.skuDetails.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static VipBusinessActivity open() {
        // "menu_page" is the same "from" value the menu's VIP entry sends, as the second test
        // checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VipBusinessActivity.class).putExtra("from", "menu_page");
        VipBusinessActivity activity = Robolectric.buildActivity(VipBusinessActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePlansWithTheStorePricesAndABuyIsNotCompleted() throws Exception {
        // Each product is described by its id, the store's price text, the price in micros and the
        // subscription period.
        BillingClient.skuDetails.add(new SkuDetails("{\"productId\":\"vip_1_month\",\"type\":\"subs\",\"price\":\"US$ 4.99\","
                + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\"}"));
        BillingClient.skuDetails.add(new SkuDetails("{\"productId\":\"vip_12_months\",\"type\":\"subs\",\"price\":\"US$ 35.99\","
                + "\"price_amount_micros\":35990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1Y\"}"));
        VipBusinessActivity activity = open();

        LinearLayout plans = activity.findViewById(R.id.vip_plan_list);
        assertEquals(2, plans.getChildCount());
        assertEquals("1 Month", text(plans.getChildAt(0), R.id.vip_plan_name));
        assertEquals("US$ 4.99", text(plans.getChildAt(0), R.id.vip_plan_price));
        assertEquals("12 Months", text(plans.getChildAt(1), R.id.vip_plan_name));
        // 35,990,000 micros over 12 months is about 2,999,167 micros, roughly 3.00 dollars a
        // month, shown here as US$3.00/month.
        assertEquals("US$3.00/month", text(plans.getChildAt(1), R.id.vip_plan_monthly));
        // The first plan is selected when the screen opens.
        assertTrue(plans.getChildAt(0).isSelected());

        // The buy click yields no completed purchase, and the screen shows the same not-completed
        // text both in its status view and as a toast.
        activity.findViewById(R.id.vip_buy_button).performClick();
        idle();
        String notCompleted = activity.getString(R.string.vip_purchase_not_completed);
        assertEquals(notCompleted, text(activity.getWindow().getDecorView(), R.id.vip_status_text));
        assertEquals(notCompleted, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewUsersFirstConnectAndTheMenuOpenTheOffer() {
        // Stored consent sends launch through the splash; 3500 ms of idling passes its countdown
        // so home is showing.
        AppPrefStore.putBoolean(RuntimeEnvironment.getApplication(), "key_policy_agreed", true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));

        // No earlier connects are stored, so the first connect opens the offer for a result with
        // request code 1001 instead of connecting.
        home.findViewById(R.id.btnConnect).performClick();
        ShadowActivity.IntentForResult offer = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(VipBusinessActivity.class.getName(), offer.intent.getComponent().getClassName());
        assertEquals(1001, offer.requestCode);

        home.findViewById(R.id.iv_menu_open).performClick();
        // The latest dialog is the menu opened by the click above; its VIP entry starts the screen
        // without a request code.
        ShadowDialog.getLatestDialog().findViewById(R.id.vip_entry).performClick();
        Intent fromMenu = shadowOf(home).getNextStartedActivity();
        assertEquals(VipBusinessActivity.class.getName(), fromMenu.getComponent().getClassName());
        assertEquals("menu_page", fromMenu.getStringExtra("from"));
    }

    @Test
    public void theCloseButtonEndsTheScreen() {
        VipBusinessActivity activity = open();
        activity.findViewById(R.id.vip_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
