/*
 * Exercises the rate prompt shown from Settings: when RatePrompt.showIfDue lets it appear, what
 * five stars and a low rating start, and how the rating library's timer and hint activities
 * behave. The connection count and the stored star count are set through AppPrefStore and PrefUtil
 * before each step, and started activities are read back from the host's shadow.
 */
package app.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.support.AppPrefStore;
import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.util.PrefUtil;
import co.mellevel.lib.rate.util.RateUtils;
import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.FeedbackActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    private SettingsActivity host() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Idling lets the fragment transaction run, after which the dialog must be found by its tag
     * and be showing.
     */
    private RateDialogFragment show(SettingsActivity host) {
        assertTrue(RatePrompt.showIfDue(host, "test"));
        shadowOf(Looper.getMainLooper()).idle();
        RateDialogFragment dialog = (RateDialogFragment) host.getSupportFragmentManager().findFragmentByTag("rate_dialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void notShownBeforeTheConfiguredNumberOfConnections() {
        Context app = RuntimeEnvironment.getApplication();
        // Three connections is below the threshold; the next test shows the prompt at four.
        AppPrefStore.setConnectedCount(app, 3);
        assertFalse(RatePrompt.showIfDue(host(), "test"));
    }

    @Test
    public void fiveStarsGoToTheStoreWithTheTimerActivity() {
        Context app = RuntimeEnvironment.getApplication();
        AppPrefStore.setConnectedCount(app, 4);
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(play);

        SettingsActivity host = host();
        RateDialogFragment dialog = show(host);
        // starViews is zero-based, so index 4 is the fifth star.
        dialog.starViews[4].performClick();
        // 3000 ms of looper time runs the delayed steps after the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        assertEquals(5, PrefUtil.getInt(app, "click_star_num"));
        // Checks that the library finds the five-star template drawable by its resource name.
        assertEquals(R.drawable.ic_star5_tmpl2, RateUtils.getDrawableId("ic_star5_tmpl2", app));
        // the latest start comes first: the hint over the store listing over the timer activity
        Intent hint = shadowOf(host).getNextStartedActivity();
        assertEquals(co.mellevel.lib.rate.activity.ACRateHintActivity.class.getName(), hint.getComponent().getClassName());
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        Intent timer = shadowOf(host).getNextStartedActivity();
        assertEquals(ACDataActivity.class.getName(), timer.getComponent().getClassName());
        // The timer activity is told to allow 20 seconds; aQuickReturnFromTheStoreCountsAsNotRated
        // uses the same limit.
        assertEquals(20, timer.getIntExtra("back_seconds_limit", 0));
        assertFalse("a rated user is not asked again", RatePrompt.showIfDue(host, "test"));
    }

    @Test
    public void aLowRatingLeadsToTheFeedbackScreen() {
        Context app = RuntimeEnvironment.getApplication();
        AppPrefStore.setConnectedCount(app, 10);
        SettingsActivity host = host();
        RateDialogFragment dialog = show(host);
        // Index 1 is the second star, a low rating.
        dialog.starViews[1].performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        Intent feedback = shadowOf(host).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("rate", feedback.getStringExtra("fb_title"));
        // The dialog fragment is removed once feedback starts.
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("rate_dialog") == null);
    }

    @Test
    public void aQuickReturnFromTheStoreCountsAsNotRated() {
        Context app = RuntimeEnvironment.getApplication();
        // Stored as if five stars had been clicked, so the reset to 0 below is visible.
        PrefUtil.applyInt(app, "click_star_num", 5);
        Intent intent = new Intent(app, ACDataActivity.class).putExtra("back_seconds_limit", 20);
        ActivityController<ACDataActivity> timer = Robolectric.buildActivity(ACDataActivity.class, intent).setup();
        // the store covers it, then the user comes back at once
        timer.pause().stop();
        // Returning right after the stop is well inside the 20-second limit.
        timer.restart();
        assertEquals(0, PrefUtil.getInt(app, "click_star_num"));
        assertTrue(timer.get().isFinishing());
    }

    @Test
    public void theHintNamesTheAppAndCloses() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<co.mellevel.lib.rate.activity.ACRateHintActivity> hint =
                Robolectric.buildActivity(co.mellevel.lib.rate.activity.ACRateHintActivity.class).setup();
        // The toast text is the library's hint string formatted with the app name the activity
        // reports.
        assertEquals(context.getString(app.rate.R.string.rate_star_hint, hint.get().getAppName()),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        hint.pause().stop();
        // Leaving the hint (pause then stop) finishes it.
        assertTrue(hint.get().isFinishing());
    }
}
