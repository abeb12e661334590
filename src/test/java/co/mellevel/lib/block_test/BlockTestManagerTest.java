/*
 * Checks that BlockTestManager reads the config stored in KvStore under "block_test_config",
 * decides whether now falls inside its start and end window, and blocks types by the group's list.
 * Each test writes a config, calls init, then reads isInTestPeriod, isTypeBlocked and what init
 * saved in KvStore. The first test also follows the store side: with type 7 blocked, both the VIP
 * offer's status text and its buy dialog show the bad-response message.
 */
package co.mellevel.lib.block_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.purchase.PurchaseManager;
import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.VipBusinessActivity;
import util.KvStore;

@RunWith(RobolectricTestRunner.class)
public class BlockTestManagerTest {

    /**
     * Builds a config's JSON with a name, a window in epoch seconds and the block_types array;
     * groups is pasted in as raw text, so it must already be valid JSON objects separated by
     * commas.
     */
    private static String config(String name, long startS, long endS, String groups) {
        return "{\"name\":\"" + name + "\",\"start_timestamp_s\":" + startS + ",\"end_timestamp_s\":" + endS
                + ",\"block_types\":[" + groups + "]}";
    }

    @After
    public void leaveNothingBlocked() {
        // The groups are process state: end with one that blocks nothing, for the other tests.
        Context context = RuntimeEnvironment.getApplication();
        // Seconds, to match the _s fields; a window from now-60 to now+3600 always holds the
        // present.
        long now = System.currentTimeMillis() / 1000;
        KvStore.getInstance(context).putString("block_test_config",
                config("reset", now - 60, now + 3600, "{\"test_type_name\":\"_none\",\"percent\":100,\"allow\":false,\"types\":[]}"));
        // init reloads the groups from the store; writing the key alone would leave the previous
        // test's group in effect.
        BlockTestManager.init(context);
    }

    @Test
    public void theRollIsKeptAndTheGroupBlocksItsTypes() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        String json = config("crash_test", now - 60, now + 3600,
                "{\"test_type_name\":\"_no_crash\",\"percent\":100,\"allow\":false,\"types\":[3,4,7]}");
        KvStore.getInstance(context).putString("block_test_config", json);

        // init returns true when the window holds the current time, and false for a past window,
        // as the third test shows.
        assertTrue(BlockTestManager.init(context));
        assertTrue(BlockTestManager.isInTestPeriod(context));
        assertTrue(BlockTestManager.isTypeBlocked(3));
        assertTrue(BlockTestManager.isTypeBlocked(4));
        assertFalse(BlockTestManager.isTypeBlocked(2));
        // The test name joins the config name "crash_test" with the group's test_type_name
        // "_no_crash".
        assertEquals("crash_test_no_crash", BlockTestManager.getTestName());

        // init keeps its roll under "random_number" and the config text under "config"; a second
        // init with the same JSON must read the roll back, not draw a new one.
        int roll = KvStore.getInstance(context).getInt("random_number");
        assertEquals(json, KvStore.getInstance(context).getString("config"));
        BlockTestManager.init(context);
        assertEquals("the same config keeps the same roll", roll, KvStore.getInstance(context).getInt("random_number"));

        // Type 7 is the store: billing is off and the VIP offer says so.
        PurchaseManager.getInstance().init(context);
        // Running the main looper lets PurchaseManager's posted setup work finish before the offer
        // screen reads the billing state.
        shadowOf(Looper.getMainLooper()).idle();
        VipBusinessActivity offer = Robolectric.buildActivity(VipBusinessActivity.class).setup().get();
        String unavailable = context.getString(R.string.purchase_error_bad_response);
        assertEquals(unavailable, ((TextView) offer.findViewById(R.id.vip_status_text)).getText().toString());
        // The buy button shows a dialog with the same message rather than starting a purchase.
        offer.findViewById(R.id.vip_buy_button).performClick();
        assertEquals(unavailable, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
    }

    @Test
    public void anAllowGroupBlocksEveryTypeItDoesNotList() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        // With allow true the list is what passes: types 0, 2, 6 and 7 get through and any other
        // type is blocked, so 2 is allowed while 1 and 3 are blocked.
        KvStore.getInstance(context).putString("block_test_config", config("allow_test", now - 60, now + 3600,
                "{\"test_type_name\":\"_only_config\",\"percent\":100,\"allow\":true,\"types\":[0,2,6,7]}"));

        assertTrue(BlockTestManager.init(context));
        assertFalse(BlockTestManager.isTypeBlocked(2));
        assertTrue(BlockTestManager.isTypeBlocked(1));
        assertTrue(BlockTestManager.isTypeBlocked(3));
    }

    @Test
    public void outsideTheWindowTheStoredRollIsDropped() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        // The window ended an hour ago, so init must reject it.
        KvStore.getInstance(context).putString("block_test_config", config("old_test", now - 7200, now - 3600,
                "{\"test_type_name\":\"_x\",\"percent\":100,\"allow\":false,\"types\":[3]}"));
        // A leftover saved config, to show that a closed window removes it.
        KvStore.getInstance(context).putString("config", "stale");

        assertFalse(BlockTestManager.init(context));
        assertFalse(BlockTestManager.isInTestPeriod(context));
        // getString gives null once init has removed the key.
        assertEquals(null, KvStore.getInstance(context).getString("config"));
    }
}
