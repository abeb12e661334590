/*
 * Drives OpenVpnService's block mode under Robolectric: startBlockMode queues a start intent, the
 * test builds and starts the service from that intent, and ShadowVpnBuilder records the tunnel the
 * service requests. The first test checks the tunnel's address, route and excluded apps, feeds
 * packets into its peer end, stops the service and waits for the tunnel descriptor to close. The
 * second shows that a pending consent intent makes the service stop itself before any tunnel is
 * built.
 */
package co.mellevel.lib.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import host.ShadowVpnBuilder;

/**
 * The block mode of the older OpenVPN service: an address-only tunnel that takes all IPv4 traffic
 * of the apps not let through and drains it until the service is stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class OpenVpnServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the service from the exact intent startBlockMode queued, so the test runs what the
     * app asked Android to run.
     */
    private OpenVpnService startBlockMode(String[] whitelist) {
        OpenVpnService.startBlockMode(app, whitelist);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OpenVpnService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(OpenVpnService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void blockModeDrainsAllTrafficButTheWhitelistUntilStopped() throws Exception {
        // A null prepare result means consent is already held, so the service may build its
        // tunnel.
        ShadowVpnService.setPrepareResult(null);
        OpenVpnService service = startBlockMode(new String[]{"com.example.allowed"});

        ShadowVpnBuilder.Tunnel tunnel = ShadowVpnBuilder.last();
        assertEquals(List.of("172.31.254.254/24"), tunnel.addresses);
        assertEquals(List.of("0.0.0.0/0"), tunnel.routes);
        assertEquals(List.of("com.example.allowed"), tunnel.disallowedApps);
        // Writing to the peer end of the shadow tunnel plays the system handing a 1500-byte packet
        // to the drain.
        FileOutputStream system = new FileOutputStream(tunnel.peer.getFileDescriptor());
        system.write(new byte[1500]);

        OpenVpnService.stopVpnService();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // the next packet finds block mode off: the drain ends and lets the tunnel go
        system.write(new byte[1500]);
        long end = System.currentTimeMillis() + 10_000;
        // Polls for up to ten seconds until the drain thread closes the tunnel and its descriptor
        // turns invalid.
        while (tunnel.fd.getFileDescriptor().valid() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse("the tunnel is closed", tunnel.fd.getFileDescriptor().valid());

        // with no whitelist only the app itself stays outside
        startBlockMode(null);
        // A null whitelist leaves the app's own package as the single disallowed app.
        assertEquals(List.of(app.getPackageName()), ShadowVpnBuilder.last().disallowedApps);
    }

    @Test
    public void blockModeWithoutVpnConsentMakesNoTunnel() {
        // reset clears the tunnel recorded by the first test, so last() can come back null here.
        ShadowVpnBuilder.reset();
        // A non-null result means the user still has to confirm the VPN.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONFIRM"));
        OpenVpnService service = startBlockMode(new String[]{"com.example.allowed"});

        assertNull(ShadowVpnBuilder.last());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
