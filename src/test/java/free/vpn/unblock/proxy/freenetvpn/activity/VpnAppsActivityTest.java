/*
 * Checks, under Robolectric with the VPN builder shadowed, that an app switched off on the per-app
 * VPN screen is saved when the screen pauses. It then checks that the app reaches the next
 * tunnel's builder as a disallowed app. The package manager is given two launcher apps, and the
 * screen's list is read through its adapter. The stored list and the builder recorded by
 * ShadowVpnBuilder are then read back.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.proxy.ConfigLock;
import co.mellevel.lib.ACVpnService;
import free.vpn.unblock.proxy.freenetvpn.R;
import host.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnAppsActivityTest {

    /**
     * Builds the least a launcher entry needs for a row: an activity named after the package,
     * application info carrying the same package, and a fixed label so the row title can be
     * asserted.
     */
    private static ResolveInfo launcherApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void aSwitchedOffAppIsStoredAndLeftOutOfTheNextTunnel() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Both apps answer the same MAIN/LAUNCHER intent, so a screen that queries launcher
        // activities finds exactly these two, as the count of 2 below expects.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, launcherApp("com.example.browser", "Browser"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, launcherApp("com.example.mail", "Mail"));

        ActivityController<VpnAppsActivity> controller = Robolectric.buildActivity(VpnAppsActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.vpn_apps_list);
        assertEquals(2, list.getAdapter().getCount());

        // Row 0 is expected to be Browser, so the test relies on the adapter putting the browser
        // before the mail app.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Browser", ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
        Switch toggle = row.findViewById(R.id.switcher);
        assertTrue("every app goes through the VPN at first", toggle.isChecked());
        // performClick toggles the Switch off and runs its listener, as a user's tap would.
        toggle.performClick();

        // The stored set is only read after pause, so the test relies on the screen saving the
        // switched-off apps by the time it leaves the foreground.
        controller.pause();
        assertTrue(ConfigLock.getDisallowedApps(app).contains("com.example.browser"));
        assertFalse(ConfigLock.getDisallowedApps(app).contains("com.example.mail"));

        // The next tunnel: the builder the IPsec and OpenVPN proxies take from the service.
        Robolectric.buildService(ACVpnService.class).create().get().createBuilder().establish();
        // last() gives the most recently established builder; only the switched-off package is
        // expected there, so mail still goes through the tunnel.
        assertEquals(java.util.List.of("com.example.browser"), ShadowVpnBuilder.last().disallowedApps);
    }
}
