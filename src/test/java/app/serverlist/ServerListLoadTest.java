package app.serverlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.proxy.ActionUtil;
import app.proxy.ConfigLock;
import app.proxy.Prefs;
import app.proxy.UserState;
import app.support.AppPrefStore;
import broadcast.BroadcastUtils;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.TaskExecutor;
import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;
import server.Backend;

/**
 * The server list load against the backend stand-in: activation, the list, the filter, the
 * pings (its loopback responders answer; one server's port is closed) and what the load ends in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListLoadTest {

    private static Backend backend;
    private static JsonObject defaultList;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<STEP> steps = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void backend() throws Exception {
        backend = Backend.start();
        backend.applySettings();
        defaultList = backend.serverList.deepCopy();
        // The remote config turns the ping report on, and samples every API call for the proxy
        // summary (whose Do53 lookup finds no DNS server here, so the API's own node takes it).
        System.setProperty("remoteconfig.server_config", "{\"report\":1}");
        System.setProperty("remoteconfig.summary_config", "{\"url\":\"http://127.0.0.1/\","
                + "\"countries\":{\"all\":{\"sample_rate_by_api\":{\"all\":1}}}}");
    }

    /**
     * The app's stores are static and outlive each test's Application: once the test's loads have
     * ended they are emptied, so that the next test starts as a fresh install.
     */
    @After
    public void uninstall() throws InterruptedException {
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
        BroadcastUtils.register(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The profile fetch that a load starts beside it sends its own step.
                STEP step = (STEP) intent.getSerializableExtra("step");
                if (step != STEP.STEP_REFRESH_USER_INFO) {
                    steps.add(step);
                }
            }
        }, new IntentFilter(ActionUtil.getStepAction(app)));
    }

    /** Runs the main looper until the load has ended in STEP_FINISH or an authorization failure. */
    private void waitForLoad() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!steps.contains(STEP.STEP_FINISH) && !steps.contains(STEP.STEP_FAIL_TO_AUTHORIZE)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        while (ServerListLoader.isBusy() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start: launch, consent, and the load that the consent starts. */
    private MainActivity consent() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_agree).performClick();
        waitForLoad();
        return activity;
    }

    private void load() throws InterruptedException {
        steps.clear();
        TaskExecutor.getInstance().execute(new ServerListLoader(app, Priority.HIGH, true));
        waitForLoad();
    }

    @Test
    public void firstLoadAfterConsentActivatesPingsReportsAndHomeShowsTheBest() throws Exception {
        MainActivity activity = consent();
        assertTrue(UserState.currentUser.userId > 1000);
        assertEquals(Arrays.asList(STEP.STEP_ACTIVATE, STEP.STEP_ACTIVATE_SUCCESS, STEP.STEP_GET_SERVER,
                STEP.STEP_GET_SERVER_FROM_API, STEP.STEP_GET_SERVER_SUCCESS, STEP.STEP_FILTER_SERVER,
                STEP.STEP_FILTER_SERVER_SUCCESS, STEP.STEP_PING_SERVER_IPSEC, STEP.STEP_PING_SERVER_SUCCESS_IPSEC,
                STEP.STEP_PING_SERVER, STEP.STEP_PING_SERVER_SUCCESS, STEP.STEP_FINISH), steps);
        // The German server's port is closed: only the answering US one is kept, with its delay.
        assertEquals(1, UserState.ovServers.size());
        VpnServer best = UserState.ovServers.get(0);
        assertEquals("US", best.flag.toUpperCase());
        assertTrue(best.delay > 0);
        assertEquals(1, UserState.ipsecServers.size());

        // The ping report reaches the backend: the US server valid, the German one invalid.
        long end = System.currentTimeMillis() + 10_000;
        while (backend.reports("/mms/servers/v2/ping_result").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<JsonObject> reports = backend.reports("/mms/servers/v2/ping_result");
        JsonObject report = reports.get(reports.size() - 1);
        assertEquals(UserState.currentUser.userId, report.get("user_id").getAsInt());
        assertEquals(1, report.getAsJsonArray("valid").size());
        assertEquals(1, report.getAsJsonArray("invalid").size());
        assertEquals(1, report.getAsJsonArray("valid_ipsec").size());

        // Home shows the picked server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TextView name = activity.findViewById(R.id.tv_server_name);
        assertEquals("United States - New York", name.getText().toString());

        // The proxy summary of the calls goes up on its next round.
        end = System.currentTimeMillis() + 10_000;
        while (backend.reports("/mms/report/v2/proxy_summary").isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        JsonObject summary = backend.reports("/mms/report/v2/proxy_summary").get(0);
        assertTrue(summary.getAsJsonArray("data").toString().contains("/mms/servers/v2/list"));
    }

    @Test
    public void aListThatFailsEndsInItsStepAndTheNextLoadTriesAgain() throws Exception {
        backend.serverListStatus = 500;
        consent();
        assertEquals(Arrays.asList(STEP.STEP_ACTIVATE, STEP.STEP_ACTIVATE_SUCCESS, STEP.STEP_GET_SERVER,
                STEP.STEP_GET_SERVER_FAILED, STEP.STEP_FINISH), steps);

        // A body that holds no server list.
        backend.serverListStatus = 200;
        backend.serverList = JsonParser.parseString("{\"servers\":\"none\"}").getAsJsonObject();
        load();
        assertEquals(Arrays.asList(STEP.STEP_GET_SERVER, STEP.STEP_GET_SERVER_FAILED, STEP.STEP_FINISH), steps);

        backend.serverList = defaultList;
        load();
        assertTrue(steps.contains(STEP.STEP_GET_SERVER_FROM_API));
        assertEquals(1, UserState.ovServers.size());

        // A token the backend no longer knows (HTTP 461; the profile was fetched just now, so no
        // fetch runs beside the load): the user is dropped, and the next load activates again.
        int userId = UserState.currentUser.userId;
        UserState.currentUser.token = "forgotten";
        Prefs.setServerListUpdateTime(app, 0L);
        Prefs.putLong(app, "profile_fetch_time", System.currentTimeMillis());
        load();
        assertEquals(Arrays.asList(STEP.STEP_GET_SERVER, STEP.STEP_FAIL_TO_AUTHORIZE), steps);
        assertNull(UserState.currentUser);
        load();
        assertEquals(STEP.STEP_ACTIVATE_SUCCESS, steps.get(1));
        assertTrue(steps.contains(STEP.STEP_GET_SERVER_FROM_API));
        assertEquals(userId, UserState.currentUser.userId);
    }
}
