/*
 * Drives the app's start flow: each test launches MainActivity, advances the main looper's
 * simulated clock by a chosen number of milliseconds, then checks which screen's views are
 * present. The only state shared between tests is in the static preference and config stores and
 * UserState.currentUser, and freshInstall empties all of them before every test. The helpers
 * agreed and notifications set the two preconditions that decide what follows launch in these
 * tests: stored consent skips the policy page, and notifications turned off bring up the
 * notification prompt after consent. Delays such as the splash countdown are checked by idling
 * just short of them and then past them.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.ExitDialog;
import app.dialog.MenuDialog;
import app.proxy.ConfigLock;
import app.proxy.UserState;
import app.support.AppPrefStore;
import free.vpn.unblock.proxy.freenetvpn.R;
import vip.AuthInfo;
import vip.VipInfo;

/** The start: the privacy page, the notification prompt, the splash and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The app's stores are static and outlive each test's Application: empty them. */
    @Before
    public void freshInstall() {
        Context context = RuntimeEnvironment.getApplication();
        ConfigLock.getStore(context).clear();
        // The null check lets the reset run even when this store has not been set.
        if (AppPrefStore.store != null) {
            AppPrefStore.store.clear();
        }
        // With no current user every launch starts as a user without VIP, which the free half of
        // the VIP icon test relies on.
        UserState.currentUser = null;
        // Notifications start enabled, so only a test that turns them off sees the prompt after
        // agreeing.
        notifications(true);
    }

    private static void idle(long ms) {
        // idleFor moves the simulated clock forward and runs every main-looper task that falls due
        // within it, so the app's posted delays fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MainActivity launch() {
        // setup takes the activity through create, start and resume; the 100 ms idle that follows
        // runs whatever the activity posted while starting.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        return activity;
    }

    private static void agreed() {
        // This is the same flag that agreeing writes in the second test, so tests that call this
        // begin past the policy page.
        AppPrefStore.putBoolean(RuntimeEnvironment.getApplication(), "key_policy_agreed", true);
    }

    private static void notifications(boolean enabled) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(enabled);
    }

    @Test
    public void firstLaunchShowsThePolicyAndDisagreeLeavesTheApp() {
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.tv_policy));
        activity.findViewById(R.id.btn_disagree).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitDialog && dialog.isShowing());
        // The left button of the exit dialog confirms leaving, which finishes the activity.
        dialog.findViewById(R.id.button_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreeStoresConsentAndThePromptIgnoresBackThenLaterGoesHome() {
        // Turned off before launch, so agreeing leads to the notification prompt instead of
        // straight home.
        notifications(false);
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_agree).performClick();
        idle(200);
        assertTrue(AppPrefStore.getFlag(activity, "key_policy_agreed"));
        assertNotNull(activity.findViewById(R.id.btn_allow));
        activity.onBackPressed();
        idle(100);
        assertFalse(activity.isFinishing());
        // The allow button still being present shows that back left the prompt in place.
        assertNotNull(activity.findViewById(R.id.btn_allow));
        activity.findViewById(R.id.iv_no).performClick();
        idle(200);
        assertNotNull(activity.findViewById(R.id.iv_menu_open));
    }

    @Test
    public void theSplashWaitsItsCountdownAndATapSkipsIt() {
        agreed();
        AppPrefStore.putInt(RuntimeEnvironment.getApplication(), "splashad_show_fail", 10);
        MainActivity activity = launch();
        // Home is absent at 2800 ms and present by 3200 ms, so the countdown ends between the two.
        idle(2800);
        assertNull(activity.findViewById(R.id.iv_menu_open));
        idle(400);
        assertNotNull(activity.findViewById(R.id.iv_menu_open));

        // The second launch keeps the stored consent; tapping the countdown view brings home
        // within 100 ms instead of after the full wait.
        MainActivity again = launch();
        again.findViewById(R.id.count_down_view).performClick();
        idle(100);
        assertNotNull(again.findViewById(R.id.iv_menu_open));
    }

    @Test
    public void homeShowsTheVipIconOnlyForAVipUserAndTheMenuOpens() {
        agreed();
        MainActivity free = launch();
        idle(3500);
        ImageView icon = free.findViewById(R.id.iv_menu_vip);
        // getCreatedFromResId gives the resource id the drawable was loaded from, so the icon is
        // compared by id rather than by pixels.
        assertEquals(R.drawable.ic_protect, shadowOf(icon.getDrawable()).getCreatedFromResId());
        free.findViewById(R.id.iv_menu_open).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MenuDialog);

        AuthInfo user = new AuthInfo();
        VipInfo vip = new VipInfo();
        // Expiry 86,400,000 ms (one day) after now makes the VIP info current at launch.
        vip.setExpireAt(System.currentTimeMillis() + 86400000L);
        user.setVipInfo(vip);
        UserState.currentUser = user;
        MainActivity paid = launch();
        idle(500); // a VIP user skips the splash
        icon = paid.findViewById(R.id.iv_menu_vip);
        assertEquals(R.drawable.ic_vip, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backOnHomeShowsABannedUserTheServersMessage() {
        agreed();
        // putInt returns the store, so both values are written in one chain; the test only checks
        // that the stored message text reaches the dialog.
        ConfigLock.getStore(RuntimeEnvironment.getApplication()).putInt("free_banned", 2)
                .putString("banned_message", "You are blocked by the server");
        MainActivity activity = launch();
        idle(3500);
        activity.onBackPressed();
        idle(100);
        assertFalse(activity.isFinishing());
        // Back on home does not finish the activity; the latest dialog must be an AlertDialog
        // whose message is the stored text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You are blocked by the server", shadowOf(dialog).getMessage().toString());
    }
}
