/*
 * Drives a full IPsec connect and disconnect through VpnAgent. The test seeds the preferences and
 * static server list that a loaded list would leave and grants consent. It then asks the agent to
 * connect, takes the service intent the agent started, and runs ACVpnService on it by hand, since
 * Robolectric only records started services. A Listener registered on the agent stores each
 * callback in volatile fields, and idleUntil polls them while draining the main looper so work
 * posted from the service reaches it. The tunnel's parameters are read back from ShadowVpnBuilder.
 */
package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import app.proxy.Prefs;
import app.proxy.UserState;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import host.ShadowVpnBuilder;
import vpn.core.VpnStateListener;

/**
 * Connect and disconnect over IPsec through the app's own path: VpnAgent starts ACVpnService,
 * which runs CharonVpnServiceProxy against the charon stand-in; the tunnel is the host shadow's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnConnectTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only once the service is built; it stays null if the test fails before that point, which
     * cleanUp checks.
     */
    private ServiceController<ACVpnService> service;

    @After
    public void cleanUp() {
        if (service != null) {
            service.destroy();
        }
        // UserState.ipsecServers is static and outlives the test, so it is reset to an empty list
        // for later tests.
        UserState.ipsecServers = new ArrayList<>();
    }

    /**
     * Polls for up to 10 seconds of wall time, draining the main looper and sleeping 10 ms between
     * checks so other threads can progress. On timeout it returns without failing, leaving the
     * caller's asserts to report it. The last idle runs anything posted after the final check.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ipsecConnectsAndDisconnects() throws Exception {
        // What a loaded server list leaves: the tier's EAP account, the protocol the list asks
        // for, and the pinged IPsec servers.
        Prefs.setEapUser(app, "eap-user", false);
        Prefs.setEapPassword(app, "eap-pass", false);
        VpnAgent agent = VpnAgent.getInstance(app);
        agent.setProtocol("ipsec", false);
        VpnServer server = new VpnServer("US");
        server.host = "192.0.2.10";
        server.protocol = "ipsec";
        server.serverType = ServerType.FREE;
        server.isVipServer = false;
        server.ike = "aes256-sha256-modp2048";
        server.esp = "aes256-sha256";
        server.addPort(new DefaultPort(server.host, "udp", 500));
        List<VpnServer> servers = new ArrayList<>();
        servers.add(server);
        UserState.ipsecServers = servers;
        // Marks the ping pass as finished, as a loaded and pinged list would leave it.
        UserState.firstPingDone = true;

        // VPN consent granted.
        ShadowVpnService.setPrepareResult(null);

        // Because consent is already given, the agent should not hand a consent intent to
        // onStartIntent, which the first assertion after connect checks.
        Listener listener = new Listener();
        agent.addStateListener(listener);
        agent.connect(null);
        assertNull("consent is not asked again", listener.consent);
        assertTrue(listener.connecting);

        // Under Robolectric the agent's start request is only recorded, so the intent is taken
        // here and the service is built and started from it below.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("VpnAgent starts the service", started);
        assertEquals(ACVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals("ipsec", started.getStringExtra("protocol"));
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(ACVpnService.class, started).create().startCommand(0, 1);

        // The connected callback arrives asynchronously, hence the polling wait rather than an
        // immediate assertion.
        idleUntil(() -> listener.connected != null);
        assertSame(server, listener.connected);
        assertTrue(agent.isConnected());
        assertSame(server, agent.getCurrentServer());
        ShadowVpnBuilder.Tunnel tunnel = ShadowVpnBuilder.last();
        assertNotNull("the tunnel was established", tunnel);
        assertEquals("10.8.0.2/32", tunnel.addresses.get(0));
        assertEquals("0.0.0.0/0", tunnel.routes.get(0));
        assertEquals(1400, tunnel.mtu);
        // Descriptors 0 to 2 are standard input, output and error, so a number above 2 means a
        // descriptor opened for the tunnel.
        assertTrue("a real descriptor", tunnel.fd.getFd() > 2);

        agent.disconnect();
        idleUntil(() -> listener.disconnected);
        assertTrue(listener.disconnected);
        assertFalse(agent.isConnected());
        // Disconnecting must stop ACVpnService, which Robolectric records as the next stopped
        // service.
        assertEquals(ACVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Records callbacks in volatile fields because they can arrive on threads other than the
     * test's. Callbacks the test doesn't check do nothing. getServerPing answers 0, shouldRetry
     * false and isServerValid true for every call.
     */
    private static class Listener implements VpnStateListener {
        volatile Intent consent;
        volatile boolean connecting;
        volatile VpnServer connected;
        volatile boolean disconnected;
        volatile String error;

        @Override
        public void onStartIntent(Intent intent) {
            consent = intent;
        }

        @Override
        public void onConnecting() {
            connecting = true;
        }

        @Override
        public void onError(int errorCode, String msg) {
            error = errorCode + " " + msg;
        }

        @Override
        public void onConnected(VpnServer server) {
            connected = server;
        }

        @Override
        public void onServerSelected(VpnServer server) {
        }

        @Override
        public long getServerPing(VpnServer server) {
            return 0;
        }

        @Override
        public void onStateChanged(int oldState) {
        }

        @Override
        public void onServerUpdated(VpnServer server) {
        }

        @Override
        public void onDisconnected() {
            disconnected = true;
        }

        @Override
        public boolean shouldRetry(int errorCode, String msg) {
            return false;
        }

        @Override
        public boolean isServerValid(VpnServer server) {
            return true;
        }
    }
}
