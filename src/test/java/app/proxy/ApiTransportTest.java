package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.ServerListApi;
import app.remoteconfig.RemoteConfigManager;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.Http422Exception;
import server.Backend;

/**
 * The API transport that the server list load rests on: UrlEngine pings the configured nodes
 * (GET /mms/ping/v1/ping) and keeps those that answer; BaseApiServiceDelegate's answer to a
 * node's status. Two nodes answer: the backend stand-in, and a node that answers every call with
 * the status the test gives it; a third address answers nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTransportTest {

    private static final String PATH = "/mms/servers/v2/list";
    private static Backend backend;
    private static volatile int nodeStatus = 200;
    private static final List<String> nodeCalls = new CopyOnWriteArrayList<>();
    private static String nodeUrl;
    private static String deadUrl;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() throws Exception {
        backend = Backend.start();
        backend.applySettings();
        HttpServer node = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        node.createContext("/", exchange -> {
            nodeCalls.add(exchange.getRequestURI().getPath());
            byte[] body = ("{\"code\":" + nodeStatus + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(nodeStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        node.start();
        nodeUrl = "http://127.0.0.1:" + node.getAddress().getPort() + "/";
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            deadUrl = "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
        System.setProperty("remoteconfig.proxy_server_config", "{\"version\":2,\"server\":["
                + "{\"addr\":\"" + backend.baseUrl() + "\",\"cert\":\"ignore\"},"
                + "{\"addr\":\"" + nodeUrl + "\",\"cert\":\"ignore\"},"
                + "{\"addr\":\"" + deadUrl + "\",\"cert\":\"ignore\"}]}");
    }

    /** The next call starts at the node with this address. */
    private void startAt(String url) {
        for (int i = 0; i < 3; i++) {
            UrlEngine.setBestIndex(i);
            if (url.equals(UrlEngine.getVpnProxy(app, PATH, 0).getAddrWithPort())) {
                return;
            }
        }
        fail("no node " + url);
    }

    @Test
    public void thePingKeepsTheAnsweringNodesAndEachStatusHasItsRule() throws Exception {
        RemoteConfigManager.getInstance().updateOnlineConfig(app, 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        UrlEngine.addBackupApiServer(app);
        long end = System.currentTimeMillis() + 10_000;
        while (ProxyPrefs.getBestProxies(app).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        String best = ProxyPrefs.getBestProxies(app);
        assertTrue(best.contains(backend.baseUrl()));
        assertTrue(best.contains(nodeUrl));
        assertFalse(best.contains(deadUrl));
        assertTrue(nodeCalls.contains("/mms/ping/v1/ping"));

        startAt(backend.baseUrl());
        UserState.currentUser = AppUtils.activate(app);

        // 404 and 502 move the call on to the next node.
        nodeStatus = 502;
        startAt(nodeUrl);
        assertNotNull(ServerListApi.requestServerList(app, "{}"));
        assertEquals(1, Collections.frequency(nodeCalls, PATH));

        // 422 reaches the caller with the answer's body; no other node is asked.
        nodeStatus = 422;
        startAt(nodeUrl);
        try {
            ServerListApi.requestServerList(app, "{}");
            fail();
        } catch (Http422Exception e) {
            assertEquals("{\"code\":422}", e.getMessage());
        }

        // 461: the user is refused (the loader then drops it and activates again).
        nodeStatus = 461;
        startAt(nodeUrl);
        try {
            ServerListApi.requestServerList(app, "{}");
            fail();
        } catch (AuthorizeException expected) {
        }

        // Any other failure ends the call with no answer after the one node.
        nodeStatus = 500;
        startAt(nodeUrl);
        assertNull(ServerListApi.requestServerList(app, "{}"));
        assertEquals(4, Collections.frequency(nodeCalls, PATH));
    }
}
