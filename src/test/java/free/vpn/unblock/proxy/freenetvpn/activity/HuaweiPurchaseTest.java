/*
 * With the manufacturer set to HUAWEI before PurchaseManager.init, purchases go through Huawei
 * IAP, and the test follows a user who owns nothing. A restore from MyAccountActivity closes its
 * loading dialog and reports the bad-response message, the offer screen says prices are
 * unavailable, and a buy opens the store's PurchaseScreen for a result. When that result is handed
 * back, the offer reports the purchase as not completed.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.huawei.hms.iap.PurchaseScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import app.purchase.PurchaseManager;
import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.oauth.MyAccountActivity;

/** A Huawei phone buys through Huawei IAP; a class of its own, as the app picks its store once. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiPurchaseTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void restoreWithNothingOwnedEndsItsLoaderAndABuyIsNotCompleted() {
        // Must come before init, which picks the store from it.
        ShadowBuild.setManufacturer("HUAWEI");
        Application app = RuntimeEnvironment.getApplication();
        PurchaseManager.getInstance().init(app);
        // Running the main looper lets the store's posted callbacks finish before any screen reads
        // the state.
        idle();

        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        account.findViewById(R.id.restore_vip_layout).performClick();
        // The dialog showing just after the click is the loader; after idling it is closed and a
        // newer dialog holds the message.
        Dialog loading = ShadowDialog.getLatestDialog();
        idle();
        assertFalse(loading.isShowing());
        assertEquals(app.getString(R.string.purchase_error_bad_response),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_message));

        VipBusinessActivity offer = Robolectric.buildActivity(VipBusinessActivity.class).setup().get();
        idle();
        View screen = offer.getWindow().getDecorView();
        assertEquals(app.getString(R.string.vip_prices_unavailable), text(screen, R.id.vip_status_text));
        offer.findViewById(R.id.vip_buy_button).performClick();
        idle();
        // The store's purchase screen opens for its result and ends; the offer gets that result.
        ShadowActivity.IntentForResult store = shadowOf(offer).getNextStartedActivityForResult();
        // The store screen is built from the exact intent the offer sent, and its result code and
        // data are handed back through receiveResult, as Android would on return.
        Activity purchase = Robolectric.buildActivity(PurchaseScreen.class, store.intent).setup().get();
        shadowOf(offer).receiveResult(store.intent, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
        idle();
        assertEquals(app.getString(R.string.vip_purchase_not_completed), text(screen, R.id.vip_status_text));
    }
}
