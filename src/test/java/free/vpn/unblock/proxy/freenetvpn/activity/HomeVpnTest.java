/*
 * Runs the home screen's connect button end to end under Robolectric: MainActivity asks for VPN
 * consent, starts ACVpnService with an intent the test replays through a ServiceController, and
 * VpnAgent reports the connection back to the state text, the timer and the notification.
 * ShadowVpnBuilder records each tunnel and ShadowVpnProtect each socket kept out of it. Much of
 * the app's state sits in static fields and stores that outlast one test, so @Before wipes them,
 * then writes what a loaded IPsec list would leave. Looper time is advanced by idling, and
 * background threads are awaited by polling with a ten-second limit.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import app.common.ToastUtils;
import app.dialog.AddTimeDialog;
import app.dialog.DisconnectedDialog;
import app.dialog.TestServerDialog;
import app.fragment.HomeFragment;
import app.ping.UdpPinger;
import app.proxy.ConfigLock;
import app.proxy.PingSession;
import app.proxy.Prefs;
import app.proxy.UserState;
import app.proxy.VpnNotificationHelper;
import app.serverlist.ServerListLoader;
import app.support.AppPrefStore;
import app.support.ConnectTimeConfig;
import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import free.vpn.unblock.proxy.freenetvpn.R;
import host.ShadowVpnBuilder;
import host.ShadowVpnProtect;
import server.PingResponder;
import util.KvStore;

/**
 * The VPN from the home screen: connect and disconnect over IPsec (the charon stand-in and the
 * tunnel shadow), as a returning user with a loaded server list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, ShadowVpnProtect.class})
public class HomeVpnTest {

    // The same Application instance serves every test; only its stores and statics are reset.
    private final Application app = RuntimeEnvironment.getApplication();
    // Set once a test runs a started service; @After destroys it so one test's tunnel and threads
    // do not reach the next.
    private ServiceController<ACVpnService> service;
    private VpnServer server;

    @Before
    public void aReturningUserWithALoadedList() throws Exception {
        freshProcess();
        // A policy already agreed and one earlier connect make a returning user, whose first tap
        // asks for consent rather than showing the offer a count of 0 brings.
        AppPrefStore.putBoolean(app, "key_policy_agreed", true);
        AppPrefStore.setStartConnectCount(app, 1);
        // Notifications are enabled so the connected and disconnected notifications are posted and
        // can be read back.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        // What a loaded list leaves: the tier's EAP account, its protocol, the pinged servers.
        Prefs.setEapUser(app, "eap-user", false);
        Prefs.setEapPassword(app, "eap-pass", false);
        VpnAgent.getInstance(app).setProtocol("ipsec", false);
        server = new VpnServer("DE");
        server.flag = "de";
        server.host = "192.0.2.20";
        server.protocol = "ipsec";
        server.serverType = ServerType.FREE;
        // One UDP port, 500 as used by IKE, on a documentation-range address.
        server.addPort(new DefaultPort(server.host, "udp", 500));
        List<VpnServer> servers = new ArrayList<>();
        servers.add(server);
        UserState.ipsecServers = servers;
        // With the first ping round marked done a tap connects at once; the ping-wait test clears
        // it.
        UserState.firstPingDone = true;
    }

    /** Each test stands for a fresh app process: these live as long as the process. */
    private void freshProcess() throws Exception {
        // Waits out the loader run the Application started, so it cannot write results after the
        // clearing below.
        while (ServerListLoader.isBusy()) {
            Thread.sleep(10); // the Application's own first load (no backend here) ends at once
        }
        ConfigLock.getStore(app).clear();
        if (AppPrefStore.store != null) {
            AppPrefStore.store.clear();
        }
        KvStore.getInstance(app).clear();
        UserState.currentUser = null;
        // Reflection clears the cached singletons and configs, so the next getInstance builds a
        // fresh VpnAgent from the emptied stores, and the toast timing starts again from 0.
        setStatic(VpnAgent.class, "instance", null);
        setStatic(VpnNotificationHelper.class, "notificationManager", null);
        setStatic(ToastUtils.class, "lastToastTime", 0L);
        setStatic(ConnectTimeConfig.class, "config", null);
        setStatic(HomeFragment.class, "config", null);
    }

    // The field must be static, since null is the target object; a wrong name throws
    // NoSuchFieldException and fails the setup.
    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void stopTheService() {
        if (service != null) {
            service.destroy();
        }
    }

    private static void idle(long ms) {
        // idleFor moves the looper's clock forward, running every delayed post due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the charon thread and the main looper run until done. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Ten seconds in nanoseconds; once past it the loop gives up and the caller's own
        // assertion reports the failure.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final 100 ms runs callbacks posted by whatever ended the wait.
        idle(100);
    }

    private static MainActivity home() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3500); // the splash
        return activity;
    }

    private static void tap(Activity home) {
        home.findViewById(R.id.btnConnect).performClick();
        idle(100);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the service the app started, as Android would. */
    private void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the app starts the VPN service", started);
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
        service = Robolectric.buildService(ACVpnService.class, started).create().startCommand(0, 1);
    }

    /** A tap with the consent given before. */
    private void connect(MainActivity home) throws Exception {
        tap(home);
        runStartedService();
        idleUntil(() -> VpnAgent.getInstance(app).isConnected());
        assertEquals(home.getString(R.string.state_connected), text(home, R.id.tv_connect_state));
    }

    private static void disconnected(MainActivity home) throws InterruptedException {
        String disconnected = home.getString(R.string.state_disconnected);
        idleUntil(() -> disconnected.equals(text(home, R.id.tv_connect_state)));
        assertEquals(disconnected, text(home, R.id.tv_connect_state));
    }

    private Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The latest posted notification, or null when none remain, as after a disconnect that
        // removes it.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void anOfferFirstThenConsentConnectsAndTheDisconnectAdDisconnects() throws Exception {
        // A count of 0 makes a new user, whose first tap opens the offer.
        AppPrefStore.setStartConnectCount(app, 0);
        MainActivity home = home();
        tap(home);
        ShadowActivity.IntentForResult offer = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("a new user's first tap", VipBusinessActivity.class.getName(), offer.intent.getComponent().getClassName());

        tap(home);
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, since a request started from a fragment can carry the
        // fragment's index in the upper bits.
        assertEquals(1, consent.requestCode & 0xffff);
        // Nothing starts the service until the consent result comes back.
        assertNull(shadowOf(app).getNextStartedService());
        // From here VpnService.prepare returns null, meaning consent is held.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(home.getString(R.string.state_connecting), text(home, R.id.tv_connect_state));
        runStartedService();
        idleUntil(() -> VpnAgent.getInstance(app).isConnected());

        assertEquals(home.getString(R.string.state_connected), text(home, R.id.tv_connect_state));
        assertEquals(home.getString(R.string.tap_disconnect), text(home, R.id.btnConnect));
        assertEquals(server, VpnAgent.getInstance(app).getCurrentServer());
        assertEquals(server.country, text(home, R.id.tv_server_name));
        Notification connected = notification();
        assertEquals(home.getString(R.string.notify_connected_title), title(connected));
        assertEquals(home.getString(R.string.notify_connected_msg, server.country),
                connected.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowVpnBuilder.Tunnel tunnel = ShadowVpnBuilder.last();
        assertTrue(tunnel.fd.getFileDescriptor().valid());

        tap(home);
        ShadowActivity.IntentForResult disconnect = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(DisconnectAdActivity.class.getName(), disconnect.intent.getComponent().getClassName());
        // The disconnect ad is started with request code 4, set apart from the consent's code 1.
        assertEquals(4, disconnect.requestCode & 0xffff);
        // Setting up the ad activity is all it takes; the disconnect follows without further
        // input.
        Robolectric.buildActivity(DisconnectAdActivity.class, disconnect.intent).setup();
        disconnected(home);
        assertFalse("the tunnel is closed", tunnel.fd.getFileDescriptor().valid());
        assertNull("the disconnect reminder is off: the notification goes", notification());
    }

    @Test
    public void aRefusedConsentGoesBackToIdleWithTheAuthMessage() {
        MainActivity home = home();
        tap(home);
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(home.getString(R.string.state_not_connected), text(home, R.id.tv_connect_state));
        // The refusal is shown in a Material snackbar, not a toast.
        assertEquals(home.getString(R.string.vpn_error_auth), text(home, com.google.android.material.R.id.snackbar_text));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutNetworkOnlyAToastAndARevokeEndsTheConnection() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        MainActivity home = home();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the tap end in a toast; the saved network info is put back
        // before connecting.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(home);
        assertEquals(home.getString(R.string.error_no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(cm).setActiveNetworkInfo(network);
        connect(home);
        // A network change only concerns OpenVPN's engine; the IPsec tunnel stays.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        assertTrue(VpnAgent.getInstance(app).isConnected());

        // onRevoke is what Android calls when the VPN permission is taken away.
        service.get().onRevoke();
        disconnected(home);
        // A further second of looper time lets the disconnected notification be posted.
        idle(1000);
        assertEquals(home.getString(R.string.notify_disconnected_title), title(notification()));
    }

    @Test
    public void theProtocolPickedOnItsScreenIsUsedByTheNextConnect() {
        // The stored protocol starts as "ov"; radio button 2 changes it, and the started intent's
        // "protocol" extra shows the change reached the next connect.
        VpnAgent.getInstance(app).setProtocol("ov", false); // what the list asked for
        VPNProtocolActivity screen = Robolectric.buildActivity(VPNProtocolActivity.class).setup().get();
        screen.findViewById(R.id.setting_rb_2).performClick();
        screen.finish();

        ShadowVpnService.setPrepareResult(null);
        tap(home());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("ipsec", started.getStringExtra("protocol"));
        assertEquals(server.host, ((Port) started.getSerializableExtra("connect_port")).host);
    }

    @Test
    public void theFreeTiersConnectTimeCountsAddsTestsTheServerAndConfirmsTheDisconnect() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // A loopback HTTP server on a free port counts requests and serves as the connect-test
        // URL; -1 sends a 200 with no body.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        web.start();
        try {
            KvStore.getInstance(app).putString("connect_time_config",
                    "{\"is_enable\":1,\"limit_time\":1,\"add_normal_mintime\":20,\"add_normal_maxtime\":20}");
            KvStore.getInstance(app).putString("connect_test_url", "http://127.0.0.1:" + web.getAddress().getPort() + "/");
            ShadowVpnService.setPrepareResult(null);
            MainActivity home = home();
            connect(home);
            TextView timer = home.findViewById(R.id.home_timeView);
            assertEquals("00:01:00", timer.getText().toString());
            // 61 seconds of looper time run the one-minute count past zero.
            idle(61_000);
            disconnected(home); // the time ran out

            // The ended service is destroyed before connect runs a new one from the next started
            // intent.
            service.destroy();
            connect(home);
            long left = seconds(timer);
            // More than 50 seconds remain, as only a few seconds of idling have passed since the
            // new connection.
            assertTrue("a new connection gets the config's time again", left > 50);

            timer.performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof AddTimeDialog);
            assertEquals(left + 20 * 60, seconds(timer));
            ShadowDialog.getLatestDialog().dismiss();

            // A long click tests the current server against the connect-test URL: the dialog ends
            // with a time in " ms" and the server sees exactly one request.
            timer.performLongClick();
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TestServerDialog);
            Dialog test = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) test.findViewById(R.id.text_content)).getText().toString().endsWith(" ms"));
            assertEquals(1, requests.get());
            test.dismiss();

            // On this tier a disconnect tap first opens DisconnectedDialog, whose button_connect
            // confirms it.
            tap(home);
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertTrue(confirm instanceof DisconnectedDialog);
            confirm.findViewById(R.id.button_connect).performClick();
            disconnected(home);
            left = seconds(timer);
            idle(2000);
            // Two more seconds of looper time leave the timer unchanged once disconnected.
            assertEquals("the count stops", left, seconds(timer));
        } finally {
            web.stop(0);
        }
    }

    /** The time a "hh:mm:ss" timer shows, in seconds. */
    private static long seconds(TextView timer) {
        String[] parts = timer.getText().toString().split(":");
        // Expects exactly three fields; "00:01:00" gives 0 * 3600 + 1 * 60 + 0 = 60, while a
        // different shape throws.
        return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
    }

    @Test
    public void onlyARefusedAccountShowsTheBlockedDialog() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        MainActivity home = home();
        tap(home);
        // No service is run, so 30 seconds of looper time let the connect time out into the failed
        // state, without a dialog.
        idle(30_000); // the service never answers
        assertEquals(home.getString(R.string.state_connect_failed), text(home, R.id.tv_connect_state));
        assertNull(ShadowDialog.getLatestDialog());

        // An empty password makes the server refuse the account, the one failure expected to bring
        // the restricted-block dialog.
        Prefs.setEapPassword(app, "", false); // the server refuses the account
        // Drops the start left by the timed-out tap, so runStartedService takes this tap's.
        shadowOf(app).clearStartedServices();
        tap(home);
        runStartedService();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog blocked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(blocked.isShowing());
        assertEquals(home.getString(R.string.txt_restricted_block), shadowOf(blocked).getMessage().toString());
    }

    @Test
    public void aTapWhileTheListIsPingedConnectsOncePingingEnds() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        MainActivity home = home();
        UserState.firstPingDone = false;
        // With first ping not done and the loader flagged running, the tap must not start the
        // service yet.
        setStatic(ServerListLoader.class, "running", true);
        tap(home);
        assertNull(shadowOf(app).peekNextStartedService());
        UserState.firstPingDone = true;
        setStatic(ServerListLoader.class, "running", false);
        // Once both flags are restored, a second of looper time lets the retry start the service.
        idle(1000); // the retry
        runStartedService();
        idleUntil(() -> VpnAgent.getInstance(app).isConnected());
        assertEquals(home.getString(R.string.state_connected), text(home, R.id.tv_connect_state));
    }

    @Test
    public void pingerSocketsAreKeptOutOfTheTunnel() throws Exception {
        // The service is only created, not started, so no tunnel exists.
        service = Robolectric.buildService(ACVpnService.class).create();
        int protectedBefore = ShadowVpnProtect.protectedSockets().size();
        VpnServer pinged = new VpnServer("DE");
        pinged.host = "127.0.0.1";
        pinged.protocol = "ipsec";
        PingResponder responder = new PingResponder();
        pinged.addPort(new DefaultPort(pinged.host, "udp", responder.udpPort()));
        VpnServer closed = new VpnServer("GB");
        closed.host = "127.0.0.1";
        closed.protocol = "ipsec";
        // Binding and then closing a socket frees a loopback port with nothing listening, so the
        // probe to closed gets no answer.
        try (DatagramSocket unanswered = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            closed.addPort(new DefaultPort(closed.host, "udp", unanswered.getLocalPort()));
        }
        List<VpnServer> list = new ArrayList<>();
        list.add(pinged);
        list.add(closed);
        UdpPinger pinger = new UdpPinger(new PingSession());
        pinger.setServers(list);
        // The delays are read as soon as start returns, so these assertions expect the pinging to
        // be finished by then.
        pinger.start();
        responder.close();
        assertTrue("the probe went out", pinged.delay >= 0);
        assertTrue("a port that does not answer fails", closed.delay < 0);
        // Two servers were pinged and two more protected sockets are expected.
        assertEquals(protectedBefore + 2, ShadowVpnProtect.protectedSockets().size());
    }
}
