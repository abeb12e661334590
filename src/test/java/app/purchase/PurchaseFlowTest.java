/*
 * Drives the restore and buy paths against the backend server started once for the class, with
 * BillingClient's static skuDetails and ownedPurchases lists setting what the billing library
 * reports. Each test first runs the start that follows the privacy Agree, then clicks Restore on
 * My Account or calls PurchaseEntrance directly, and runs the main looper while background calls
 * reach the backend. Outcomes are read from the latest dialog, the latest toast, UserState and the
 * callback events recorded in order.
 */
package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.proxy.UserState;
import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.oauth.MyAccountActivity;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import purchase.entrance.PurchaseEntrance;
import server.Backend;
import ui.server.ConfirmDialog;
import vip.AuthInfo;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

    private static Backend backend;
    /**
     * Filled in call order by the recorder callback, one entry per callback, so a test can compare
     * the whole sequence at once.
     */
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void backend() throws Exception {
        backend = Backend.start();
        backend.applySettings();
    }

    /** The start as after the privacy page's Agree: block test, remote config, billing, first load. */
    @Before
    public void start() {
        ((AppContext) RuntimeEnvironment.getApplication()).initAfterPolicyAgreed();
        idle();
    }

    @After
    public void clearStore() {
        // These lists are static and outlive each test, so they are emptied here; otherwise an
        // owned purchase from one test would be restored in the next.
        BillingClient.skuDetails.clear();
        BillingClient.ownedPurchases.clear();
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

    /** Clicks Restore on My Account and waits until the loading dialog it shows is gone. */
    private static void restore() throws InterruptedException {
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        idle();
        account.findViewById(R.id.restore_vip_layout).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Checks the dialog is up before waiting, so a restore that never started cannot pass by
        // the wait ending at once.
        assertTrue(loading.isShowing());
        idleUntil(() -> !loading.isShowing());
    }

    /** Runs the main looper (its clock with it) until the background calls have answered. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass moves the looper's clock 100 ms and sleeps 10 ms of real time so worker
        // threads can answer; the 10 s limit is wall-clock time.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checked once more after the loop, so running out of time fails the test instead of going
        // on with a half-done flow.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String errorShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The error must be shown in a ConfirmDialog; any other latest dialog fails here before
        // the message is read.
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    private static void owned(String token) throws Exception {
        // The purchase JSON always names vip_1_month; only the token varies, and the tests tell
        // paid from unpaid orders by adding the token to backend.paidOrders or not.
        BillingClient.ownedPurchases.add(new Purchase("{\"productId\":\"vip_1_month\",\"orderId\":\"GPA.1\","
                + "\"purchaseToken\":\"" + token + "\",\"purchaseTime\":1,\"autoRenewing\":true}", "signature"));
    }

    @Test
    public void restoreWithNothingOwnedShowsTheCodesError() throws Exception {
        restore();
        // With no owned purchase the message is the no-network tip string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tip_no_network), errorShown());
    }

    @Test
    public void anOwnedOrderTheServerRefusesEndsInTheError() throws Exception {
        owned("unpaid-token");
        restore();
        // The refused order ends in the retry-later string followed by ", code=6".
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_try_later) + ", code=6", errorShown());
    }

    @Test
    public void anOwnedOrderTheServerFindsPaidMakesTheUserVipAndTheNextRefreshKeepsIt() throws Exception {
        owned("paid-token");
        backend.paidOrders.add("paid-token");
        restore();
        assertTrue(UserState.isVip());
        assertEquals("vip_1_month", UserState.currentUser.getVipInfo().getProductId());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_vip_restore_success), ShadowToast.getTextOfLatestToast());

        // My account opened again 8 s on (wall clock) refreshes the profile from the backend: still VIP.
        AuthInfo verified = UserState.currentUser;
        Thread.sleep(8_100);
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        // The refresh is seen as UserState.currentUser becoming a different object from the one
        // saved above.
        idleUntil(() -> UserState.currentUser != verified);
        assertTrue(UserState.isVip());
        // A VIP user no longer gets the Restore row.
        assertEquals(View.GONE, account.findViewById(R.id.restore_vip_layout).getVisibility());
    }

    @Test
    public void noPricesWithoutProductsAndABuyIsNotCompleted() {
        Context context = RuntimeEnvironment.getApplication();
        List<List<ProductDetail>> results = new ArrayList<>();
        PurchaseEntrance.launchFlow(context, Collections.singletonList("vip_3_months"), results::add);
        idle();
        assertEquals(1, results.size());
        // With no product details the callback runs exactly once, with null.
        assertEquals(null, results.get(0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseEntrance.launchBillingFlow(activity, "vip_3_months", recorder());
        idle();
        // The only event is an ITEM_UNAVAILABLE error; no purchase, complete or close is recorded.
        assertEquals(Collections.singletonList("error " + BillingClient.BillingResponseCode.ITEM_UNAVAILABLE), events);
    }
}
