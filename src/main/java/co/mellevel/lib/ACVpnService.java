/*
 * Runs the device VPN service. A start intent names a protocol and carries a chosen Port, and the
 * service uses them to start one engine: an IPsec proxy, an OpenVPN proxy or an SSR proxy. It then
 * turns that engine's status, error and byte-count callbacks into app broadcasts and foreground
 * notifications. The single live instance is held in a static field, and static flags mirror the
 * latest engine status so callers without a reference can query it. onStartCommand creates each
 * engine lazily through reflection and refuses ports last connected more than a minute ago. Static
 * maps collect sockets that must bypass the tunnel and protect them on registration and again on
 * demand.
 */
package co.mellevel.lib;

import app.ssr.SsrConfig;
import ssr.SsrProxy;

import app.util.DeviceUtils;
import app.util.Logger;

import broadcast.BroadcastUtils;

import app.proxy.ActionUtil;
import app.proxy.AppUtils;
import app.proxy.ConfigLock;
import support.DisallowedApps;
import support.FeatureSwitch;
import app.proxy.FileUtils;
import app.proxy.UserState;
import support.VpnLifecycle;
import app.proxy.VpnNotificationHelper;

import vpn.core.ActionCallback;

import app.remoteconfig.RemoteConfigManager;

import serverlist.ActionCallbackFactory;
import serverlist.LogUploader;
import app.serverlist.ProxyProvider;

import analytics.Analytics;

import res.R;

import wireguard.WireGuardManager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.SSRNodeInfo;
import co.mellevel.lib.openvpn.OpenVpnServiceProxy;
import co.mellevel.lib.openvpn.OpenVpnCallback;
import co.mellevel.lib.openvpn.OpenVpnProxy;
import co.mellevel.lib.strongswan.CharonVpnServiceProxy;

import com.github.shadowsocks.bg.SSRVpnServiceProxy;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ACVpnService extends VpnService implements VpnLifecycle.Listener, OpenVpnCallback {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null before the service is created and
     * after it is destroyed; the static helpers reach the running service only through it.
     */
    private static volatile ACVpnService instance;
    /**
     * Becomes true only through a connected status (8 in onStatus, 12 or 14 in broadcastStatus);
     * close clears it, and isConnected also requires a live instance.
     */
    private static volatile boolean connected = false;
    /**
     * Set true when a start succeeds or status 9 arrives, and false on start failures and on
     * statuses 8, 12 and 14; updateNotification reads it to decide whether to keep the foreground
     * notification.
     */
    private static volatile boolean active = false;

    /**
     * Guards both socket maps; every access to them below happens while holding this lock.
     */
    private static final Object socketLock = new Object();
    /**
     * Sockets are grouped under an owner key, so removeProtectedSockets can drop all of one
     * owner's sockets in one call; each list holds a given socket once.
     */
    private static final Map<Object, List<DatagramSocket>> protectedUdpSockets = new HashMap<>();
    private static final Map<Object, List<Socket>> protectedTcpSockets = new HashMap<>();
    /**
     * Passed to every Builder made by createBuilder.
     */
    private static PendingIntent configureIntent;
    private static volatile boolean enabled = false;

    /**
     * Each engine is created on the first start for its protocol and then reused; close,
     * autoDisconnect and the static checks read these fields outside onStartCommand.
     */
    private volatile OpenVpnProxy openVpnProxy;
    private volatile co.mellevel.lib.strongswan.StrongSwanProxy strongSwanProxy;
    private volatile SsrProxy ssrProxy;
    private LocalBinder binder;
    private Handler handler;

    /**
     * True once onStartCommand gets a non-null intent; autoDisconnect(false) clears it so later
     * non-forced updates show only the -1 state.
     */
    private volatile boolean serviceStarted;

    /**
     * Sets the activity class used by the VPN notification.
     *
     * @param cls the activity class for the notification
     */
    public static void setMainActivity(Class<?> cls) {
        VpnNotificationHelper.setNotificationActivity(cls);
    }

    /**
     * Synchronized on the class, like the other static setters, so the intent is swapped
     * atomically with respect to them.
     */
    public static synchronized void setConfigureIntent(PendingIntent intent) {
        configureIntent = intent;
    }

    public static synchronized void setSessionTag(String tag) {

    }

    private static synchronized void setInstance(ACVpnService instance) {
        ACVpnService.instance = instance;
    }

    public static void setEnabled(boolean enabled) {
        ACVpnService.enabled = enabled;
    }

    /**
     * Update notification with status code.
     *
     * @param state the status code
     * @param force skip the started and active checks
     */
    private void updateNotification(int state, boolean force) {
        // Before any start command, a non-forced update shows state -1 instead of the requested
        // one. For example, a status 8 that arrives before onStartCommand displays -1.
        if (!serviceStarted && !force) {
            VpnNotificationHelper.showVpnNotification(this, -1);
            return;
        }

        // onStatus sets active false just before it passes status 8, and broadcastStatus does the
        // same for 12 and 14. Those three states are exempted here so they can still show while
        // the VPN is inactive; every other state drops the foreground notification.
        if (!active && state != 8 && state != 12 && state != 14 && !force) {
            // 如果当前 vpn 未激活, 则只取消通知.
            stopForeground(true);
            return;
        }

        if (state == 0 && !force) {
            // 如果是断开过程中, 只在 NotRestart 状态时才取消通知.
            if (autoReconnect) {
                return;
            } else {
                // 取消状态栏通知
                stopForeground(true);
                return;
            }
        }

        // Reached for started, active, non-zero states, or whenever force is set by
        // onStartCommand's foreground extra.
        VpnNotificationHelper.showVpnNotification(this, state);
    }

    /**
     * Counts seconds of low download speed; the timer is null when no slow period is being timed.
     */
    private Timer timer;
    private int slowCounter = 0;
    /**
     * The task fires at once and then every second, raising the counter by one until it reaches
     * 60. On the tick that finds 60, it shows the -2 notice and moves the counter to 61, after
     * which it stays put. The notice therefore appears once, about 60 seconds after the slow
     * period began.
     */
    private void startSlowTimer() {
        this.timer = new Timer();
        slowCounter = 0;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (slowCounter == 60) {
                    VpnNotificationHelper.showVpnNotification(ACVpnService.this, -2);
                    Logger.debug("", "show Slow Notification");
                    slowCounter ++;
                } else if (slowCounter < 60){
                    slowCounter ++;
                }
            }
        }, 0, 1000);
    }

    /**
     * Cancels the timer and resets the counter to 0, so the next slow sample in onByteCount starts
     * a fresh 60-second count.
     */
    private void stopSlowTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        slowCounter = 0;
    }
    /**
     * 断开连接时, 是否自动重连.
     */
    public volatile boolean autoReconnect = true;

    /**
     * Closes the engines but keeps the service alive. Waiting-connect is turned off first so the
     * OpenVPN engine does not keep waiting after close. Any failure is reported through
     * DeviceUtils and not rethrown to the caller.
     */
    public static synchronized void autoDisconnect(boolean autoReconnect) {
        if (Logger.enabled) {
            Logger.trace("auto_disconnect", new Exception(), "");
        }
        if (instance != null) {
            instance.autoReconnect = autoReconnect;
            connected = autoReconnect;
            try {
                if (instance.openVpnProxy != null) {
                    instance.openVpnProxy.setAllowWaitingConnect(false);
                }

                // Before close: the engine's end status may come from its own thread at once.
                if (!autoReconnect) {
                    instance.serviceStarted = false;
                }

                instance.close(false);
            } catch (Throwable e) {
                DeviceUtils.reportException(e);
            }
        }
    }

    /**
     * Start of the current ad-timer interval; 0 means no interval is running.
     */
    private long connectedAt = 0;
    /**
     * Step on the timer ladder below, from 0 up to 3; it grows by one per tick and stops at 3.
     */
    private int adTimerLevel = 0;

    @Override
    public void onByteCount(long in, long out, long diffIn, long diffOut) {
        // Once the connection has lasted more than 60 seconds since the connected status, the
        // total inbound bytes are reported a single time. connectingSince is then zeroed so the
        // report does not repeat.
        if (connected && connectingSince != 0 && System.currentTimeMillis() - connectingSince > 60 * 1000) {
            AppUtils.reportLongConnect(this, in);
            connectingSince = 0;
        }
        if (connected && connectedAt != 0) {
            long now = System.currentTimeMillis();
            long countDown = 0;
            // The first three ticks come after 30 s, 60 s and 2 min. For example, with a
            // connection at time T, ticks fire after T+30s, then 60 s after that, then 2 min after
            // that; from level 3 on, the remote config sets the interval.
            switch (adTimerLevel) {
                case 0:
                    countDown = 30 * 1000;
                    break;
                case 1:
                    countDown = 60 * 1000;
                    break;
                case 2:
                    countDown = 2 * 60 * 1000;
                    break;
                default:
                    // The remote config is read once per service instance. When enabled, the
                    // interval is floored at 4 minutes: an interval of 120 becomes 240000 ms
                    // rather than 120000. When disabled, the interval is 0 and no tick fires. A
                    // missing config keeps the 4-minute default with no daily limit.
                    if (!adTimerConfigLoaded) {
                        adTimerConfigLoaded = true;
                        JSONObject json = RemoteConfigManager.getInstance().getOnlineJsonWithOffline("vpn_timer_config");
                        if (json != null) {
                            if (json.optBoolean("ad_load_timer_enable")) {
                                adTimerIntervalMs = Math.max(4 * 60 * 1000, json.optInt("ad_load_timer_interval") * 1000L);
                                adTimerDailyLimit = json.optInt("ad_load_timer_daily_limit");
                            } else {
                                adTimerIntervalMs = 0;
                            }
                        }
                    }
                    // A limit of 0 means unlimited ticks. With a non-zero limit, an interval of 0
                    // still suppresses ticks.
                    if (adTimerDailyLimit == 0) {
                        countDown = adTimerIntervalMs;
                    } else if (adTimerIntervalMs == 0) {
                        countDown = 0;
                    } else {
                        // Day index counted in whole days of epoch milliseconds. When the stored
                        // day differs from today, the daily count is reset to 0 before it is
                        // checked.
                        long today = TimeUnit.MILLISECONDS.toDays(now);
                        long store_day = ConfigLock.getStore(this).getLong("vpn_timer_last_day");
                        if (store_day != today) {
                            ConfigLock.getStore(this).putLong("vpn_timer_last_day", today);
                            ConfigLock.getStore(this).putInt("vpn_timer_last_day_count", 0);
                            countDown = adTimerIntervalMs;
                        } else {
                            int count = ConfigLock.getStore(this).getInt("vpn_timer_last_day_count");
                            if (count < adTimerDailyLimit) {
                                countDown = adTimerIntervalMs;
                            } else {
                                countDown = 0;
                            }
                        }
                    }
                    break;
            }
            // The interval must be strictly exceeded. After a tick, the interval restarts from now
            // and the stored daily count rises by one; ticks at levels 0 to 2 also count toward
            // the daily limit.
            if (countDown > 0 && now - connectedAt > countDown) {
                adTimerLevel = adTimerLevel >= 3 ? adTimerLevel : adTimerLevel + 1;
                Intent intent = new Intent(ActionUtil.getTickAction(this));
                sendBroadcast(intent);
                connectedAt = now;
                int count = ConfigLock.getStore(this).getInt("vpn_timer_last_day_count") + 1;
                ConfigLock.getStore(this).putInt("vpn_timer_last_day_count", count);
            }
        }

        if (connected) {
            // Each delta is halved before formatting.
            String speed = String.format("", formatByteCount(diffIn / 2, false), formatByteCount(diffOut / 2, false));
            Logger.debug("", "updateByteCount speed =" + speed + " ,  mSlowTime =" + slowCounter);
            // The threshold is 40960 bytes of inbound delta. A slow sample starts the timer only
            // when the counter is 0, and the timer's immediate first tick raises the counter, so
            // later slow samples do not start a second timer. A fast sample stops the timer and
            // resets the counter.
            if (diffIn < 40*1024 && slowCounter<=0) {
                startSlowTimer();
            } else if (diffIn>=40*1024) {
                if (slowCounter > 60) {
                    Logger.debug("", "update Notification UI");
                }
                stopSlowTimer();
            }

            // Speed notifications continue while fewer than 60 slow seconds have passed; after
            // that, the -2 notice stays until a fast sample arrives.
            if (slowCounter < 60) {
                VpnNotificationHelper.showVpnNotification(this, 8, speed);
            } else {
                if (diffIn>=40*1024) {
                    VpnNotificationHelper.showVpnNotification(this, 8, speed);
                }
            }
        }
    }

    @Override
    public void onStatus(String target, final int status) {
        // An engine that reports an empty target while the protocol is issr is treated as issr, so
        // the protocol filter below accepts it.
        if (protocol.equals("issr") && target.equals("")) {
            target = "issr";
        }

        if (Logger.enabled) {
            Logger.trace("auto_disconnect", new Exception(), "onStatus:" + status + "" + target);
        }

        // Callbacks from an engine other than the one last started are ignored, so a leftover
        // engine cannot change the flags or the notification.
        if (!TextUtils.equals(protocol, target)) {
            Logger.debug("protocol_retry_project", "mProtocol:%s, protocol:%s", protocol, target);
            return;
        }
        if (Logger.isLoggable(3)) {
            Logger.debug("protocol_retry_project","Current protocol:%s     Current status %d",protocol,status);
            Logger.warn("", "Current status %d", status);
        }

        // Statuses 12 and 13 are handled in full by broadcastStatus, and 14 and 15 are sent there
        // under a fixed target.
        if (status == 13 || status == 12) {
            broadcastStatus(target, status);
        } else if (status != 8 || !TextUtils.equals(target, "") && !TextUtils.equals(target, "issr")) {
            if (status == 15 || status == 14) {
                broadcastStatus("", status);
            } else if (status != 8 || !TextUtils.equals(target, "")) {
                // Status 8 clears active before updateNotification, which exempts state 8, and
                // starts both the ad-timer interval and the long-connect clock at level 0. Any
                // other status stops both clocks, and status 9 marks the VPN active.
                if (status == 8) {
                    active = false;

                    connectedAt = System.currentTimeMillis();
                    adTimerLevel = 0;
                    connectingSince = System.currentTimeMillis();
                } else {
                    connectedAt = 0;
                    connectingSince = 0;
                    if(status==9){
                        active = true;
                    }
                }
                updateNotification(status, false);
                // Updated after the notification, so isConnected turns true only once the
                // connected state has been displayed.
                connected = (status == 8);
                Intent intent = new Intent(ActionUtil.getBroadcastAction(this));
                intent.putExtra("status", status);
                intent.putExtra("protocol", target);
                sendBroadcast(intent);

                Logger.debug("protocol_retry_project","sendBroadcast");
                // On status 0 the slow timer is always stopped; the target chooses between closing
                // every engine and only telling the IPsec engine to stop with a null next server.
                if (status == 0) {
                    if (TextUtils.equals(target, "")) {
                        close(false);
                    } else {
                        if (strongSwanProxy != null) {
                            strongSwanProxy.setNextServer(null, "", "");
                        }
                    }

                    stopSlowTimer();
                }
            }
        }
    }

    /**
     * Mirrors onStatus for the second family of statuses: 12 and 14 play the role of 8, starting
     * the ad timer and the long-connect clock. The notification is updated before the broadcast is
     * sent.
     */
    private void broadcastStatus(String target,final int status) {
        if (Logger.enabled) {
            Logger.debug("auto_disconnect", "");
        }

        if (status == 12 || status == 14) {
            active = false;
            connectedAt = System.currentTimeMillis();
            adTimerLevel = 0;
            connectingSince = System.currentTimeMillis();
        } else {
            connectedAt = 0;
            connectingSince = 0;
            if(status==9){
                active = true;
            }
        }
        updateNotification(status, false);
        if (TextUtils.equals(target, "") || TextUtils.equals(target, "issr")) {
            connected = (status == 12);
        } else if (TextUtils.equals(target, "")) {
            connected = (status == 14);
        }

        // Status 13 calls autoDisconnect(false), which clears serviceStarted and autoReconnect and
        // closes the engines before the broadcast below goes out.
        if (status == 13){
            autoDisconnect(false);
        }


        Intent intent = new Intent(ActionUtil.getBroadcastAction(this));
        intent.putExtra("status", status);

        if (TextUtils.equals(target, "")) {
            intent.putExtra("protocol", "");
        } else if (TextUtils.equals(target, "issr")) {
            intent.putExtra("protocol", "issr");
        } else if (TextUtils.equals(target, "")) {
            intent.putExtra("protocol", "");
        }
        sendBroadcast(intent);
    }

    /**
     * Forwards an error from the current engine as a broadcast with status, message and protocol;
     * unlike onStatus, it changes no flags and no notification.
     */
    @Override
    public void onError(String target, int status, String msg) {
        if (Logger.enabled) {
            Logger.trace("auto_disconnect", new Exception(), "onError");
        }
        if (!TextUtils.equals(protocol, target)) {
            return;
        }
        Logger.info("", "%d error %s", status, msg);

        Intent intent = new Intent(ActionUtil.getBroadcastAction(this));
        intent.putExtra("status", status);
        intent.putExtra("error", msg);
        intent.putExtra("protocol", target);
        sendBroadcast(intent);
    }

    /**
     * connected is cleared before taking the lock, so isConnected reports false even while an
     * engine's close is still running. With full false, the service stays alive and can be
     * restarted through onStartCommand.
     */
    public void close(boolean full) {
        if (Logger.enabled) {
            Logger.trace("auto_disconnect", new Exception(), "close:" + full);
        }
        connected = false;

        synchronized (this) {
            if (openVpnProxy != null) {
                // The second argument is true when no reconnect is wanted.
                openVpnProxy.close(full, !autoReconnect);
            }

            if (strongSwanProxy != null) {
                // Giving the IPsec engine a null next server is how it is stopped, both here and
                // on status 0.
                strongSwanProxy.setNextServer(null, "", "");
            }

            if (ssrProxy != null) {
                ssrProxy.stopVpn();
            }
        }
    }

    /**
     * The caller finishes the returned builder; it already carries the app name as the session,
     * the configure intent and the excluded apps.
     */
    public VpnService.Builder createBuilder() {
        VpnService.Builder builder = new VpnService.Builder();
        builder.setSession(getString(R.string.app_name));
        builder.setConfigureIntent(configureIntent);

        applyDisallowedApps(builder);

        return builder;
    }

    /**
     * Excludes apps from the tunnel using up to three sources: the user's filter set (only when
     * app filtering is supported), packages from ProxyProvider, and a remote list. Locked apps are
     * skipped for the last two sources but not the first. The sets stop a package from being added
     * twice, and packages that are not installed make addDisallowedApplication throw
     * NameNotFoundException, which is ignored.
     */
    private void applyDisallowedApps(VpnService.Builder builder) {
        Set<String> disallowedApps;
        if (FeatureSwitch.isAppFilterSupported()) {
            // The DisallowedApps set is used only when it is enabled and applies to the current
            // protocol; otherwise the stored set is used.
            if (DisallowedApps.getInstance().isEnabled() && DisallowedApps.getInstance().isForProtocol(VpnAgent.getInstance(getApplicationContext()).getCurrentProtocol())) {
                disallowedApps = DisallowedApps.getInstance().getAppSet(getApplicationContext());
            } else {
                disallowedApps = ConfigLock.getDisallowedApps(this);
            }
            for (String pkg : disallowedApps) {
                try {
                    builder.addDisallowedApplication(pkg);
                } catch (PackageManager.NameNotFoundException e) {
                    // Ignore it
                }
            }
        } else {
            // An empty set keeps the contains checks below valid when filtering is unsupported.
            disallowedApps = new HashSet<>();
        }

        Set<String> lockedApps = ConfigLock.getLockedApps(this);
        Set<String> appendedApp = new HashSet<>();
        List<String> disallowedPackages = ProxyProvider.getInstance().getDisallowedPackages();
        if (disallowedPackages != null && !disallowedPackages.isEmpty()) {
            for (String pkg : disallowedPackages) {
                if (!TextUtils.isEmpty(pkg) && !disallowedApps.contains(pkg) && !appendedApp.contains(pkg) && !lockedApps.contains(pkg)) {
                    appendedApp.add(pkg);
                    try {
                        builder.addDisallowedApplication(pkg);
                    } catch (PackageManager.NameNotFoundException e) {
                        // Ignore it
                    }
                }
            }
        }

        JSONObject json = RemoteConfigManager.getInstance().getOnlineJson("vpn_white_list_config");
        if (json != null) {
            // The remote list applies only once the white list is marked as applied and the stored
            // applied count is within the configured limit, which defaults to 0. With
            // applied_times 3, it applies for stored counts 0 to 3.
            if (ConfigLock.isWhiteListApplied(this) && ConfigLock.getAppliedTimes(this) <= json.optInt("applied_times", 0)) {
                JSONArray packages = json.optJSONArray("");
                if (packages != null) {
                    for (int i = 0; i < packages.length(); i++) {
                        String pkg = packages.optString(i);
                        if (!TextUtils.isEmpty(pkg) && !disallowedApps.contains(pkg) && !appendedApp.contains(pkg) && !lockedApps.contains(pkg)) {
                            appendedApp.add(pkg);
                            try {
                                builder.addDisallowedApplication(pkg);
                            } catch (PackageManager.NameNotFoundException e) {
                                // Ignore it
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Instantiates the tunnel manager class by reflection, passing this service to its
     * constructor. Failures are printed and swallowed, the new object is not kept, and the method
     * returns null in every case.
     */
    public WireGuardManager createWireGuardManager() {
        try {
            Class<?> classTunnelManager = Class.forName("co.ac.wireguard.android.model.TunnelManager");
            Class<?> paramTypes[];
            paramTypes = new Class<?>[1];
            paramTypes[0] = ACVpnService.class;
            Constructor<?> constructor = classTunnelManager.getConstructor(paramTypes);
            constructor.newInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ACVpnService getInstance() {
        return instance;
    }

    /**
     * For speeds, the bytes are first converted to bits and scaled by 1000; otherwise they are
     * scaled by 1024. Values below one unit are returned as raw numbers. The exponent is the
     * integer part of the logarithm: for example, 1,500,000 bytes gives log(1.5e6)/log(1024) ≈
     * 2.05, so the exponent is 2 and the shown value is about 1.43.
     */
    public static String formatByteCount(long count, boolean speed) {
        if (speed) {
            count *= 8;
        }

        int unit = (speed ? 1000 : 1024);
        if (count < unit) return count + (speed ? " bit" : "");

        int exp = (int) (Math.log(count) / Math.log(unit));
        String pre = ((speed ? "" : "").charAt(exp - 1)) + "";
        return speed ?
                String.format(Locale.getDefault(), "%.1f %sbit", count / Math.pow(unit, exp), pre) :
                String.format(Locale.getDefault(), "", count / Math.pow(unit, exp), pre);
    }

    /**
     * Only the app's own bind action gets the local binder; any other action, such as the system
     * binding to the VPN, goes to VpnService's default.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (Logger.enabled) {
            Logger.info("auto_disconnect", "onBind");
        }
        if (action != null && action.equals(ActionUtil.getBindAction(this))) {
            return this.binder;
        } else {
            return super.onBind(intent);
        }
    }

    /**
     * On each connectivity change, passes the active network to the OpenVPN engine if one exists.
     * A SecurityException from the network query is swallowed, so a missing permission cannot
     * crash the receiver.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    try {
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (openVpnProxy != null) {
                            if (Logger.enabled) {
                                Logger.info("auto_disconnect", "notifyNetworkInfo:");
                            }
                            openVpnProxy.notifyNetworkInfo(networkInfo);
                        }
                    } catch (SecurityException e) {
                        // Ignore it
                    }
                }
            }
        }
    }

    private ConnectivityReceiver connectivityReceiver;

    /**
     * Publishes the instance before anything else can reach it through the static helpers. The
     * Handler is bound to the thread running onCreate, which for a service is the main thread. The
     * cleanup tasks registered here run only on revoke.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        VpnLifecycle.register(this);
        setInstance(this);
        binder = new LocalBinder();
        handler = new Handler();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();
        BroadcastUtils.register(this, connectivityReceiver, filter);

        cleanupTasks.add(VpnAgent.getInstance(this));
        cleanupTasks.add(ActionCallbackFactory.create(this));
    }

    /**
     * autoReconnect is cleared before close so that any status 0 raised during close removes the
     * notification. The instance is cleared only after the engines have been closed.
     */
    @Override
    public void onDestroy() {
        if (Logger.enabled) {
            Logger.info("auto_disconnect", "onDestroy");
        }
        BroadcastUtils.unregister(this, connectivityReceiver);

        VpnLifecycle.unregister(this);

        autoReconnect = false;
        close(false);
        if (ssrProxy != null) {
            ssrProxy.onDestroy();
        }
        setInstance(null);
        cleanupTasks.clear();

        super.onDestroy();
    }

    public static synchronized boolean isConnected() {
        return instance != null && connected;
    }

    public static synchronized boolean isActive() {
        return instance != null && active;
    }

    /**
     * True only while the OpenVPN engine exists and reports itself running; the other engines are
     * not checked.
     */
    public static synchronized boolean isVpnRunning() {
        return instance != null && instance.openVpnProxy != null && instance.openVpnProxy.isRunning();
    }

    /**
     * Filled in onCreate, run in insertion order by onRevoke and cleared in onDestroy.
     */
    private final List<ActionCallback> cleanupTasks = new ArrayList<>();

    /**
     * Runs when the system revokes the VPN. Cleanup tasks run first, then a full close with
     * reconnect disabled; the SSR engine is also told for ssr protocols. A one-second delayed post
     * then shows the idle state.
     */
    @Override
    public void onRevoke() {
        if (Logger.enabled) {
            Logger.trace("auto_disconnect", new Exception(), "onRevoke");
        }
        for (ActionCallback callback : cleanupTasks) {
            callback.onAction();
        }

        autoReconnect = false;
        close(true);

        if (TextUtils.equals(protocol, "") || TextUtils.equals(protocol, "issr")) {
            if (ssrProxy != null) {
                ssrProxy.onRevoke();
            }
        }

        new Handler(Looper.getMainLooper()).postDelayed(this::notifyIdle, 1000);
    }

    /**
     * Shows state 0 only if a start command was received and autoDisconnect(false) has not cleared
     * the flag since.
     */
    private void notifyIdle() {
        if (serviceStarted) {
            VpnNotificationHelper.showVpnNotification(getApplicationContext(), 0);
        }
    }

    /**
     * Time of the last connected status; zeroed after the single long-connect report or on any
     * other status.
     */
    private long connectingSince = 0;
    private boolean adTimerConfigLoaded = false;
    /**
     * Default interval from level 3 on when the remote config is missing.
     */
    private long adTimerIntervalMs = 4 * 60 * 1000;
    /**
     * 0 means there is no daily cap on timer ticks.
     */
    private int adTimerDailyLimit = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android passes a null intent when it recreates a sticky service after killing it; with
        // no protocol and no port there is nothing to start, so the service stops.
        if (intent == null) {
            active = false;
            stopSelf();
            return START_NOT_STICKY;
        }

        serviceStarted = true;
        // When true, every updateNotification call in this method bypasses the started and active
        // checks.
        boolean foreground = intent.getBooleanExtra("foreground_service", false);

        if (Logger.enabled) {
            Logger.info("auto_disconnect", "onStartCommand");
        }
        protocol = intent.getStringExtra("protocol");

        Port bestPort = (Port) intent.getSerializableExtra("connect_port");

        // Both a protocol and a port are required; the analytics event name is built from the
        // protocol, even when it is null.
        if (TextUtils.isEmpty(protocol) || bestPort == null) {
            if (AppUtils.isAnalyticsEnabled(ACVpnService.this))
                Analytics.logEvent(ACVpnService.this, protocol + "_port_null");

            Logger.debug("", "VPN entrance>>>receive port null, return false");
            active = false;
            stopSelf();
            return START_NOT_STICKY;
        }


        Logger.debug("", "VPN entrance>>>receive port: " + bestPort.mainInfo());

        if (TextUtils.equals(protocol, "ipsec")) {
            try {
                if (strongSwanProxy == null) {
                    // The engine is built through reflection with this service; failures,
                    // including a constructor that throws, are reported through onStatus with
                    // status 0 for the matching protocol.
                    Object object = Class.forName(CharonVpnServiceProxy.class.getName()).getConstructor(ACVpnService.class).newInstance(this);
                    if (object instanceof co.mellevel.lib.strongswan.StrongSwanProxy) {
                        strongSwanProxy = (co.mellevel.lib.strongswan.StrongSwanProxy) object;
                    }
                }

                if (strongSwanProxy == null) {
                    active = false;
                    VpnAgent.getInstance(this).onIpsecStartFailed();
                    // 启动失败, 广播一个状态.
                    onStatus("ipsec", 0);
                    return START_NOT_STICKY;
                }
            } catch (Throwable e) {
                active = false;
                VpnAgent.getInstance(this).onIpsecStartFailed();
                // 启动失败, 广播一个状态.
                onStatus("ipsec", 0);
                return START_NOT_STICKY;
            }

            // A port whose last connect time is older than a minute, or missing, is refused, and
            // the service stops.
            if (!isPortFresh()) {
                active = false;
                stopSelf();
                return START_NOT_STICKY;
            }

            autoReconnect = true;
            active = true;
            String ike_server = intent.getStringExtra("server_ike");
            String esp_server = intent.getStringExtra("server_esp");
            // The IKE and ESP servers go to the engine together with the port; a null port
            // elsewhere stops it.
            strongSwanProxy.setNextServer(bestPort, ike_server, esp_server);
            updateNotification(2, foreground);
            return START_STICKY_COMPATIBILITY;
        } else if (TextUtils.equals(protocol, "")) {
            try {
                if (openVpnProxy == null) {
                    // The OpenVPN engine gets this service and the handler created in onCreate.
                    Object object = Class.forName(OpenVpnServiceProxy.class.getName()).getConstructor(ACVpnService.class, Handler.class).newInstance(this, handler);
                    if (object instanceof OpenVpnProxy) {
                        openVpnProxy = (OpenVpnProxy) object;
                    }
                }

                if (openVpnProxy == null) {
                    active = false;
                    VpnAgent.getInstance(this).onStartFailed();
                    // 启动失败, 广播一个状态.
                    onStatus("", 0);
                    return START_NOT_STICKY;
                }
            } catch (Throwable e) {
                active = false;
                VpnAgent.getInstance(this).onStartFailed();
                // 启动失败, 广播一个状态.
                onStatus("", 0);
                return START_NOT_STICKY;
            }

            // Allows the engine to wait for a connection; autoDisconnect turns this off before
            // closing.
            openVpnProxy.setAllowWaitingConnect(true);

            // Freshness is checked first, so a stale port never reaches startOpenVpn; a refused
            // start also stops the service.
            if (!isPortFresh() || !openVpnProxy.startOpenVpn(bestPort)) {
                active = false;
                stopSelf();
                return START_NOT_STICKY;
            }


            autoReconnect = true;
            active = true;
            updateNotification(2, foreground);
            return START_STICKY_COMPATIBILITY;
        } else if (!TextUtils.equals(protocol, "") && !TextUtils.equals(protocol, "issr")) {
            if (TextUtils.equals(protocol, "")) {
                // wireguard
                createWireGuardManager();
                VpnAgent.getInstance(this).onStartFailed();
                // 启动失败, 广播一个状态.
                onStatus("", 0);
                return START_NOT_STICKY;
            }
        } else {
            // Makes sure the same log file that writeFifoLog writes exists in the cache directory
            // before the SSR engine starts; a failure to create it is only printed.
            File logFile = new File(getApplication().getCacheDir().getAbsolutePath(), "log_file_enable_fifo");
            if (!logFile.exists()) {
                try {
                    File dir = logFile.getParentFile();
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                if (ssrProxy == null) {
                    Object object = Class.forName(SSRVpnServiceProxy.class.getName()).getConstructor().newInstance();
                    if (object instanceof SsrProxy) {
                        ssrProxy = (SsrProxy) object;
                    }
                }

                if (ssrProxy == null) {
                    active = false;
                    VpnAgent.getInstance(this).onStartFailed();
                    // 启动失败, 广播一个状态.
                    onStatus(protocol, 0);
                    return START_NOT_STICKY;
                }
            } catch (Throwable e) {
                active = false;
                VpnAgent.getInstance(this).onStartFailed();
                // 启动失败, 广播一个状态.
                onStatus(protocol, 0);
                return START_NOT_STICKY;
            }

            // ssr
            ssrProxy.init2(getApplication(), this);
            if (!isPortFresh()) {
                active = false;
                stopSelf();
                return START_NOT_STICKY;
            }

            autoReconnect = true;
            active = true;
            // The current node is chosen with the issr flag taken from the protocol; the port and
            // host below come from the start intent.
            SSRNodeInfo nodeServer = SSRNodeInfo.copy(SsrConfig.getCurrentNode(TextUtils.equals(protocol, "issr")));
            int proxyPort = bestPort.port;
            // For example, a port of 0 or -1 becomes 8080, while 443 is used as is.
            if (proxyPort <= 0) {
                // 默认端口 8080.
                nodeServer.port = 8080;
            } else {
                nodeServer.port = proxyPort;
            }
            nodeServer.serverIp = bestPort.host;
            int routeMode = ConfigLock.getRouteMode(getApplicationContext());
            int routeStatus = ConfigLock.getRouteFlag(getApplicationContext());

            // Routing is used only when the route mode and route flag are both 1 and the route
            // feature is enabled.
            nodeServer.use_route = (routeMode == 1 && routeStatus == 1 && FeatureSwitch.isRouteEnabled());
            // A node with no password is not started, and control falls through to stopping the
            // service.
            if (!TextUtils.isEmpty(nodeServer.password)) {
                startId = ssrProxy.onStartCommand(intent, flags, startId, nodeServer);
                updateNotification(2, foreground);
                Logger.debug("api-conn", "", nodeServer.toString());
                return startId;
            }
        }
        // Reached by any protocol branch that did not return, including SSR without a password.
        active = false;
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public boolean protect(int socket) {
        Logger.warn("", "Protecting fd out of VPN %d", socket);
        return super.protect(socket);
    }

    /**
     * Protocol from the last start command; onStatus and onError drop callbacks whose target
     * differs from it.
     */
    private String protocol = "";

    public String getProtocol() {
        return protocol;
    }

    public class LocalBinder extends Binder {

    }

    /**
     * A stored time of 0 means never connected, which counts as stale. Otherwise the port is fresh
     * within 60000 ms inclusive: 45 s ago passes, 61 s ago fails.
     */
    public boolean isPortFresh() {
        long lastConnectTime = ConfigLock.getLastConnectTime(this);
        return lastConnectTime != 0 && System.currentTimeMillis() - lastConnectTime <= 60 * 1000;
    }

    /**
     * A socket already in the owner's list, by equals, is neither added nor protected again. A new
     * one is protected at once when the service exists, or left for a later reprotectSockets call.
     */
    public static void addProtectedUdpSocket(Object object, DatagramSocket udpSocket) {
        synchronized (socketLock) {
            List<DatagramSocket> sockets = protectedUdpSockets.get(object);
            if (sockets == null) {
                sockets = new ArrayList<>();
                protectedUdpSockets.put(object, sockets);
            }
            if (!sockets.contains(udpSocket)) {
                sockets.add(udpSocket);
                ACVpnService vpnService = instance;
                if (vpnService != null) {
                    vpnService.protect(udpSocket);
                }
            }
        }
    }

    public static void addProtectedTcpSocket(Object object, Socket tcpSocket) {
        synchronized (socketLock) {
            List<Socket> sockets = protectedTcpSockets.get(object);
            if (sockets == null) {
                sockets = new ArrayList<>();
                protectedTcpSockets.put(object, sockets);
            }
            if (!sockets.contains(tcpSocket)) {
                sockets.add(tcpSocket);
                ACVpnService vpnService = instance;
                if (vpnService != null) {
                    vpnService.protect(tcpSocket);
                }
            }
        }
    }

    /**
     * Only forgets the owner's sockets, so later reprotectSockets calls skip them; it does not
     * undo a protection already applied.
     */
    public static void removeProtectedSockets(Object object) {
        synchronized (socketLock) {
            protectedUdpSockets.remove(object);
            protectedTcpSockets.remove(object);
        }
    }

    /**
     * Protects all registered sockets again.
     */
    public void reprotectSockets() {
        synchronized (socketLock) {
            for (List<DatagramSocket> sockets : protectedUdpSockets.values()) {
                for (DatagramSocket udpSocket : sockets) {
                    protect(udpSocket);
                }
            }

            for (List<Socket> sockets : protectedTcpSockets.values()) {
                for (Socket tcpSocket : sockets) {
                    protect(tcpSocket);
                }
            }
        }
    }

    /**
     * Creates the file and its directory if needed, returning early if creation fails. It then
     * overwrites the file with the content's bytes in the platform charset, printing any I/O error
     * instead of throwing it.
     */
    public static void writeFifoLog(String cacheDir, String content) {
        File logFile = new File(cacheDir, "log_file_enable_fifo");
        if (!logFile.exists()) {
            try {
                File dir = logFile.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        FileOutputStream fos = null;
        try {
            // A FileOutputStream without append truncates the file, so each call leaves only the
            // latest content.
            fos = new FileOutputStream(cacheDir + "/log_file_enable_fifo");
        } catch (Exception e) {
            e.printStackTrace();
        }
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        byte bytes[] = content.getBytes();
        try {
            bos.write(bytes, 0, bytes.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * After one second on the main thread, the upload is skipped when one is already running, when
     * there is no current user, when the user's level is 0 or less, or when log upload is
     * disabled. Otherwise the log_file is read as UTF-8 and, if not empty, uploaded on a new
     * thread with the stored key.
     */
    public static void uploadLogFile(final String cacheDir) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (LogUploader.isUploading()) {
                    return;
                }

                if (UserState.currentUser != null && UserState.currentUser.level > 0) {
                    if (!FeatureSwitch.isLogUploadEnabled()) {
                        return;
                    }
                } else {
                    return;
                }

                File logFile = new File(cacheDir, "log_file");
                try {
                    String fileContent = FileUtils.readFile(logFile.getPath(), "utf-8");
                    if (!TextUtils.isEmpty(fileContent)) {
                        new Thread(new LogUploader(UserState.logUploadKey, fileContent, new LogUploader.Callback() {
                            @Override
                            public void onFinished() {

                            }
                        })).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }
}
