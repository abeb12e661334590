package free.vpn.unblock.proxy.freenetvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.support.AppPrefStore;
import free.vpn.unblock.proxy.freenetvpn.R;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @Test
    public void settingsStoreConnectOnStartAndOpenTheProtocolChoice() {
        Context app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch connectOnStart = settings.findViewById(R.id.settings_connect_on_start);
        assertFalse(connectOnStart.isChecked());

        connectOnStart.performClick();
        assertTrue(AppPrefStore.getFlag(app, "connect_when_app_starts"));
        connectOnStart.performClick();
        assertFalse(AppPrefStore.getFlag(app, "connect_when_app_starts"));

        settings.findViewById(R.id.settings_protocol).performClick();
        Intent protocol = shadowOf(settings).getNextStartedActivity();
        assertEquals(VPNProtocolActivity.class.getName(), protocol.getComponent().getClassName());
    }

    @Test
    public void aboutLinksOpenTheTermsAndThePrivacyPolicyPages() {
        Context app = RuntimeEnvironment.getApplication();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        about.findViewById(R.id.about_terms).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(app.getString(R.string.terms_url), terms.getStringExtra("url"));

        about.findViewById(R.id.about_privacy_policy).performClick();
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(app.getString(R.string.privacy_policy_url), privacy.getStringExtra("url"));

        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        WebView webView = page.findViewById(R.id.policy_web_view);
        assertEquals(app.getString(R.string.privacy_policy_url), shadowOf(webView).getLastLoadedUrl());
    }
}
