package co.mellevel.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import analytics.Analytics;

import app.lifecycle.AppHolder;
import app.proxy.ActionUtil;
import app.proxy.ConfigLock;
import app.proxy.Prefs;
import app.proxy.UserState;
import app.serverlist.ConnectionLogTask;
import app.serverlist.ServerListLoader;
import app.util.Logger;

import broadcast.BroadcastUtils;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.openvpn.OpenVpnManagementThread;
import co.mellevel.lib.strongswan.CharonVpnServiceProxy;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.TaskExecutor;

import vpn.core.ActionCallback;
import vpn.core.VpnStateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import app.serverlist.ProxyEndpoint;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Runs a VPN connection for the app: keeps the state listeners, picks the server and port (the
 * best one in smart mode, else the chosen one), asks for the VPN consent, starts ACVpnService with
 * the extras it reads, turns the status broadcasts of the service into VpnStateListener calls,
 * disconnects, and reports the events of a connection.
 *
 * <p>Status codes of ACVpnService: 8, 12 and 14 are connected (OpenVPN, SSR, IPsec); 0, -1, 13
 * and 15 end a connection; the others are connecting stages. Listener calls as the home
 * presenter takes them: onStartIntent asks for the consent, getServerPing answers a wait before
 * the start, onConnecting starts a connection, onConnected and onServerSelected report it up,
 * shouldRetry is asked when the server refused the user's credentials (the home screen shows the
 * blocked-user dialog; other failures go on with the next port), isServerValid when a chosen
 * server is no longer in the list, onError reports an error, onStateChanged each stage,
 * onServerUpdated and onDisconnected the end of a connection.
 */
public class VpnAgent implements ActionCallback {

    private static final String TAG = "VpnAgent";
    private static final String PREFS = "vpn_agent";

    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    /** No status from the service within this time ends the attempt. */
    private static final long CONNECT_TIMEOUT_MS = 30 * 1000;
    /** No end status after a disconnect within this time ends it here. */
    private static final long DISCONNECT_TIMEOUT_MS = 3 * 1000;

    /** Whether the OpenVPN plugin of the last connection was started. */
    public static volatile boolean pluginStarted = false;

    private static volatile VpnAgent instance;

    /** Set while the network changed during a connection, sent with the connected event. */
    public volatile boolean netChanged = false;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> unavailableProtocols = new HashSet<>();

    private volatile int state = STATE_IDLE;
    private volatile VpnServer currentServer;
    /** A server picked on the server list: the end of the connection reports it as the next one. */
    private volatile VpnServer pickedServer;
    private volatile Port currentPort;
    private volatile String currentProtocol;
    private final List<Port> triedPorts = new ArrayList<>();
    private boolean userStopped;
    private boolean startFailed;
    private String lastError;
    private boolean authRefused;
    /** Why a connected VPN is being stopped ("user" or "revoke"), null otherwise. */
    private String stopReason;
    private long connectStartTime;
    private String sessionId;
    /** The local proxy that API calls try first; this version starts none. */
    private ProxyEndpoint secondProxy;

    private volatile boolean multiProtoEnabled = true;
    private volatile boolean apiBreakdown = false;
    private volatile boolean autoReconnect = false;
    private volatile long installReconnectTime;
    private long adClickTime;
    private String reconnectReason;
    private String pluginClass;

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_CONNECTING) {
                Logger.warn(TAG, "connect timeout, %s", currentProtocol);
                lastError = "timeout";
                ACVpnService.autoDisconnect(false);
                onStatus(0, null);
            }
        }
    };

    private final Runnable disconnectTimeout = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_DISCONNECTING) {
                onStatus(0, null);
            }
        }
    };

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same action carries the server list steps, which have no status.
            if (intent == null || !intent.hasExtra("status")) {
                return;
            }
            onStatus(intent.getIntExtra("status", 0), intent.getStringExtra("error"));
        }
    };

    private VpnAgent(Context context) {
        this.context = context;
        BroadcastUtils.register(context, statusReceiver, new IntentFilter(ActionUtil.getBroadcastAction(context)));
    }

    public static VpnAgent getInstance(Context context) {
        if (instance == null) {
            synchronized (VpnAgent.class) {
                if (instance == null && context != null) {
                    instance = new VpnAgent(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static VpnAgent getInstance() {
        return getInstance(AppHolder.getApplication());
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // === listeners ===

    public void addStateListener(VpnStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeStateListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    // === state ===

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return state == STATE_CONNECTING;
    }

    /**
     * The server of the current connection, or of the last one.
     */
    public VpnServer getCurrentServer() {
        return currentServer;
    }

    /**
     * The port of the current connection, or of the last one.
     */
    public Port getSelectedNode() {
        return currentPort;
    }

    /**
     * The type of the current server; without one, the type smart mode picks for this user.
     */
    public ServerType getServerType() {
        VpnServer server = currentServer;
        if (server != null && server.serverType != null) {
            return server.serverType;
        }
        return UserState.isVip() ? ServerType.VIP : ServerType.FREE;
    }

    /**
     * Smart mode: connect picks the best server itself. Set by the server list screen.
     */
    public boolean isAutoSelect() {
        return prefs().getBoolean("auto_select", true);
    }

    public void setAutoSelect(boolean autoSelect) {
        prefs().edit().putBoolean("auto_select", autoSelect).apply();
    }

    public void setPickedServer(VpnServer server) {
        pickedServer = server;
    }

    // === protocol ===

    /**
     * The protocol the next connection uses: the user's choice from the protocol screen, else the
     * one the server list set for the user's tier ("ov" until then).
     */
    public String getProtocol() {
        if (!isAutoProtocol()) {
            return prefs().getString("user_protocol", "ov");
        }
        return prefs().getString(UserState.isVip() ? "protocol_vip" : "protocol_free", "ov");
    }

    /**
     * The protocol of the connection running now, else the one the next connection uses.
     */
    public String getCurrentProtocol() {
        if (state != STATE_IDLE && currentProtocol != null) {
            return currentProtocol;
        }
        return getProtocol();
    }

    /**
     * The protocol the server list asks for, for the VIP or the free tier.
     */
    public void setProtocol(String protocol, boolean vip) {
        prefs().edit().putString(vip ? "protocol_vip" : "protocol_free", protocol).apply();
    }

    /**
     * True until the user picks a protocol on the protocol screen.
     */
    public boolean isAutoProtocol() {
        return !prefs().contains("user_protocol");
    }

    public void useOpenVpn() {
        prefs().edit().putString("user_protocol", "ov").apply();
    }

    public void useIpsec() {
        prefs().edit().putString("user_protocol", "ipsec").apply();
    }

    public void setProtocolAvailable(boolean available, String protocol) {
        synchronized (unavailableProtocols) {
            if (available) {
                unavailableProtocols.remove(protocol);
            } else {
                unavailableProtocols.add(protocol);
            }
        }
    }

    public boolean isProtocolAvailable(String protocol) {
        synchronized (unavailableProtocols) {
            return !unavailableProtocols.contains(protocol);
        }
    }

    public boolean isIPsecBanned() {
        return !isProtocolAvailable("ipsec");
    }

    /**
     * Whether a failed IPsec start may fall back to OpenVPN.
     */
    public void setMultiProtoEnabled(boolean enabled) {
        multiProtoEnabled = enabled;
    }

    // === servers ===

    private List<VpnServer> getServers(String protocol) {
        List<VpnServer> servers;
        if (TextUtils.equals(protocol, "ipsec")) {
            servers = UserState.getIpsecServers(context);
        } else if (TextUtils.equals(protocol, "ssr")) {
            servers = UserState.getSsrServers(context, false);
        } else if (TextUtils.equals(protocol, "issr")) {
            servers = UserState.getSsrServers(context, true);
        } else if (TextUtils.equals(protocol, "wg")) {
            servers = UserState.wgServers;
        } else {
            servers = UserState.getOvServers(context);
        }
        return servers == null ? new ArrayList<>() : new ArrayList<>(servers);
    }

    private static boolean isUsable(VpnServer server) {
        return server != null && server.type == VpnServer.TYPE_SERVER && !server.getTotalPorts().isEmpty();
    }

    /**
     * The best server of the current protocol (VIP servers only for VIP users), in the given
     * country when flag is not null. Servers that answered the ping come first.
     */
    public VpnServer getBestServer(String flag) {
        boolean vip = UserState.isVip();
        VpnServer best = null;
        for (VpnServer server : getServers(getProtocol())) {
            if (!isUsable(server) || (server.isVipServer && !vip)) {
                continue;
            }
            if (flag != null && !flag.equalsIgnoreCase(server.flag)) {
                continue;
            }
            if (best == null || (best.getScore() <= 0 && server.getScore() > 0)
                    || (server.getScore() > 0) == (best.getScore() > 0) && server.compareTo(best) < 0) {
                best = server;
            }
        }
        return best;
    }

    private VpnServer findServer(VpnServer chosen) {
        VpnServer best = null;
        String protocol = TextUtils.isEmpty(chosen.protocol) ? getProtocol() : chosen.protocol;
        for (VpnServer server : getServers(protocol)) {
            if (!isUsable(server) || !server.isSameArea(chosen)) {
                continue;
            }
            if (TextUtils.equals(server.host, chosen.host)) {
                return server;
            }
            if (best == null || server.compareTo(best) < 0) {
                best = server;
            }
        }
        if (best == null && isUsable(chosen)) {
            return chosen;
        }
        return best;
    }

    // === connect ===

    /**
     * Connects to the given server, or in smart mode (null) to the best one. Throws
     * IllegalStateException while the server list is still being pinged or the last connection is
     * still closing: the caller tries again.
     */
    public void connect(VpnServer server) {
        if (state == STATE_CONNECTING || state == STATE_CONNECTED) {
            return;
        }
        if (state == STATE_DISCONNECTING) {
            throw new IllegalStateException("the last connection is still closing");
        }
        if (ServerListLoader.isPinging()) {
            throw new IllegalStateException("server list is being pinged");
        }

        Intent consent;
        try {
            consent = VpnService.prepare(context);
        } catch (Exception e) {
            Logger.error(TAG, e, "prepare");
            notifyError(4, e.getMessage());
            return;
        }
        if (consent != null) {
            for (VpnStateListener listener : listeners) {
                listener.onStartIntent(consent);
            }
            return;
        }

        VpnServer target;
        if (server == null) {
            target = getBestServer(null);
        } else {
            target = findServer(server);
            if (target == null) {
                boolean replace = !listeners.isEmpty();
                for (VpnStateListener listener : listeners) {
                    replace &= listener.isServerValid(server);
                }
                target = replace ? getBestServer(null) : null;
            }
        }
        if (target == null) {
            // Smart mode without a list: it is loaded and pinged, and the caller tries again.
            if (server == null && ServerListLoader.shouldRefresh(context)) {
                TaskExecutor.getInstance().execute(new ServerListLoader(context, Priority.HIGH, true));
            }
            if (ServerListLoader.isBusy()) {
                throw new IllegalStateException("server list is loading");
            }
            notifyError(1, "no server");
            return;
        }

        state = STATE_CONNECTING;
        userStopped = false;
        startFailed = false;
        lastError = null;
        authRefused = false;
        stopReason = null;
        triedPorts.clear();
        currentServer = target;
        currentProtocol = TextUtils.isEmpty(target.protocol) ? getProtocol() : target.protocol;
        connectStartTime = System.currentTimeMillis();
        sessionId = UUID.randomUUID().toString();
        netChanged = false;
        logEvent("vpn_4_connect_start", "host", target.host);
        waitAndStart(target);
    }

    /**
     * Connects again to the given port of the current server.
     */
    public void reconnect(Port port) {
        if (port == null || currentServer == null || state == STATE_CONNECTED) {
            return;
        }
        state = STATE_CONNECTING;
        userStopped = false;
        startFailed = false;
        stopReason = null;
        connectStartTime = System.currentTimeMillis();
        startService(port);
    }

    /**
     * Asks the listeners for a wait before the start (an ad to load), as often as they ask.
     */
    private void waitAndStart(final VpnServer target) {
        if (state != STATE_CONNECTING || target != currentServer) {
            return;
        }
        long wait = 0;
        for (VpnStateListener listener : listeners) {
            wait = Math.max(wait, listener.getServerPing(target));
        }
        if (wait > 0) {
            handler.postDelayed(() -> waitAndStart(target), wait);
            return;
        }
        Port port = nextPort(target);
        if (port == null) {
            onStatus(0, "no port");
            return;
        }
        for (VpnStateListener listener : listeners) {
            listener.onConnecting();
        }
        startService(port);
    }

    private Port nextPort(VpnServer server) {
        for (Port port : server.getTotalPorts()) {
            if (!triedPorts.contains(port)) {
                triedPorts.add(port);
                return port;
            }
        }
        return null;
    }

    private void startService(Port port) {
        currentPort = port;
        ConfigLock.setLastConnectTime(context, System.currentTimeMillis());

        Intent intent = new Intent(context, ACVpnService.class);
        intent.putExtra("protocol", currentProtocol);
        intent.putExtra("connect_port", port);
        if (TextUtils.equals(currentProtocol, "ipsec")) {
            // A server without its own proposals takes the list's.
            intent.putExtra("server_ike", TextUtils.isEmpty(currentServer.ike) ? Prefs.getIke(context) : currentServer.ike);
            intent.putExtra("server_esp", TextUtils.isEmpty(currentServer.esp) ? Prefs.getEsp(context) : currentServer.esp);
        }
        handler.removeCallbacks(connectTimeout);
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra("foreground_service", true);
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Logger.error(TAG, e, "start service");
            startFailed = true;
            notifyError(8, e.getMessage());
            onStatus(0, null);
        }
    }

    // === disconnect ===

    public ProxyEndpoint getSecondProxy() {
        return secondProxy;
    }

    public void disconnect() {
        handler.removeCallbacks(connectTimeout);
        userStopped = true;
        if (state == STATE_IDLE) {
            ACVpnService.autoDisconnect(false);
            return;
        }
        stopReason = state == STATE_CONNECTED ? "user" : stopReason;
        state = STATE_DISCONNECTING;
        logEvent("vpn_5_disconnect_start");
        if (ACVpnService.getInstance() == null) {
            onStatus(0, null);
            return;
        }
        ACVpnService.autoDisconnect(false);
        handler.removeCallbacks(disconnectTimeout);
        handler.postDelayed(disconnectTimeout, DISCONNECT_TIMEOUT_MS);
    }

    /**
     * The system revoked the VPN (another VPN app took over): no reconnect follows.
     */
    @Override
    public void onAction() {
        userStopped = true;
        stopReason = "revoke";
        logEvent("vpn_5_unactive_disconnect", "reason", "revoke");
    }

    public void onStartFailed() {
        startFailed = true;
        notifyError(8, "start failed");
    }

    public void onIpsecStartFailed() {
        setProtocolAvailable(false, "ipsec");
        if (multiProtoEnabled && isAutoProtocol()) {
            setProtocol("ov", UserState.isVip());
        }
        onStartFailed();
    }

    // === status from the service ===

    private void onStatus(int status, String error) {
        if (error != null) {
            lastError = error;
            authRefused = status == (TextUtils.equals(currentProtocol, "ipsec") ? CharonVpnServiceProxy.STATE_AUTH_ERROR
                    : OpenVpnManagementThread.AUTH_FAILED);
            if (state == STATE_CONNECTING) {
                notifyError(status, error);
            }
            return;
        }
        if (status == 8 || status == 12 || status == 14) {
            onConnected();
        } else if (status == 0 || status == -1 || status == 13 || status == 15) {
            onStopped(status);
        } else if (state == STATE_CONNECTING) {
            for (VpnStateListener listener : listeners) {
                listener.onStateChanged(status);
            }
        }
    }

    private void onConnected() {
        handler.removeCallbacks(connectTimeout);
        if (state != STATE_CONNECTING) {
            return;
        }
        state = STATE_CONNECTED;
        VpnServer server = currentServer;
        for (VpnStateListener listener : listeners) {
            listener.onConnected(server);
            listener.onServerSelected(server);
        }

        Map<String, String> params = new HashMap<>();
        params.put("host", server == null ? "" : server.host);
        params.put("protocol", currentProtocol);
        params.put("net_changed", String.valueOf(netChanged));
        if (reconnectReason != null) {
            params.put("reconnect_reason", reconnectReason);
            reconnectReason = null;
        }
        logEvent("vpn_4_connect_succ", params);
        reportConnection(server);
    }

    private void reportConnection(VpnServer server) {
        SharedPreferences prefs = prefs();
        long today = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
        int connCount = prefs.getInt("conn_count", 0) + 1;
        int dailyCount = prefs.getLong("daily_conn_day", 0) == today ? prefs.getInt("daily_conn_count", 0) + 1 : 1;
        prefs.edit().putInt("conn_count", connCount).putLong("daily_conn_day", today)
                .putInt("daily_conn_count", dailyCount).apply();

        ConnectionLogTask task = new ConnectionLogTask.Builder(context)
                .setTime(connectStartTime)
                .setCountUp(true)
                .setServer(server)
                .setPort(currentPort)
                .setConnCount(connCount)
                .setDailyConnCount(dailyCount)
                .setSid(sessionId)
                .build();
        if (task != null) {
            TaskExecutor.getInstance().execute(task);
        }
    }

    private void onStopped(int status) {
        handler.removeCallbacks(connectTimeout);
        handler.removeCallbacks(disconnectTimeout);
        int old = state;
        if (old == STATE_IDLE) {
            return;
        }
        VpnServer server = currentServer;
        if (old == STATE_CONNECTING && !userStopped && !startFailed && server != null) {
            boolean retry = !authRefused;
            if (authRefused) {
                for (VpnStateListener listener : listeners) {
                    retry |= listener.shouldRetry(status, lastError);
                }
            }
            Port port = retry ? nextPort(server) : null;
            if (port != null) {
                Logger.info(TAG, "retry with port %s", port.mainInfo());
                startService(port);
                return;
            }
        }

        state = STATE_IDLE;
        if (old == STATE_CONNECTED || (old == STATE_DISCONNECTING && stopReason != null)) {
            logEvent("vpn_5_disconnect", "reason", stopReason != null ? stopReason : "status_" + status);
        } else if (old == STATE_CONNECTING) {
            logEvent("vpn_4_connect_fail", "error", lastError == null ? "status_" + status : lastError);
        }
        VpnServer next = pickedServer != null ? pickedServer : server;
        pickedServer = null;
        for (VpnStateListener listener : listeners) {
            listener.onServerUpdated(next);
            listener.onDisconnected();
        }
        if (old != STATE_CONNECTED && autoReconnect && !userStopped && currentPort != null) {
            autoReconnect = false;
            reconnect(currentPort);
            return;
        }
        try {
            context.stopService(new Intent(context, ACVpnService.class));
        } catch (Exception e) {
            Logger.error(TAG, e, "stop service");
        }
    }

    private void notifyError(int code, String msg) {
        for (VpnStateListener listener : listeners) {
            listener.onError(code, msg);
        }
    }

    // === reconnect and service hints ===

    public void setAutoReConnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void setInstallReconnectTime(long time) {
        installReconnectTime = time;
    }

    public void setReconnectReason(String reason) {
        reconnectReason = reason;
    }

    public long getAdClickTime() {
        return adClickTime;
    }

    public void setPluginClass(String pluginClass) {
        this.pluginClass = pluginClass;
        pluginStarted = false;
    }

    public void setApiBreakdown(boolean breakdown) {
        apiBreakdown = breakdown;
    }

    /**
     * The text of the VPN session the system shows.
     */
    public void setSessionTag(String tag) {
        ACVpnService.setSessionTag(tag);
    }

    /**
     * What a tap on the system's VPN notification opens.
     */
    public void setConfigureIntent(PendingIntent intent) {
        ACVpnService.setConfigureIntent(intent);
    }

    /**
     * After a VIP change the server list of the new tier is loaded.
     */
    public void refreshVipStatus(boolean force) {
        if (force || ServerListLoader.shouldRefresh(context)) {
            TaskExecutor.getInstance().execute(new ServerListLoader(context, Priority.HIGH, true));
        }
    }

    // === events ===

    public void logEvent(String event) {
        Analytics.logEvent(context, event);
    }

    public void logEvent(String event, String key, String value) {
        Analytics.logEvent(context, event, key, value);
    }

    public void logEvent(String event, Map<String, String> params) {
        Analytics.logEvent(context, event, params);
    }
}
