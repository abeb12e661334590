/*
 * Exercises the house native ad on the splash, return and exit screens, the exit ad's daily cap,
 * the home banner slot, and FullAdActivity with and without a ready interstitial, all against the
 * config AdTestBase installs. Each test opens activities through the base class so they are closed
 * afterwards. Time moves forward through idle, which advances the main looper's clock instead of
 * waiting. Ads are looked up by id in AdConfigManager.adsById and inspected directly, and screens
 * are read through their view ids.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ads.core.BaseAd;
import app.support.AppPrefStore;
import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.FullAdActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;

/** The house ad on the splash, return and exit screens, its daily cap, and the home banner slot. */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest extends AdTestBase {

    /**
     * The cast means an id that is absent or not a text view fails with an exception instead of an
     * assertion message.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theSplashShowsTheReadyHouseAdWithItsTitleTextAndImageThenHome() throws Exception {
        MainActivity activity = start(MainActivity.class, null);
        BaseAd ad = AdConfigManager.adsById.get("house-native");
        // The house ad's image comes over loopback from the base class's server, so readiness is
        // polled in wall time first.
        waitUntil(ad::isLoaded);
        // Advances the looper 3 s so the splash lays out the loaded ad before its text is read.
        idle(3000);
        assertEquals("Fast Cleaner", text(activity, R.id.ad_title_text));
        assertEquals("Frees space in one tap", text(activity, R.id.ad_description_text));
        ImageView cover = activity.findViewById(R.id.ad_cover_image);
        // 320 is the width of the PNG the base class serves, so this confirms the downloaded and
        // decoded image is what sits in the cover view.
        waitUntil(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 320);
        // iv_menu_open belongs to the home screen, so its absence means the splash is still up;
        // after 4 more seconds of looper time, 7 in all, the countdown has moved on to home.
        assertNull(activity.findViewById(R.id.iv_menu_open));
        idle(4000);
        assertNotNull(activity.findViewById(R.id.iv_menu_open));
    }

    @Test
    public void aReturnAfterTheIntervalShowsTheReturnAdScreenThenHome() throws Exception {
        MainActivity activity = home();
        ActivityController<? extends Activity> main = controllers.get(0);
        // A real 1.1 s passes between stop and restart, set against the configured return interval
        // of 1, so the resume should count as a return and open the return ad screen.
        main.pause().stop();
        Thread.sleep(1100);
        main.restart().resume();
        idle(600);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FullNativeAdActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("return_app", started.getStringExtra("placement"));
        FullNativeAdActivity ad = start(FullNativeAdActivity.class, started);
        assertEquals("Fast Cleaner", text(ad, R.id.full_native_ad_title));
        ad.findViewById(R.id.full_native_ad_close).performClick();
        assertTrue(ad.isFinishing());
        // Feeding RESULT_OK back to home, as the closed ad screen would, lets home go on to its
        // main view.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        idle(100);
        assertNotNull(activity.findViewById(R.id.iv_menu_open));
    }

    /** The exit ad shows up to its daily cap (1 in the config); a later exit closes without it. */
    @Test
    public void exitFromHomeShowsTheExitAdScreenUpToItsDailyCapThenTheAppCloses() throws Exception {
        MainActivity activity = home();
        // Pressing back on home starts the exit ad screen for a result and finishes home in the
        // same step.
        activity.onBackPressed();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FullNativeAdActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("app_exit", started.intent.getStringExtra("placement"));
        // The low 16 bits hold the request code; 3 is the exit screen's code.
        assertEquals(3, started.requestCode & 0xffff);
        assertTrue(activity.isFinishing());
        FullNativeAdActivity ad = start(FullNativeAdActivity.class, started.intent);
        assertEquals("Fast Cleaner", text(ad, R.id.full_native_ad_title));
        ad.findViewById(R.id.full_native_ad_close).performClick();
        assertTrue(ad.isFinishing());

        // A second home in the same test shares today's show count, now at the cap of 1 from
        // ad_limit_config, so pressing back finishes without starting an ad screen.
        MainActivity again = home();
        again.onBackPressed();
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertTrue(again.isFinishing());
    }

    @Test
    public void theHomeBannerSlotAsksForItsBannerAndShowsNoneFromTheSdkStandIns() throws Exception {
        MainActivity activity = home();
        BaseAd banner = AdConfigManager.adsById.get("pangle-banner");
        // A BannerAdAgent as the extra listener shows the slot attached itself to the banner for
        // its timing.
        assertTrue("the slot listens for its timing's banner", banner.extraListener instanceof BannerAdAgent);
        // The banner never fills, so it is neither loaded nor still loading and ll_ad_view stays
        // empty.
        assertFalse(banner.isLoaded() || banner.isLoading());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ll_ad_view)).getChildCount());
    }

    @Test
    public void theFullAdScreenWithNoAdReadyEndsAtOnceAndShowsNoAdThatLoadsLater() throws Exception {
        // Started directly with scene "connected", whose only ad in the config is unity-full,
        // which has not loaded.
        FullAdActivity screen = start(FullAdActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FullAdActivity.class).putExtra("scene", "connected"));
        BaseAd unity = AdConfigManager.adsById.get("unity-full");
        assertSame(screen, unity.getActivity());
        assertTrue(screen.isFinishing());
        // Ending without an ad still sends the AdActivity.Exit broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.quickdy.vpn.app.AdActivity.Exit".equals(sent.getAction())));
        // An ad that loads after the screen has ended must not be shown, so the show count for
        // "connected" stays 0.
        unity.extraListener.onAdLoaded(unity);
        assertEquals(0, AppPrefStore.getTodayShowCount(screen, "connected"));
    }

    @Test
    public void theFullAdScreenShowsTheReadyAdAndEndsOnTheResumeAfterIt() throws Exception {
        BaseAd unity = AdConfigManager.adsById.get("unity-full");
        // Reflection sets the private hasPendingLoad flag on the ad; the assertions below rely on
        // it to make FullAdActivity show the ad without any network fill.
        Field pending = BaseAd.class.getDeclaredField("hasPendingLoad");
        pending.setAccessible(true);
        pending.set(unity, true);
        FullAdActivity screen = start(FullAdActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FullAdActivity.class).putExtra("scene", "connected"));
        // Showing the ad records one show for today under "connected".
        assertEquals(1, AppPrefStore.getTodayShowCount(screen, "connected"));
        assertFalse(screen.isFinishing());
        // A pause then resume, as when the ad's own window covers the screen and goes away, ends
        // the screen.
        controllers.get(0).pause().resume();
        assertTrue(screen.isFinishing());
    }
}
