/*
 * Checks that the "connected" and "disconnected" interstitial points each ask for the "unity-full"
 * ad from the activity in front, while that ad never loads, and that connecting and disconnecting
 * carry on. The base class starts the app and reaches home. The test then builds an IPsec
 * connection the way VpnConnectTest does, running ACVpnService by hand from the started-service
 * intent. Once connected, the connect button on home is pressed, which launches
 * DisconnectAdActivity for a result; that screen is started by hand to see it take the ad request
 * and finish. The service is destroyed in finally so it never outlives the test.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import ads.core.BaseAd;
import app.proxy.Prefs;
import app.proxy.UserState;
import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.DisconnectAdActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;
import host.ShadowVpnBuilder;

/**
 * The interstitial points of a connection ("connected", "disconnected") with only an SDK ad that
 * never fills: each asks for its ad, nothing shows, and the connection goes on. (Its own class:
 * VpnAgent is one per process.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class AdConnectionPointsTest extends AdTestBase {

    @Test
    public void theConnectionPointsAskForTheirAdsAndGoOnWhenNothingFills() throws Exception {
        MainActivity activity = home();
        BaseAd unity = AdConfigManager.adsById.get("unity-full");
        // Before any connection the ad has no activity, so a non-null activity later can only come
        // from a connection point.
        assertNull(unity.getActivity());
        // An IPsec connection as the connect button makes it (see VpnConnectTest).
        Application app = RuntimeEnvironment.getApplication();
        Prefs.setEapUser(app, "eap-user", false);
        Prefs.setEapPassword(app, "eap-pass", false);
        VpnServer server = new VpnServer("US");
        server.host = "192.0.2.10";
        server.protocol = "ipsec";
        server.serverType = ServerType.FREE;
        server.ike = "aes256-sha256-modp2048";
        server.esp = "aes256-sha256";
        server.addPort(new DefaultPort(server.host, "udp", 500));
        UserState.ipsecServers = new ArrayList<>(List.of(server));
        UserState.firstPingDone = true;
        ShadowVpnService.setPrepareResult(null);
        VpnAgent agent = VpnAgent.getInstance(app);
        agent.setProtocol("ipsec", false);
        agent.connect(null);
        // Robolectric only records the service start, so the service is created here and given its
        // start command from the recorded intent.
        ServiceController<ACVpnService> service = Robolectric.buildService(ACVpnService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        try {
            waitUntil(agent::isConnected);
            // The ad holding home's activity shows the connected point used it to ask for its ad.
            assertSame("the connected point asked for its ad", activity, unity.getActivity());
            // No activity was started, so the unfilled ad left home in front.
            assertNull(shadowOf(activity).getNextStartedActivity());

            // Pressing connect while connected takes the disconnect path through
            // DisconnectAdActivity.
            activity.findViewById(R.id.btnConnect).performClick();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // Only the low 16 bits are compared because the recorded code can carry extra bits in
            // its high half, as requests issued through fragments do; 4 is the disconnect screen's
            // request code.
            assertEquals(4, started.requestCode & 0xffff);
            assertEquals(DisconnectAdActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // The recorded intent is replayed as a real activity, since Robolectric does not
            // launch it.
            DisconnectAdActivity screen = start(DisconnectAdActivity.class, started.intent);
            assertSame("the disconnected point asked for its ad", screen, unity.getActivity());
            assertFalse(agent.isConnected());
            // With nothing to show, the screen finishes itself and starts no further activity.
            assertTrue(screen.isFinishing());
            assertNull(shadowOf(screen).getNextStartedActivity());
        } finally {
            service.destroy();
        }
    }
}
