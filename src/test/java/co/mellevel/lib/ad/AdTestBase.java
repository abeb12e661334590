/*
 * Sets up and tears down the ad tests. Once per class it serves a 320×200 PNG from a loopback HTTP
 * server and writes the ad ids, placements, house ad, return interval and daily cap as
 * remoteconfig system properties. Before each test it clears stored preferences, marks the policy
 * agreed, syncs Android's clock with the real one and runs AppContext's post-agreement
 * initialisation. After each test it closes every activity it started, newest first. start, home,
 * idle and waitUntil are the helpers subclasses use to open screens and move the main looper
 * forward.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.support.AppPrefStore;
import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;

/**
 * The ad config of the ad tests, given as remote config: the house native ad ("native_home") with
 * its image on a loopback HTTP server, and SDK ads whose stand-ins never fill (Unity's
 * interstitial at the connection points, Pangle's banner in the home banner slot). An agreed
 * user's app, started as AppContext starts it.
 */
public abstract class AdTestBase {
    /**
     * Shared by every test of a class; started in serveTheImageAndConfig and stopped in
     * stopServer.
     */
    private static HttpServer server;
    /**
     * Each controller that start creates is kept here in start order, so closeActivities can close
     * them in reverse.
     */
    protected final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @BeforeClass
    public static void serveTheImageAndConfig() throws Exception {
        // A new TYPE_INT_RGB image is all black; only its size matters, since the tests check a
        // decoded width of 320.
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system choose a free port, which is read back below; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ad.png", exchange -> {
            // The body's length is known up front, so a fixed-length response is declared.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        server.start();
        // The same URL serves as the house ad's image and as its click target.
        String imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad.png";
        System.setProperty("remoteconfig.platform_ad_id_config", "{\"id_config\":{"
                + "\"house\":{\"id\":\"house-native\",\"type\":\"native_home\"},"
                + "\"unity\":{\"id\":\"unity-full\",\"type\":\"full_unity\"},"
                + "\"pangle\":{\"id\":\"pangle-banner\",\"type\":\"banner_pangle\"}}}");
        // Each placement lists one ad key with 0. The timings load splash at app_launch and
        // banner_home at banner_launch, and show the connected placement at connected.
        System.setProperty("remoteconfig.platform_ad_config", "{\"placements\":{"
                + "\"splash\":{\"ads\":[[\"house\",0]]},\"return_app\":{\"ads\":[[\"house\",0]]},"
                + "\"app_exit\":{\"ads\":[[\"house\",0]]},\"connected\":{\"ads\":[[\"unity\",0]]},"
                + "\"disconnected\":{\"ads\":[[\"unity\",0]]},\"banner_home\":{\"ads\":[[\"pangle\",0]]}},"
                + "\"timings\":{\"app_launch\":{\"load\":{\"placement_config\":[{\"placements\":{\"splash\":[]}}]}},"
                + "\"banner_launch\":{\"load\":{\"placement_config\":[{\"placements\":{\"banner_home\":[]}}]}},"
                + "\"connected\":{\"show\":{\"placement\":\"connected\"}}}}");
        System.setProperty("remoteconfig.home_ad_config", "{\"home_ad\":[{\"content_id\":\"c1\","
                + "\"ad_name\":\"Fast Cleaner\",\"ad_desc\":\"Frees space in one tap\",\"action\":\"Install\","
                + "\"image_name\":\"c1.png\",\"image_url\":\"" + imageUrl + "\",\"ad_click\":\"" + imageUrl + "\"}]}");
        System.setProperty("remoteconfig.return_app_ad_config", "{\"timeintervals\":1}");
        // Caps app_exit at one show a day, the cap the exit test runs into on its second back
        // press.
        System.setProperty("remoteconfig.ad_limit_config", "{\"day_max_count\":{\"app_exit\":1}}");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void agreedUser() {
        Application app = RuntimeEnvironment.getApplication();
        // The store can be null before any write; clearing it drops preferences left by earlier
        // tests in the same process.
        if (AppPrefStore.store != null) {
            AppPrefStore.store.clear();
        }
        AppPrefStore.putBoolean(app, "key_policy_agreed", true);
        // The app stamps ad shows with the real clock: Android's "today" follows it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ((AppContext) app).initAfterPolicyAgreed();
        // Runs work posted during initialisation without advancing the clock.
        idle(0);
    }

    /** Each test's activities end with it: the lifecycle trackers are process-wide. */
    @After
    public void closeActivities() {
        // Reverse order closes the most recent activity, the one on top, before those beneath it.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).close();
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        // 100 ms of looper time lets posted startup work run before the caller inspects the
        // activity.
        idle(100);
        return controller.get();
    }

    /** The splash (with the house ad) and its countdown, then home. */
    protected MainActivity home() throws InterruptedException {
        MainActivity activity = start(MainActivity.class, null);
        // The id is absent until the config has been read, so containsKey is checked before get.
        waitUntil(() -> AdConfigManager.adsById.containsKey("house-native")
                && AdConfigManager.adsById.get("house-native").isLoaded());
        // 8 s of looper time covers the splash countdown, after which home's view must be present.
        idle(8000);
        assertNotNull(activity.findViewById(R.id.iv_menu_open));
        return activity;
    }

    protected static void idle(long ms) {
        // idleFor advances the main looper's clock by ms and runs every task due within that span;
        // 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Unlike idleUntil in VpnConnectTest, this asserts the condition at the end, so a 10-second
     * timeout fails the test here.
     */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(0);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
