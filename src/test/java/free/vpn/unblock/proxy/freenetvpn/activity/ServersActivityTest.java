package free.vpn.unblock.proxy.freenetvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import app.proxy.ActionUtil;
import app.proxy.ConfigLock;
import app.proxy.UserState;
import app.serverlist.ServerListLoader;
import app.support.AppPrefStore;
import broadcast.BroadcastUtils;
import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.STEP;
import free.vpn.unblock.proxy.freenetvpn.R;
import host.ShadowVpnBuilder;
import server.Backend;
import vip.VipInfo;

/**
 * The server screen from home's server entry, on the list that the load after consent fetched
 * from the backend stand-in and pinged. The free user's test runs first: it needs a process with
 * no list yet (the app's lists are static), and VpnAgent, like the process it lives in, keeps the
 * first test's Application and hears only its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServersActivityTest {

    private static Backend backend;
    private static JsonObject defaultList;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<STEP> steps = new CopyOnWriteArrayList<>();
    private MainActivity home;
    private ServiceController<ACVpnService> service;

    @BeforeClass
    public static void backend() throws Exception {
        backend = Backend.start();
        backend.applySettings();
        defaultList = backend.serverList.deepCopy();
    }

    /**
     * The app's stores are static and outlive each test's Application: once the test's loads have
     * ended they are emptied, so that the next test starts as a fresh install.
     */
    @After
    public void uninstall() throws InterruptedException {
        if (service != null) {
            service.destroy();
        }
        while (ServerListLoader.isBusy()) {
            Thread.sleep(20);
        }
        ConfigLock.getStore(app).clear();
        AppPrefStore.store.clear();
        UserState.currentUser = null;
        new File(app.getFilesDir(), "server_offline.ser").delete();
    }

    @Before
    public void listen() {
        backend.serverList = defaultList.deepCopy();
        backend.serverListStatus = 200;
        // A returning user: a connect is not turned into the new-user offer.
        AppPrefStore.setStartConnectCount(app, 1);
        BroadcastUtils.register(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                steps.add((STEP) intent.getSerializableExtra("step"));
            }
        }, new IntentFilter(ActionUtil.getStepAction(app)));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the running load has finished. */
    private void waitForLoad() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!steps.contains(STEP.STEP_FINISH) && !steps.contains(STEP.STEP_FAIL_TO_AUTHORIZE)
                && System.currentTimeMillis() < end) {
            idle(100);
            Thread.sleep(20);
        }
        while (ServerListLoader.isBusy() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        steps.clear();
        idle(0);
    }

    /** Launch, consent, the first load, then home opens the server screen from its server entry. */
    private ServersActivity openServersAfterFirstLoad() throws InterruptedException {
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        home.findViewById(R.id.btn_agree).performClick();
        waitForLoad();
        idle(4000);
        return openServers();
    }

    private ServersActivity openServers() throws InterruptedException {
        home.findViewById(R.id.layout_server).performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ServersActivity.class.getName(), intent.getComponent().getClassName());
        ServersActivity servers = Robolectric.buildActivity(ServersActivity.class, intent).setup().get();
        settle();
        return servers;
    }

    /** The pages fill their lists off the main thread, then post them. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            idle(50);
        }
    }

    private static String tab(Activity servers, int index) {
        ViewGroup tab = (ViewGroup) ((ViewGroup) servers.findViewById(R.id.server_tabs)).getChildAt(index);
        return ((TextView) tab.getChildAt(0)).getText().toString();
    }

    private static View page(Activity servers, int index) {
        return ((ViewGroup) servers.findViewById(R.id.server_pager)).getChildAt(index);
    }

    /** The rows a page lists: the fastest-server row first, then one per location. */
    private static List<VpnServer> rows(View page) {
        ListView list = page.findViewById(R.id.server_list);
        List<VpnServer> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((VpnServer) list.getAdapter().getItem(i));
        }
        return rows;
    }

    private static String rowName(View page, int position) {
        ListView list = page.findViewById(R.id.server_list);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.server_name_tv)).getText() + " - "
                + ((TextView) row.findViewById(R.id.server_area_tv)).getText();
    }

    /** The position of the row that shows this name, or -1. */
    private static int row(View page, String name) {
        for (int i = 1; i < rows(page).size(); i++) {
            if (name.equals(rowName(page, i))) {
                return i;
            }
        }
        return -1;
    }

    private static void click(View page, int position) {
        ListView list = page.findViewById(R.id.server_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private static boolean showsEmptyState(View page) {
        return page.findViewById(R.id.btn_retry_loading).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.server_list).getVisibility() == View.GONE;
    }

    private static void pullDown(View page) {
        View refresher = page.findViewById(R.id.refresher);
        long t = SystemClock.uptimeMillis();
        refresher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 2000, 0));
    }

    @Test
    public void aFreeUserAfterAFailedLoadRetriesSeesFreeFirstIsOfferedVipAndConnectsToThePick() throws Exception {
        backend.serverList.getAsJsonArray("servers").add(JsonParser.parseString("{\"service_type\":4,"
                + "\"country\":\"GB\",\"host\":\"127.0.0.1\",\"city\":\"London\",\"server_load\":40}"));
        // The first load gets no list: both pages show the empty state; retry loads the list.
        backend.serverListStatus = 500;
        ServersActivity servers = openServersAfterFirstLoad();
        assertTrue(showsEmptyState(page(servers, 0)));
        assertTrue(showsEmptyState(page(servers, 1)));
        backend.serverListStatus = 200;
        page(servers, 0).findViewById(R.id.btn_retry_loading).performClick();
        assertTrue(ServerListLoader.isBusy());
        waitForLoad();
        settle();
        assertFalse(showsEmptyState(page(servers, 0)));

        assertEquals("Free", tab(servers, 0));
        assertEquals("VIP", tab(servers, 1));

        List<VpnServer> free = rows(page(servers, 0));
        assertEquals(3, free.size());
        assertEquals(VpnServer.TYPE_HEADER, free.get(0).type);
        // The two IPsec servers sort by their measured delay.
        int newYork = row(page(servers, 0), "United States - New York");
        assertTrue(newYork > 0 && row(page(servers, 0), "United Kingdom - London") > 0);
        assertTrue(free.get(newYork).getSignal() > 0);

        // The VIP location leads a free user to the VIP offer.
        List<VpnServer> vip = rows(page(servers, 1));
        assertEquals(2, vip.size());
        assertEquals("Japan - Tokyo", rowName(page(servers, 1), 1));
        click(page(servers, 1), 1);
        assertEquals(VipBusinessActivity.class.getName(),
                shadowOf(servers).getNextStartedActivity().getComponent().getClassName());

        // Picking the US row returns to home, which connects to it.
        ShadowVpnService.setPrepareResult(null);
        click(page(servers, 0), newYork);
        assertTrue(servers.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(servers).getResultCode());
        shadowOf(home).receiveResult(new Intent(home, ServersActivity.class), Activity.RESULT_OK, null);
        idle(100);
        VpnAgent agent = VpnAgent.getInstance(app);
        assertSame(free.get(newYork), agent.getCurrentServer());

        // Once connected, the connection log of that server reaches the backend.
        Intent started = runVpnService();
        // The server has no proposals of its own: the list's are used.
        assertEquals("aes256-sha256-modp2048", started.getStringExtra("server_ike"));
        assertEquals("aes256-sha256", started.getStringExtra("server_esp"));
        JsonObject log = connectionLog(1);
        assertTrue(agent.isConnected());
        assertEquals("127.0.0.1", log.get("host").getAsString());
        assertEquals("New York", log.get("city").getAsString());
        assertEquals("IKEv2", log.get("protocol").getAsString());
        assertEquals(UserState.currentUser.userId, log.get("user_id").getAsInt());

        // A pick while connected: home disconnects, then connects to the pick.
        servers = openServers();
        click(page(servers, 0), row(page(servers, 0), "United Kingdom - London"));
        shadowOf(home).receiveResult(new Intent(home, ServersActivity.class), Activity.RESULT_OK, null);
        idle(700);
        runVpnService();
        assertEquals("London", connectionLog(2).get("city").getAsString());
        assertEquals("London", agent.getCurrentServer().area);
    }

    /** Runs the VPN service that the app started last, as Android would. */
    private Intent runVpnService() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!ACVpnService.class.getName().equals(started.getComponent().getClassName()));
        service = Robolectric.buildService(ACVpnService.class, started).create().startCommand(0, 1);
        return started;
    }

    /** The count-th connection log that reached the backend. */
    private static JsonObject connectionLog(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (backend.reports("/mms/report/v2/connection_log").size() < count && System.currentTimeMillis() < end) {
            idle(100);
            Thread.sleep(20);
        }
        return backend.reports("/mms/report/v2/connection_log").get(count - 1);
    }

    @Test
    public void aVipUserSeesVipFirstPullDownReloadsAndAnUnpingedRowGivesItsToast() throws Exception {
        backend.serverList.getAsJsonArray("vip_servers").add(JsonParser.parseString("{\"service_type\":4,"
                + "\"country\":\"GB\",\"host\":\"127.0.0.1\",\"city\":\"London\",\"server_load\":40}"));
        ServersActivity freeScreen = openServersAfterFirstLoad();
        freeScreen.finish();

        VipInfo vipInfo = new VipInfo();
        vipInfo.setExpireAt(System.currentTimeMillis() + 86_400_000L);
        UserState.currentUser.setVipInfo(vipInfo);
        UserState.saveUser(app, UserState.currentUser, false);

        ServersActivity servers = openServers();
        assertEquals("VIP", tab(servers, 0));
        assertEquals("Free", tab(servers, 1));
        pullDown(page(servers, 0));
        assertTrue(ServerListLoader.isBusy());
        waitForLoad();
        settle();

        // London was pinged for the VIP user; Tokyo has no IPsec server, so it has no signal.
        List<VpnServer> vip = rows(page(servers, 0));
        assertEquals(3, vip.size());
        assertEquals("United Kingdom - London", rowName(page(servers, 0), 1));
        assertTrue(vip.get(1).getSignal() > 0);
        assertEquals("Japan - Tokyo", rowName(page(servers, 0), 2));
        assertEquals(0, vip.get(2).getSignal());
        click(page(servers, 0), 2);
        assertEquals(app.getString(R.string.select_region_server_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(servers.isFinishing());
    }
}
