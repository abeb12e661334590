/*
 * Checks where the menu dialog's entries and the settings, policy and about screens lead by
 * clicking their views and reading the intents recorded for each start, instead of running the
 * target screens. The first test sets the remote config through a system property and refetches it
 * before building a menu, then swaps UserState.currentUser to a VIP user and builds a second menu
 * to see which entries change. The settings test checks that the connect-on-start switch writes
 * through to AppPrefStore and that a protocol choice is saved in VpnAgent and shown checked when
 * the protocol screen is opened again. Started intents are read in order, one per click.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dialog.MenuDialog;
import app.proxy.UserState;
import app.remoteconfig.RemoteConfigManager;
import app.support.AppPrefStore;
import app.util.DeviceUtils;
import co.mellevel.lib.VpnAgent;
import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.oauth.MyAccountActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.oauth.SignInActivity;
import vip.AuthInfo;
import vip.VipInfo;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Every entry must close the dialog; getNextStartedActivity returns the oldest recorded intent
     * and removes it, so each click is matched with its own intent.
     */
    private static Intent click(MenuDialog menu, int id) {
        menu.findViewById(id).performClick();
        assertFalse(menu.isShowing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * show comes before each click because click asserts that the dialog has closed, so a
     * dismissed menu has to be reopened for the next entry.
     */
    private static String target(MenuDialog menu, int id) {
        menu.show();
        return click(menu, id).getComponent().getClassName();
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // The country is taken from DeviceUtils so that the config's country matches this device;
        // with rate_us true the rate entry is expected to be visible.
        System.setProperty("remoteconfig.vip_entrance", "{\"rate_us\":true,\"country\":\"" + DeviceUtils.getCountry(app) + "\"}");
        RemoteConfigManager.getInstance().refetchConfig(app);
        // Idling runs whatever the refetch posted to the main looper before the menu reads the
        // config.
        shadowOf(Looper.getMainLooper()).idle();
        // A plain Activity is enough to host the dialog; no app screen is needed.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MenuDialog menu = new MenuDialog(home);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.rate_us).getVisibility());

        assertEquals(FeedbackActivity.class.getName(), target(menu, R.id.feedback));
        assertEquals(SettingsActivity.class.getName(), target(menu, R.id.setting));
        assertEquals(VpnAppsActivity.class.getName(), target(menu, R.id.vpn_apps));
        assertEquals(AboutActivity.class.getName(), target(menu, R.id.about));
        assertEquals(VipBusinessActivity.class.getName(), target(menu, R.id.vip_entry));
        assertEquals(MyAccountActivity.class.getName(), target(menu, R.id.my_account));
        menu.show();
        // The rate entry opens a market URI for this package rather than a screen, so its data
        // string is checked instead of a component.
        assertEquals("market://details?id=" + app.getPackageName(), click(menu, R.id.rate_us).getDataString());
        menu.show();
        Intent chooser = click(menu, R.id.share_app);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT; the shared text must contain
        // the Play Store link for this package.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=" + app.getPackageName()));

        // A VIP user without an account gets the sign-in link instead of the VIP entry.
        AuthInfo user = new AuthInfo();
        VipInfo vip = new VipInfo();
        vip.setExpireAt(System.currentTimeMillis() + 86400000L);
        user.setVipInfo(vip);
        UserState.currentUser = user;
        MenuDialog vipMenu = new MenuDialog(home);
        assertEquals(View.GONE, vipMenu.findViewById(R.id.vip_entry).getVisibility());
        assertEquals(SignInActivity.class.getName(), target(vipMenu, R.id.account_sign_in));
        // UserState is static, so the VIP user is removed before other tests in the process run.
        UserState.currentUser = null;
    }

    @Test
    public void settingsStoreConnectOnStartAndOpenTheProtocolChoice() {
        Context app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch connectOnStart = settings.findViewById(R.id.settings_connect_on_start);
        // Each click flips both the switch and the stored flag, so two clicks end where the test
        // began.
        assertFalse(connectOnStart.isChecked());

        connectOnStart.performClick();
        assertTrue(AppPrefStore.getFlag(app, "connect_when_app_starts"));
        connectOnStart.performClick();
        assertFalse(AppPrefStore.getFlag(app, "connect_when_app_starts"));

        settings.findViewById(R.id.settings_protocol).performClick();
        Intent protocol = shadowOf(settings).getNextStartedActivity();
        assertEquals(VPNProtocolActivity.class.getName(), protocol.getComponent().getClassName());
        VPNProtocolActivity choice = Robolectric.buildActivity(VPNProtocolActivity.class, protocol).setup().get();
        ((RadioButton) choice.findViewById(R.id.setting_rb_2)).performClick();
        assertEquals("ipsec", VpnAgent.getInstance(app).getCurrentProtocol());
        // Rebuilding the screen from the same intent shows the stored choice is read back into the
        // checked button.
        choice = Robolectric.buildActivity(VPNProtocolActivity.class, protocol).setup().get();
        assertTrue(((RadioButton) choice.findViewById(R.id.setting_rb_2)).isChecked());
    }

    @Test
    public void thePolicyPageLinksOpenTheTermsAndThePrivacyPolicy() {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spanned text = (Spanned) ((TextView) main.findViewById(R.id.tv_policy)).getText();
        // Exactly two links are expected; their order is not assumed, each one's URL is picked by
        // its text.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(null);
            // The label is the text the span covers: the terms-of-service string expects
            // terms_url, any other label the privacy policy URL.
            String label = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
            int url = label.equals(app.getString(R.string.terms_of_service)) ? R.string.terms_url : R.string.privacy_policy_url;
            assertEquals(app.getString(url), shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        }
    }

    @Test
    public void aboutLinksOpenTheTermsAndThePrivacyPolicyPages() {
        Context app = RuntimeEnvironment.getApplication();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        about.findViewById(R.id.about_terms).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(app.getString(R.string.terms_url), terms.getStringExtra("url"));

        about.findViewById(R.id.about_privacy_policy).performClick();
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(app.getString(R.string.privacy_policy_url), privacy.getStringExtra("url"));

        // Opening the policy page with the recorded intent checks that its url extra is the
        // address the web view loads.
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        WebView webView = page.findViewById(R.id.policy_web_view);
        assertEquals(app.getString(R.string.privacy_policy_url), shadowOf(webView).getLastLoadedUrl());
    }
}
