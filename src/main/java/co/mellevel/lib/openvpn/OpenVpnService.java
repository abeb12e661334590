/*
 * Runs an Android VPN service with two modes: an OpenVPN tunnel, and a block mode that routes all
 * traffic into a tunnel and discards it. onStartCommand picks the mode. OpenVPN startup runs on a
 * background thread that starts a management thread and then a process thread. The callbacks they
 * report through flip the static connected flag, send status broadcasts and update the
 * notification. Route, DNS, address and MTU settings are gathered through addRoute, setLocalIP and
 * similar setters, then used and cleared by openTun. A single static instance, set in onCreate and
 * cleared in onDestroy, backs every static query and control method.
 */
package co.mellevel.lib.openvpn;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import app.proxy.VpnNotificationHelper;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.openvpn.RouteTable.Entry;
import broadcast.BroadcastUtils;
import analytics.Analytics;
import app.remoteconfig.RemoteConfigManager;
import app.proxy.FileUtils;
import co.mellevel.lib.stat.executor.TaskExecutor;
import app.proxy.ActionUtil;
import app.util.DeviceUtils;
import co.mellevel.lib.vpnsdk.R;

import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenVpnService extends VpnService implements OpenVpnTunnel {
    public static final String CLIENT_CONFIG_FILE = "client.conf";
    public static final String TAG = "openvpn";

    public static final int SERVICE_STOPPED_NOTIFICATION_ID = 10000;

    /**
     * Window in milliseconds after the ad click time during which a newly installed package makes
     * AppEventReceiver restart the VPN (5 min = 300000 ms).
     */
    private static final long VPN_INSTALL_RECONNECT_INTERVAL = 5 * 60 * 1000L;
    /**
     * Delay in milliseconds between losing the network while connected and closing the VPN; a
     * value of 0 or less turns the timed stop off.
     */
    private static long VPN_STOP_AFTER_LOST_NETWORK = 5 * 60 * 1000L;

    /**
     * The running service, or null when none exists; the static helpers all go through it.
     */
    private static OpenVpnService _instance;

    /**
     * When true and connected, updateByteCount redraws the notification with traffic figures; set
     * on status 8 and cleared by close and setNotificationVisible(false).
     */
    private boolean displayBytecount;
    /**
     * Static so isConnected can answer without an instance; it is true only while the last
     * reported status was 8.
     */
    private static boolean _connected = false;
    /**
     * Optional intent attached to the tunnel through setConfigureIntent in openTun.
     */
    private static PendingIntent _configIntent = null;
    /**
     * One-shot notification posted by close under SERVICE_STOPPED_NOTIFICATION_ID, then dropped so
     * it is shown only once.
     */
    private static Notification stoppedNotification;
    private LocalBinder binder;

    /**
     * Base session label; openTun appends the tunnel addresses to it.
     */
    private static String vpnSessionName = "OpenVPNService";

    /**
     * The DNS servers, routes, domain and addresses below are filled by the setters during a
     * connection and reset by openTun after the builder reads them.
     */
    private final Vector<String> mDnslist = new Vector<String>();
    private final RouteTable mRoutes = new RouteTable();
    private final RouteTable mRoutesv6 = new RouteTable();
    private String mDomain = null;
    private RDimen mLocalIP = null;
    private String mLocalIPv6 = null;
    private int mMtu;
    /**
     * Configuration string captured by openTun, used by getTunReopenStatus to detect whether a
     * newly pushed configuration differs.
     */
    private String mLastTunCfg;
    /**
     * Set by setLocalIP to its netmask argument; addRoute includes any route whose gateway equals
     * it.
     */
    private String mRemoteGW;
    /**
     * Non-null while an OpenVPN management thread is in charge; isRunning and getVpnStatus read
     * it.
     */
    private OpenVpnManagementThread manager;
    /**
     * Volatile because the block-mode drain loop on an executor thread polls it while close clears
     * it on another thread.
     */
    private volatile boolean blockMode;

    private Handler handler;
    private AppEventReceiver appEventReceiver;
    /**
     * Set by setShuntApps when apps are excluded for self or ad reasons; when true openTun
     * registers AppEventReceiver.
     */
    private boolean shuntTraffic = false;

    public boolean isShuntTraffic() {
        return shuntTraffic;
    }

    /**
     * Called from the management callback with running totals and deltas; only draws while
     * connected and displayBytecount is on, so calls before status 8 or after close do nothing.
     */
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // The traffic line is only drawn while the connection is up (status 8) and the byte count
        // is displayed.
        if (_connected && displayBytecount) {
                // The explicit argument indexes place the rate before the total in each direction;
                // the rate is the delta halved, so diffIn 2048 is shown as a 1024-byte rate next
                // to the formatted total.
                String msg = String.format("↓%2$s/s %1$s - ↑%4$s/s %3$s",
                        ACVpnService.formatByteCount(in, false),
                        ACVpnService.formatByteCount(diffIn / 2, true),
                        ACVpnService.formatByteCount(out, false),
                        ACVpnService.formatByteCount(diffOut / 2, true));
                VpnNotificationHelper.showVpnNotification(this, 8, msg);
        }
    }

    /**
     * Returned by onBind only for the custom bind action, giving in-process clients direct access
     * to the service object.
     */
    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    /**
     * Synchronized on the class so that it pairs with the other static synchronized readers of
     * _instance.
     */
    private static synchronized void setInstance(OpenVpnService service) {
        _instance = service;
    }

    public static OpenVpnService getInstance() {
        return _instance;
    }

    /**
     * Check whether vpn is connected
     *
     * @return true: vpn is connected.
     */
    public static synchronized boolean isConnected() {
        return _instance != null && _connected;
    }

    /**
     * Reports any VPN on the device through the VPN network type, not just this service; before
     * Lollipop it always answers false.
     */
    public static synchronized boolean isAnyVpnConnected(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo vpn = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        return vpn != null && vpn.isConnectedOrConnecting();
    }

    /**
     * Check whether vpn process is running
     *
     * @return true: vpn process is running
     */
    public static synchronized boolean isRunning() {
        // True from the moment a management thread is assigned, which can be before the tunnel is
        // connected.
        return _instance != null && _instance.manager != null;
    }

    /**
     * Get current vpn status
     *
     * @return vpn status code, 0 when not running, 8: connected
     */
    public static int getVpnStatus() {
        // Delegates to the management thread; 0 means no manager exists.
        if (_instance != null && _instance.manager != null) {
            return _instance.manager.getStatus();
        }
        return 0;
    }

    /**
     * Protect socket out of vpn
     *
     * @param fd socket's fd
     * @return true: protect success
     */
    public static synchronized boolean protectSocket(int fd) {
        // All three protect overloads swallow failures and return false, also when there is no
        // instance.
        try {
            if (_instance != null) {
                return _instance.protect(fd);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Protect socket out of vpn
     *
     * @param socket datagram socket
     * @return true: protect success.
     */
    public static synchronized boolean protectSocket(DatagramSocket socket) {
        try {
            if (_instance != null) {
                return _instance.protect(socket);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Protect socket out of vpn
     *
     * @param socket socket object
     * @return true: protect success
     */
    public static synchronized boolean protectSocket(Socket socket) {
        try {
            if (_instance != null) {
                return _instance.protect(socket);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Bind vpn service
     *
     * @param context    Application or Activity
     * @param connection service connection
     * @param autoCreate true: start service early.
     */
    public static void bindVpnService(Context context, ServiceConnection connection, boolean autoCreate) {
        // Binding uses flags 0, so a bind alone does not create the service; autoCreate starts it
        // first so the binding can attach.
        Intent intent = new Intent(context, OpenVpnService.class);
        if (autoCreate) {
            context.startService(intent);
        }
        if (connection != null) {
            try {
                // The custom action makes onBind return LocalBinder instead of the platform VPN
                // binder.
                intent.setAction(ActionUtil.getBindAction(context));
                context.bindService(intent, connection, 0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static void startBlockMode(Context context, List<String> whitelist) {
        startBlockMode(context, whitelist.toArray(new String[0]));
    }

    /**
     * Starts the service with the block extras; onStartCommand routes them to startBlockService,
     * which lets only the listed packages bypass the tunnel.
     */
    public static void startBlockMode(Context context, String[] whiteList) {
        Intent service = new Intent(context, OpenVpnService.class);
        service.putExtra("mode", "block");
        service.putExtra("whiteList", whiteList);
        context.startService(service);
    }

    /**
     * Stop vpn service
     */
    public static synchronized void stopVpnService() {
        // Closing goes through the instance, which also stops the service; with no instance this
        // does nothing.
        if (_instance != null) {
            try {
                _instance.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean DEBUG;

    public static synchronized void enableDebug(boolean on) {
        DEBUG = on;
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static synchronized void setConfigIntent(PendingIntent configIntent) {
        _configIntent = configIntent;
    }

    public static synchronized void setStoppedNotification(Notification notification) {
        stoppedNotification = notification;
    }

    public static synchronized void cancelStoppedNotification() {
        stoppedNotification = null;
    }

    public static void removeStoppedNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(SERVICE_STOPPED_NOTIFICATION_ID);
    }

    /**
     * Set stop timeout after network lost
     *
     * @param timeout seconds
     */
    public static synchronized void setStopTimeAfterNetworkLost(int timeout) {
        // Takes seconds and stores milliseconds, e.g. 120 becomes 120000; 0 disables the timed
        // stop in mNetworkChangeListener.
        VPN_STOP_AFTER_LOST_NETWORK = timeout * 1000;
    }

    public static synchronized void setVpnSessionName(String sessionName) {
        // Empty or null names are ignored so the default label stays.
        if (!TextUtils.isEmpty(sessionName)) {
            vpnSessionName = sessionName;
        }
    }

    public static boolean wouldReconnected() {
        if (_instance != null && _instance.manager != null) {
            // Asks the management thread whether it intends to reconnect; false when none is
            // running.
            return _instance.manager.wouldReconect();
        }
        return false;
    }

    /**
     * Publishes the instance before anything else so the static helpers work at once, and starts
     * listening for connectivity changes that drive the lost-network timeout.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setInstance(this);
        binder = new LocalBinder();
        // Created on the thread running onCreate, so posted stop and restart runnables run there.
        handler = new Handler();
        BroadcastUtils.register(this, mNetworkChangeListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the app's bind action gets the local binder; any other bind, such as the system's
        // VPN binding, goes to the VpnService default.
        String action = intent.getAction();
        if (action != null && action.equals(ActionUtil.getBindAction(this))) {
            return binder;
        } else {
            return super.onBind(intent);
        }
    }

    @Override
    public void onDestroy() {
        // close also unregisters receivers and stops the manager before the instance is cleared.
        super.onDestroy();
        close();
        setInstance(null);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent means a sticky restart after the process was killed; the service stops
        // instead of reconnecting with no parameters.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Block mode returns right away with START_STICKY and never touches the OpenVPN threads.
        if ("block".equalsIgnoreCase(intent.getStringExtra("mode"))) {
            blockMode = true;
            startBlockService(intent.getStringArrayExtra("whiteList"));
            return START_STICKY;
        }

        blockMode = false;
        // mStarting keeps repeated start commands from launching a second startup thread while one
        // is still in progress.
        if (manager == null && !mStarting) {
            mStarting = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The port is read on the worker thread from the final intent; startup does
                    // blocking work and sleeps, so it is kept off the main thread.
                    Port port = (Port) intent.getSerializableExtra("connect_port");
                    startOpenVpn(port);
                }
            }).start();
        }

        return START_STICKY_COMPATIBILITY;
    }

    //-------------------- VPN Openvpn Start --------------------------

    private volatile boolean mStarting = false;
    private final Object mProcessLock = new Object();
    private Thread mProcessThread = null;

    /**
     * Listener shared by the management and process threads; every status and error is rebroadcast
     * with the app's broadcast action.
     */
    private OpenVpnCallback managementListener =
            new OpenVpnCallback() {
                @Override
                public void onByteCount(long in, long out, long diffIn, long diffOut) {
                    updateByteCount(in, out, diffIn, diffOut);
                }

                @Override
                public void onStatus(String target, int status) {
                    // Status 8 is connected; any other value clears the flag before the broadcast
                    // goes out.
                    _connected = (status == 8);
                    Intent intent = new Intent(ActionUtil.getBroadcastAction(OpenVpnService.this));
                    intent.putExtra("status", status);
                    sendBroadcast(intent);
                    // Status 0 tears everything down and removes the foreground notification.
                    if (status == 0) {
                        close();
                        setNotificationVisible(OpenVpnService.this, false);
                    }
                    // A notification failure is logged as an analytics event instead of breaking
                    // the status path.
                    if (status == 8) {
                        try {
                            displayBytecount = true;
                            VpnNotificationHelper.showVpnNotification(OpenVpnService.this, status);
                        } catch (Exception e) {
                            Analytics.logEvent(getApplicationContext(), "notificationHelper showNotification error");
                        }
                    }
                }

                @Override
                public void onError(String target, int code, String msg) {
                    // Errors reuse the status extra for the error code, so receivers read both
                    // extras from one intent shape.
                    Intent intent = new Intent(ActionUtil.getBroadcastAction(OpenVpnService.this));
                    intent.putExtra("status", code);
                    intent.putExtra("error", msg);
                    sendBroadcast(intent);
                }
            };

    /**
     * Stops any earlier process, opens the management interface, then starts the process thread.
     * If the interface cannot be opened, startup is aborted and the service closes.
     */
    private void startOpenVpn(Port port) {
        final String nativeLibraryDir = getApplicationInfo().nativeLibraryDir;
        stopOldOpenVPNProcess();
        OpenVpnManagementThread ovpnManagementThread = new OpenVpnManagementThread(this, managementListener);
        if (ovpnManagementThread.openManagementInterface()) {
            Thread vpnManagement = new Thread(ovpnManagementThread, "OpenVPNManagementThread");
            vpnManagement.start();
            // close is synchronized on the service too, so if it runs during startup it clears
            // mStarting and the new manager is stopped instead of stored.
            synchronized (this) {
                if (!mStarting) {
                    ovpnManagementThread.stopVpn(false);
                    return;
                }
                manager = ovpnManagementThread;
            }
        } else {
            mStarting = false;
            close();
            return;
        }
        //thread to start openvpn process
        OpenVpnProcessThread ovpnThread = new OpenVpnProcessThread(this, managementListener, ActionUtil.buildArgs(this), nativeLibraryDir, OpenVpnServiceProxy.generateConfigs(this, port));
        synchronized (this) {
            // If close or a newer start replaced the manager in the meantime, the process thread
            // is not started for a stale manager.
            if (manager != ovpnManagementThread) {
                return;
            }
            synchronized (mProcessLock) {
                mProcessThread = new Thread(ovpnThread, "OpenVPNProcessThread");
                mProcessThread.start();
            }
            // Cleared only after the process thread exists, so onStartCommand cannot start a
            // second run during this window.
            mStarting = false;
        }
    }

    /**
     * Must run before a new manager is made. The one-second sleep after a successful stopVpn gives
     * the old connection time to wind down before the process thread is interrupted.
     */
    private void stopOldOpenVPNProcess() {
        if (manager != null) {
            if (manager.stopVpn(false)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            manager = null;
        }

        forceStopOpenVpnProcess();
    }

    /**
     * Interrupts the process thread and waits a second before dropping the reference; nothing
     * happens when no thread is recorded.
     */
    public void forceStopOpenVpnProcess() {
        synchronized (mProcessLock) {
            if (mProcessThread != null) {
                mProcessThread.interrupt();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                mProcessThread = null;
            }
        }
    }

    /**
     * Removing first cancels any delayed lost-network stop, so the stop runs once, now, on the
     * handler thread.
     */
    public void processDied() {
        handler.removeCallbacks(stopVpnRunnable);
        handler.post(stopVpnRunnable);
    }

    /**
     * Static so callers without an instance reference can toggle it; hiding also leaves the
     * foreground state and removes its notification.
     */
    public static void setNotificationVisible(Context context, boolean visible) {
        if (_instance != null) {
            _instance.displayBytecount = visible;
            if (!visible) {
                _instance.stopForeground(true);
            }

        }
    }

    /**
     * Reads the remote shunt configuration and excludes apps from the tunnel. Own package if
     * shunt_self, ad apps only when blockAds, and p2p apps always. Only the first two set
     * shuntTraffic.
     */
    public void setShuntApps(VpnService.Builder builder, String sharePkg, boolean blockAds) {
        shuntTraffic = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        JSONObject json = RemoteConfigManager.getInstance().getOnlineJson("vpn_shunt_config.json");
        // No remote config means no exclusions, and shuntTraffic stays false from the reset above.
        if (json == null) return;
        try {
            if (json.optBoolean("shunt_self")) {
                //1. 屏蔽当前包名
                builder.addDisallowedApplication(sharePkg);
                shuntTraffic = true;
            }
            //2. 屏蔽广告包
            JSONArray adApps = json.optJSONArray("ad_apps");
            if (blockAds && adApps != null && adApps.length() > 0) {
                for (int i = 0; i < adApps.length(); i++) {
                    // An exception from any entry, such as a package that is not installed, is
                    // caught below and ends processing of the remaining entries.
                    builder.addDisallowedApplication(adApps.optString(i));
                    shuntTraffic = true;
                }
            }
            //3. 屏蔽P2P包
            JSONArray p2pApps = json.optJSONArray("p2p_apps");
            if (p2pApps != null && p2pApps.length() > 0) {
                for (int i = 0; i < p2pApps.length(); i++) {
                    builder.addDisallowedApplication(p2pApps.optString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Establishes a tunnel that swallows all traffic except for the whitelisted apps. It returns
     * false and stops the service if the platform is too old, permission is missing or setup
     * throws.
     */
    @SuppressLint("NewApi")
    boolean startBlockService(String[] whitelist) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stopSelf();
            return false;
        }

        // A non-null prepare intent means the user has not granted VPN permission, and a service
        // cannot show that dialog.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // VPN permission has not been granted
            stopSelf();
            return false;
        }
        Builder builder = new VpnService.Builder();
        try {
            // Whitelisted apps bypass the tunnel; without a list only this app bypasses it, so
            // everything else is captured.
            if (whitelist != null) {
                for (String mode : whitelist) {
                    builder.addDisallowedApplication(mode);
                }
            } else {
                builder.addDisallowedApplication(getPackageName());
            }
            // The fixed private /24 address plus the default route sends all IPv4 traffic of the
            // non-excluded apps into the tunnel.
            builder.addAddress("172.31.254.254", 24);
            builder.addRoute("0.0.0.0", 0);
            ParcelFileDescriptor parcelFileDescriptor = builder.establish();
            blockTunnel(parcelFileDescriptor);
        } catch (Throwable e) {
            e.printStackTrace();
            stopSelf();
            return false;
        }
        return true;
    }

    /**
     * Reads and discards packets on an executor thread so that captured traffic goes nowhere. Once
     * the loop ends it closes the stream and descriptor and stops the service on the handler
     * thread.
     */
    void blockTunnel(final ParcelFileDescriptor parcelFileDescriptor) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                    // drain and discard all packets while block mode is on
                    while (blockMode) {
                        // blockMode is checked only after each read returns, so after close clears
                        // it the loop ends at the next packet or end of stream.
                        byte[] packet = new byte[4096];
                        if (in.read(packet) < 0) break;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        FileUtils.close(in);
                    }
                    try {
                        parcelFileDescriptor.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                });
            }
        });
    }

    //-------------------- VPN Openvpn END --------------------------

    private void registerReStartReceiver() {
        // Guarded by the field so that it never registers twice; it registers the same
        // package-added filter as registerAppEventReceiver.
        if (appEventReceiver != null) return;
        appEventReceiver = new AppEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        registerReceiver(appEventReceiver, filter);
    }

    /**
     * Acts only within VPN_INSTALL_RECONNECT_INTERVAL after the recorded ad click time. A newly
     * added package with a launch intent closes the VPN, opens that app and schedules a reconnect
     * 10 seconds later.
     */
    private class AppEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || TextUtils.isEmpty(intent.getAction())) return;
            if (System.currentTimeMillis() - VpnAgent.getInstance().getAdClickTime() > VPN_INSTALL_RECONNECT_INTERVAL) {
                return;
            }
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                String packageName = intent.getDataString();
                if (TextUtils.isEmpty(packageName)) return;
                // strip the "package:" prefix
                packageName = packageName.substring(8);
                // The data string has its 8-character "package:" prefix removed, so "package:a.b"
                // becomes "a.b"; packages without a launcher entry are ignored.
                Intent start = getPackageManager().getLaunchIntentForPackage(packageName);
                if (start != null) {
                    OpenVpnService.this.close();
                    OpenVpnService.this.startActivity(start);
                    handler.postDelayed(startVpnRunnable, 10 * 1000);
                    VpnAgent.getInstance().logEvent("vpn_6_install_reconnect_start");
                }
            }
        }
    }

    /**
     * True unless the device country is CN or IR.
     */
    private boolean isMaskGoogle() {
        String code = DeviceUtils.getCountry(this);
        return !code.equals("CN") && !code.equals("IR");
    }

    @Override
    public boolean protect(int socket) {
        if (isDebug()) Log.i(TAG, "Protecting fd out of VPN:" + socket);
        return super.protect(socket);
    }

    /**
     * Synchronized on the service, and the startup critical sections use the same lock. In block
     * mode it only clears the flag that ends the drain loop, unregisters the network listener and
     * stops. Otherwise it resets connection state, stops the manager and posts the stopped
     * notification once.
     */
    private synchronized void close() {
        if (blockMode) {
            blockMode = false;
            BroadcastUtils.unregister(this, mNetworkChangeListener);
            stopSelf();
            return;
        }
        // Clearing mStarting lets startOpenVpn see the close and drop a manager it is about to
        // install.
        mStarting = false;
        _connected = false;
        displayBytecount = false;
        shuntTraffic = false;
        if (manager != null) {
            manager.stopVpn(false);
            manager = null;
        }

        if (stoppedNotification != null) {
            try {
                NotificationManager notificationManager;
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(SERVICE_STOPPED_NOTIFICATION_ID, stoppedNotification);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            stoppedNotification = null;
        }
        synchronized (mProcessLock) {
            // The process thread reference is dropped without an interrupt, so
            // forceStopOpenVpnProcess has nothing left to act on afterwards.
            mProcessThread = null;
        }
        BroadcastUtils.unregister(this, mNetworkChangeListener);
        unregisterAppEventReceiver();
        stopSelf();
    }

    @Override
    public void onRevoke() {
        close();
        VpnAgent.getInstance().logEvent("vpn_5_unactive_disconnect", "reason", "revoke");
        stopSelf();
    }

    /**
     * Check whether network is connected.
     *
     * @param context Application or Activity
     * @return true: network is connected.
     */
    private static boolean isNetworkConnected(Context context) {
        // Reports connected when the check throws, so an error never schedules a lost-network
        // stop.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null) return false;
            return netInfo.isConnected();
        } catch (Throwable e) {
            if (isDebug()) Log.w(TAG, "Check network exception:" + e.getMessage());
            return true;
        }
    }

    /**
     * Runs on the handler after the lost-network delay or from processDied; isNetWorkClose tells
     * whether to log the no-network reason, and is reset after logging.
     */
    private Runnable stopVpnRunnable = new Runnable() {
        @Override
        public void run() {
            close();
            if (isNetWorkClose) {
                VpnAgent.getInstance().logEvent("vpn_5_unactive_disconnect", "reason", "no_network");
                isNetWorkClose = false;
            }
        }
    };

    /**
     * Posted 10 seconds after an install-triggered close; reconnects to the selected node and
     * records the reconnect time.
     */
    private Runnable startVpnRunnable = new Runnable() {
        @Override
        public void run() {
            VpnAgent vpnAgent = VpnAgent.getInstance();
            Port defaultNode = vpnAgent.getSelectedNode();
            vpnAgent.reconnect(defaultNode);
            vpnAgent.setAutoReConnect(true);
            vpnAgent.setInstallReconnectTime(System.currentTimeMillis());
        }
    };

    private boolean isNetWorkClose = false;
    /**
     * Network back cancels any pending stop. Network lost while connected (status 8) restarts the
     * countdown, so repeated loss events push the stop later instead of stacking.
     */
    private BroadcastReceiver mNetworkChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkConnected(context)) {
                handler.removeCallbacks(stopVpnRunnable);
                isNetWorkClose = false;
            } else if (VPN_STOP_AFTER_LOST_NETWORK > 0) {
                int status = getVpnStatus();
                if (status == 8) {
                    handler.removeCallbacks(stopVpnRunnable);
                    handler.postDelayed(stopVpnRunnable, VPN_STOP_AFTER_LOST_NETWORK);
                    isNetWorkClose = true;
                }
            }
        }
    };

    /**
     * Collected until openTun hands them to the builder and clears the list.
     */
    public void addDNS(String dns) {
        mDnslist.add(dns);
    }

    /**
     * Only the first domain is kept until openTun resets it.
     */
    public void setDomain(String domain) {
        if (mDomain == null) mDomain = domain;
    }

    /**
     * Adds the route as included in the tunnel.
     */
    public void addRoute(RDimen route) {
        mRoutes.add(route, true);
    }

    public void addRoute(String dest, String mask, String gateway, String device) {
        RDimen route = new RDimen(dest, mask);
        boolean include = isAndroidTunDevice(device);

        // The gateway is treated as a single /32 host so it can be tested for containment in the
        // local subnet.
        Entry gatewayIP = new Entry(new RDimen(gateway, 32), false);
        if (mLocalIP == null) {
            return;
        }
        Entry localNet = new Entry(mLocalIP, true);
        boolean localRoute = localNet.contains(gatewayIP);
        if (localRoute)
            include = true;

        if (gateway != null && (gateway.equals("255.255.255.255") || gateway.equals(mRemoteGW)))
            include = true;

        mRoutes.add(route, include);
    }

    /**
     * Expects "address/prefix"; a host that cannot be resolved is skipped without adding anything.
     */
    public void addRoutev6(String network, String device) {
        String[] v6parts = network.split("/");
        boolean included = isAndroidTunDevice(device);

        try {
            Inet6Address ip = (Inet6Address) InetAddress.getAllByName(v6parts[0])[0];
            int mask = Integer.parseInt(v6parts[1]);
            mRoutesv6.addV6(ip, mask, included);
        } catch (UnknownHostException e) {
        }
    }

    /**
     * Records the tunnel address, MTU and remote gateway; derives a /30 or /31 length when the
     * netmask argument is a peer address in the same small subnet, and adds the interface's own
     * subnet as a route.
     */
    public void setLocalIP(String local, String netmask, int mtu, String mode) {
        mLocalIP = new RDimen(local, netmask);
        mMtu = mtu;
        mRemoteGW = null;

        long netMaskAsInt = RDimen.parseLong(netmask);

        // A length of 32 with a non-all-ones netmask is read as a point-to-point peer address
        // rather than a mask.
        if (mLocalIP.len == 32 && !netmask.equals("255.255.255.255")) {
            // use /30 (net30) or /31 when both addresses fall into the same such subnet
            int masklen;
            long mask;
            if ("net30".equals(mode)) {
                masklen = 30;
                // Masks -4 and -2 clear the low two or one bits, so with net30 local .6 and peer
                // .5 both become .4 and the length becomes 30.
                mask = -4L;
            } else {
                mask = -2L;
                masklen = 31;
            }

            if ((netMaskAsInt & mask) == (mask & mLocalIP.getLong())) {
                mLocalIP.len = masklen;
            } else {
                mLocalIP.len = 32;
            }
        }

        // add a route for the interface's own subnet
        if (mLocalIP.len <= 31 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            RDimen interfaceRoute = new RDimen(mLocalIP.ip, mLocalIP.len);
            // Normalizing clears host bits so the route starts at the network address.
            interfaceRoute.normalize();
            addRoute(interfaceRoute);
        }

        // Set last, so the addRoute call above still sees it as null.
        mRemoteGW = netmask;
    }

    /**
     * "(null)" and "vpnservice-tun" are counted as the tunnel device alongside any name starting
     * with "tun".
     */
    private boolean isAndroidTunDevice(String device) {
        return device != null && (device.startsWith("tun") || "(null)".equals(device) || "vpnservice-tun".equals(device));
    }

    public void setLocalIPv6(String ipv6addr) {
        mLocalIPv6 = ipv6addr;
    }

    /**
     * The native list is flat triples of interface, destination and mask. Except loopback, tun,
     * rmnet and the tunnel's own address, each one becomes an excluded route so LAN traffic stays
     * off the VPN. Needs mLocalIP to be set.
     */
    private void addLocalNetworksToRoutes() {
        String[] localRoutes = NativeUtils.getIfconfig();
        for (int i = 0; i < localRoutes.length; i += 3) {
            String intf = localRoutes[i];
            String dst = localRoutes[i + 1];
            String mask = localRoutes[i + 2];
            if (intf != null && !intf.equals("lo") && !intf.startsWith("tun") && !intf.startsWith("rmnet") && dst != null && mask != null) {
                if (!dst.equals(mLocalIP.ip) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    mRoutes.add(new RDimen(dst, mask), false);
                }
            }
        }
    }

    /**
     * Builds and establishes the tunnel from the collected settings and returns null on missing
     * addresses, a rejected address or a failed establish. The settings are cleared afterwards, so
     * each call needs a freshly pushed configuration.
     */
    public ParcelFileDescriptor openTun() {
        Builder builder = new Builder();
        // At least one address family is required; with neither the builder would have nothing to
        // set up.
        if (mLocalIP == null && mLocalIPv6 == null) {
            return null;
        }
        if (mLocalIP != null) {
            addLocalNetworksToRoutes();// keep local networks out of the tunnel
            try {
                builder.addAddress(mLocalIP.ip, mLocalIP.len);
            } catch (IllegalArgumentException iae) {
                return null;
            }
        }
        if (mLocalIPv6 != null) {
            String[] ipv6parts = mLocalIPv6.split("/");
            try {
                builder.addAddress(ipv6parts[0], Integer.parseInt(ipv6parts[1]));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        for (String dns : mDnslist) {
            try {
                builder.addDnsServer(dns);
            } catch (IllegalArgumentException ingored) {
                //Sometimes android doesn't accept the address
            }
        }


        // KitKat releases before 4.4.3 get an MTU of at least 1280
        String version = Build.VERSION.RELEASE;
        // On KitKat releases other than 4.4.3 through 4.4.6 the MTU is raised to 1280 when lower,
        // e.g. a pushed 1200 becomes 1280; elsewhere the pushed value is used.
        if (Build.VERSION.SDK_INT == 19
                && !version.startsWith("4.4.3") && !version.startsWith("4.4.4")
                && !version.startsWith("4.4.5") && !version.startsWith("4.4.6")) {
            if (mMtu < 1280) {
                builder.setMtu(1280);
            } else {
                builder.setMtu(mMtu);
            }
        } else {
            builder.setMtu(mMtu);
        }


        // The included routes from the IPv4 and IPv6 tables are read before the Samsung
        // adjustment, which may add to the IPv4 collection.
        Collection<Entry> positiveIPv4Routes = mRoutes.getPositiveRoutes();
        Collection<Entry> positiveIPv6Routes = mRoutesv6.getPositiveRoutes();

        // on Samsung devices make sure the first DNS server is routed through the tunnel
        if ("samsung".equals(Build.BRAND)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && mDnslist.size() >= 1) {
            try {
                // The first DNS server as a /32 route is added only if no included route already
                // covers it.
                Entry dns = new Entry(new RDimen(mDnslist.get(0), 32), true);
                boolean found = false;
                for (Entry route : positiveIPv4Routes) {
                    if (route.contains(dns)) {
                        found = true;
                    }
                }
                if (!found) {
                    positiveIPv4Routes.add(dns);
                }
            } catch (Exception e) {
            }
        }

        Entry multicastRange = new Entry(new RDimen("224.0.0.0", 3), true);

        for (Entry route : positiveIPv4Routes) {
            try {
                if (!multicastRange.contains(route)) {
                    builder.addRoute(route.getIPv4Address(), route.prefixLength);
                }
            } catch (IllegalArgumentException iae) {
            }
        }

        for (Entry route6 : positiveIPv6Routes) {
            try {
                builder.addRoute(route6.getIPv6Address(), route6.prefixLength);
            } catch (IllegalArgumentException iae) {
            }
        }

        if (mDomain != null) {
            builder.addSearchDomain(mDomain);
        }

        // Ad apps are excluded only when isShuntGoogle is true; exclusions that set shuntTraffic
        // also arm the install receiver.
        setShuntApps(builder, getPackageName(), isShuntGoogle());
        if (shuntTraffic) {
            registerAppEventReceiver();
        }

        String sessionName = vpnSessionName;
        if (mLocalIP != null && mLocalIPv6 != null)
            sessionName = getString(R.string.session_ipv6string, sessionName, mLocalIP, mLocalIPv6);
        else if (mLocalIP != null)
            sessionName = getString(R.string.session_ipv4string, sessionName, mLocalIP);

        builder.setSession(sessionName);
        // Captured before the reset because the string reads the fields that are cleared next;
        // getTunReopenStatus compares later configurations against it.
        mLastTunCfg = getTunConfigString();

        // Reset information
        mDnslist.clear();
        mRoutes.clear();
        mRoutesv6.clear();
        mLocalIP = null;
        mLocalIPv6 = null;
        mDomain = null;
        if (_configIntent != null)
            builder.setConfigureIntent(_configIntent);


        try {
            // A null descriptor is turned into an exception that the catch below turns into a null
            // return.
            ParcelFileDescriptor pfd = builder.establish();
            if (pfd == null)
                throw new NullPointerException("Android establish() method returned null (Really broken network configuration?)");
            return pfd;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Concatenates addresses, included and excluded routes of both families, DNS list, domain and
     * MTU, so two equal configurations give equal strings.
     */
    private String getTunConfigString() {
        // The format of the string is not important, only that
        // two identical configurations produce the same result
        String cfg = "TUNCFG UNQIUE STRING ips:";

        if (mLocalIP != null)
            cfg += mLocalIP.toString();
        if (mLocalIPv6 != null)
            cfg += mLocalIPv6;

        cfg += "routes: " + TextUtils.join("|", mRoutes.getRoutes(true)) + TextUtils.join("|", mRoutesv6.getRoutes(true));
        cfg += "excl. routes:" + TextUtils.join("|", mRoutes.getRoutes(false)) + TextUtils.join("|", mRoutesv6.getRoutes(false));
        cfg += "dns: " + TextUtils.join("|", mDnslist);
        cfg += "domain: " + mDomain;
        cfg += "mtu: " + mMtu;
        return cfg;
    }

    /**
     * NOACTION when the newly collected settings match the last tunnel. Otherwise KitKat releases
     * outside 4.4.3 to 4.4.6 get OPEN_AFTER_CLOSE and all other versions OPEN_BEFORE_CLOSE,
     * matching the MTU rule in openTun.
     */
    public String getTunReopenStatus() {
        String currentConfiguration = getTunConfigString();
        if (currentConfiguration.equals(mLastTunCfg))
            return "NOACTION";
        else {
            String version = Build.VERSION.RELEASE;
            if (Build.VERSION.SDK_INT == 19
                    && !version.startsWith("4.4.3") && !version.startsWith("4.4.4")
                    && !version.startsWith("4.4.5") && !version.startsWith("4.4.6")) {
                return "OPEN_AFTER_CLOSE";
            } else {
                return "OPEN_BEFORE_CLOSE";
            }
        }
    }

    /**
     * Guarded so a second openTun in the same session does not register the receiver again.
     */
    private void registerAppEventReceiver() {
        if (appEventReceiver != null) return;
        appEventReceiver = new AppEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        registerReceiver(appEventReceiver, filter);
    }

    /**
     * Called from close; clearing the field lets a later openTun register a fresh receiver.
     */
    private void unregisterAppEventReceiver() {
        if (appEventReceiver != null) {
            unregisterReceiver(appEventReceiver);
            appEventReceiver = null;
        }
    }

    /**
     * Decides whether ad apps are excluded. With a known country it is true unless CN or IR. With
     * an empty country it falls back to the default locale, e.g. zh_TW gives false while zh_CN and
     * en_US give true.
     */
    private boolean isShuntGoogle() {
        String country = DeviceUtils.getCountry(this);
        boolean result = !country.equals("CN") && !country.equals("IR");
        if ("".equals(country)) {
            String language = "";
            String countryCode = "";
            // Android N and later read the first entry of the locale list; older versions use the
            // single default locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                language = LocaleList.getDefault().get(0).getLanguage();
                countryCode = LocaleList.getDefault().get(0).getCountry();
            } else {
                language = Locale.getDefault().getLanguage();
                countryCode = Locale.getDefault().getCountry();
            }

            result = (!"zh".equalsIgnoreCase(language) || countryCode.equalsIgnoreCase("CN"))
                    && !"IR".equalsIgnoreCase(language);
        }
        return result;
    }
}
