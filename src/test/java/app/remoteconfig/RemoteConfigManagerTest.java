/*
 * Checks RemoteConfigManager with values supplied as system properties named "remoteconfig." plus
 * the key: a fetch copies them to the online values and SettingsStore, reads fall back to bundled
 * files only through the offline methods, and refetchConfig replaces the bundled purchase plans.
 * Properties and the stored plans are cleared after each test.
 */
package app.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import purchase.config.PurchaseConfig;
import purchase.config.PurchaseConfigManager;
import settings.SettingsStore;
import util.KvStore;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    @After
    public void clearSuppliedValues() {
        // System properties and the KvStore are process-wide, so a value left here would show up
        // in later tests.
        System.clearProperty("remoteconfig.exp_name");
        System.clearProperty("remoteconfig.iap_items_and_offers_all");
        KvStore.getInstance(RuntimeEnvironment.getApplication()).remove("iap_items_and_offers_all");
    }

    @Test
    public void aValueTheStartSuppliesReachesItsReadersAfterTheFetch() {
        Context context = RuntimeEnvironment.getApplication();
        System.setProperty("remoteconfig.exp_name", "exp_vip_offer_b");

        RemoteConfigManager manager = RemoteConfigManager.getInstance();
        manager.updateOnlineConfig(context, 0, true);
        // Idling the main looper lets the fetch finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.isActionFinished());
        assertTrue(manager.isFetchSuccess());
        assertTrue(manager.getFetchTimeMillis() > 0);
        assertEquals("exp_vip_offer_b", manager.getOnlineString("exp_name"));
        assertEquals("exp_vip_offer_b", SettingsStore.getString(context, "exp_name"));
    }

    @Test
    public void readsFallBackToTheBundledFilesOnlyWhenAsked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RemoteConfigManager manager = RemoteConfigManager.getInstance();
        // No fetch runs in this test, so the context is set directly for the reads below.
        manager.setContext(context);

        // Without a fetch there is no online value, so the plain read gives null.
        assertNull(manager.getOnlineJson("vpn_timer_config"));
        // The offline variant reads the bundled file instead, which sets the interval to 240.
        JSONObject timer = manager.getOnlineJsonWithOffline("vpn_timer_config");
        assertEquals(240, timer.getInt("ad_load_timer_interval"));
        // Read with true, vip_entrance also comes from the bundled file; its rate_us is false.
        JSONObject entrance = new JSONObject(manager.getOnlineConfig(context, "vip_entrance", true));
        assertEquals(false, entrance.getBoolean("rate_us"));
        JSONObject plans = new JSONObject(PurchaseConfig.getDefaultConfig(context));
        assertEquals("vip_1_month", plans.getJSONArray("items").getJSONObject(0).getString("product_id"));
    }

    @Test
    public void theServerLoadersRefetchReplacesTheBundledPlans() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.setProperty("remoteconfig.iap_items_and_offers_all", "{\"items\":[{\"product_id\":\"vip_6_months\",\"name\":\"6 Months\"}]}");

        RemoteConfigManager.getInstance().refetchConfig(context);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject plans = new JSONObject(PurchaseConfigManager.getInstance().getConfig(context));
        // After the refetch the first plan is the supplied vip_6_months, not the bundled
        // vip_1_month.
        assertEquals("vip_6_months", plans.getJSONArray("items").getJSONObject(0).getString("product_id"));
    }
}
