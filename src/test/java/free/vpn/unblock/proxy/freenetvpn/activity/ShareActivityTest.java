/*
 * Installs a package named com.whatsapp, opens ShareActivity and checks that the Facebook entry is
 * hidden while the WhatsApp entry shows, and that both the general chooser and the WhatsApp button
 * send text containing the Play Store link for this package.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import free.vpn.unblock.proxy.freenetvpn.R;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void theChooserAndWhatsAppShareTheStoreLink() {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installed before the activity is built, so the screen sees the package when it decides
        // which entries to show.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        assertEquals(View.GONE, share.findViewById(R.id.tv_facebook_share).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.tv_whatsapp_share).getVisibility());
        String link = "https://play.google.com/store/apps/details?id=" + app.getPackageName();

        share.findViewById(R.id.tv_more_share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        share.findViewById(R.id.tv_whatsapp_share).performClick();
        Intent toWhatsApp = shadowOf(share).getNextStartedActivity();
        // The WhatsApp share targets that package directly rather than going through a chooser,
        // and carries the same link.
        assertEquals("com.whatsapp", toWhatsApp.getPackage());
        assertTrue(toWhatsApp.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }
}
