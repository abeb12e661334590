/*
 * Builds the app's VPN server list from a chain of sources, picks a per-area subset for each of
 * five protocols, pings those servers and publishes the results into static lists on UserState.
 * run drives everything: it checks the network, activates the user when needed, then getServers
 * tries a block-test list, the API, an encrypted cache file, a bundled asset and a remote-config
 * list, each parsed by parseServerList. parseServerList must apply the config sections before
 * parseServers reads vipConfig, freeConfig and the stored eap fields. With includePing set, the
 * current protocol is pinged first and UserState.firstPingDone is set after it. Static flags
 * shared across instances (running, pendingRerun, forceRerun, lastStartTime, currentStep) let
 * other code ask whether a load is busy and decide whether to rerun.
 */
package app.serverlist;

import app.proxy.AesDecryptor;
import app.proxy.ActionUtil;
import app.proxy.AppUtils;
import app.proxy.FileUtils;
import app.proxy.PingSession;
import app.proxy.Prefs;
import app.proxy.ServerConfig;
import app.proxy.UrlEngine;
import app.proxy.UserState;
import app.ping.PingManager;
import app.ping.PingProber;
import app.ping.TcpPinger;
import app.ping.UdpPinger;
import app.remoteconfig.RemoteConfigManager;
import app.util.Logger;
import app.util.DeviceUtils;
import app.util.JsonUtil;
import app.util.CollectionUtils;
import analytics.Analytics;
import settings.SettingsStore;
import vip.AuthInfo;
import app.ssr.SsrConfig;
import app.report.ActivationReporter;
import app.api.ServerListApi;
import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.stat.executor.PriorityTask;
import co.mellevel.lib.stat.executor.TaskExecutor;
import co.mellevel.lib.wireguard.WireGuardUtils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.RecommendType;
import co.mellevel.lib.model.ReqServersListBean;
import co.mellevel.lib.model.SSRNodeInfo;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.stat.executor.Priority;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs once per instance as a Runnable on TaskExecutor, ordered by getPriority. Instance fields
 * such as reportJson, vipMode and lastTemplateId are not cleared when run calls itself again, so a
 * rerun adds to the same report; only usedCache is reset at the start of run.
 */
public class ServerListLoader implements Runnable, PriorityTask {
    /**
     * Written by every broadcastStep call, so it always holds the most recent step sent by any
     * instance; volatile so a reader on another thread sees the latest write.
     */
    private static volatile STEP currentStep = STEP.STEP_INIT;

    private static final String TAG_PING = "TAG-ping-server";

    private final Context context;
    /**
     * Moment of construction, not of run; reportStep measures sec_used from here, so time spent
     * queued before run starts counts toward its 120 second cut-off.
     */
    private final long startTime;
    private final Priority priority;
    /**
     * Created fresh in run just before the ping phase and shared by every PingManager, PingProber,
     * UdpPinger and TcpPinger built during that phase; it is null until then, so ping methods must
     * not be called earlier.
     */
    private PingSession pingSession;
    /**
     * Set by applyConfig from the free and VIP config sections; parseServers picks one per server
     * by isVipServer as the fallback for the OpenVPN section and the ipsec ports, so applyConfig
     * has to run first, as parseServerList ensures.
     */
    private JSONObject vipConfig, freeConfig;
    private final static String TAG = "api-server-list";
    /**
     * Static and volatile so every instance and thread sees them. running stays true from the
     * start of run to its last lines; pendingRerun and forceRerun are read once after STEP_FINISH
     * to decide on a rerun and are cleared at the end either way.
     */
    private static volatile boolean running, pendingRerun, forceRerun;

    /**
     * Holds the construction time of the newest instance so isBusy reports busy for 10 seconds
     * after a task is created, even while it waits in the queue; run sets it back to 0 when it
     * starts.
     */
    private static final AtomicLong lastStartTime = new AtomicLong(0L);
    private String emptyJsonArray = "[]";

    /**
     * Built lazily by the first ping method that runs and extended by the others with per-protocol
     * valid and invalid arrays; any JSON failure sets it to null, which makes reportStats skip
     * sending.
     */
    private JSONObject reportJson;

    /**
     * Set before trying the bundled asset and the remote-config list; when true, run skips
     * waitForCache for that load.
     */
    private boolean useBuiltIn = false;
    /**
     * Set only by a successful loadCachedServers and reset at each run start.
     */
    private boolean usedCache;
    /**
     * Fixed once in the constructor from UserState.hasVipRecord; decides whether ping and merge
     * methods read and write the vip* or the free UserState lists.
     */
    private boolean vipMode = false;  //true表示这次使用vip模式
    /**
     * When true, run also clears UserState.firstPingDone at start, and the value travels with
     * every step broadcast.
     */
    private boolean includePing = false; // 本条任务是否需要ping
    /**
     * Reset to null at each parseServerList; applyConfig compares the ipsec template id against it
     * so that the free and VIP config sections carrying the same id queue only one
     * TemplateUpdateTask per parse.
     */
    private String lastTemplateId;

    public ServerListLoader(Context context, Priority priority) {
        this(context, priority, false);
    }

    /**
     * Keeps the application context, not the caller's, so the task holds no reference to a
     * shorter-lived component; stamping lastStartTime here makes isBusy true from the moment the
     * task is created.
     */
    public ServerListLoader(Context context, Priority priority, boolean include_ping) {
        this.context = context.getApplicationContext();
        this.startTime = System.currentTimeMillis();
        this.priority = priority;
        this.includePing = include_ping;
        ServerListLoader.lastStartTime.set(startTime);

        if (UserState.hasVipRecord(context)) {
            vipMode = true;
        }
    }

    /**
     * Stores the response's user_group (empty when absent) in both SettingsStore and Prefs and
     * refetches remote config between the two writes. The value "builtin" in any letter case gets
     * the app version code appended, e.g. "builtin" with version code 120 becomes
     * "builtin_ver_120". A null json leaves everything unchanged.
     */
    private void saveUserGroup(JSONObject json) {
        if (json == null) {
            return;
        }

        String userGroup = json.optString("user_group", "");
        Logger.trace(TAG, "userGroup %s", userGroup);
        if ("builtin".equalsIgnoreCase(userGroup)) {
            userGroup = userGroup + "_ver_" + DeviceUtils.getVersionCode(context);
        }
        SettingsStore.setString(context, "user_group", userGroup);

        RemoteConfigManager.getInstance().refetchConfig(context);
        Prefs.setUserGroup(context, userGroup);
    }

    /**
     * Pings the plain OpenVPN servers in chunks of 50, each with a fresh PingManager on the shared
     * pingSession. After every chunk but the last, that chunk is merged into the UserState OV list
     * so earlier results are visible while later chunks run; e.g. 120 servers give chunks 0-50,
     * 50-100 and 100-120, merged after the first two. Returns the list it was given;
     * dealServersAfterPing then reads each server's delay.
     */
    private List<VpnServer> pingOvBatches(List<VpnServer> ovServers) {
        Logger.debug(TAG_PING, "ping %d normal OV Servers: ", ovServers.size());
        for (int i = 0; i < ovServers.size(); i += 50) {
            int endIndex = i + 50;
            if (endIndex > ovServers.size())
                endIndex = ovServers.size();
            PingManager pingManager = new PingManager(pingSession);

            pingManager.pingServers(ovServers.subList(i, endIndex));
            pingManager.start();
            if (endIndex < ovServers.size()) {

                mergeOvServers(new ArrayList<>(ovServers.subList(i, endIndex)));
            }
        }
        return ovServers;
    }

    /**
     * Chooses the pinger from the first server only, so each call must get servers of one protocol
     * and one probe mode: ping* methods pass per-protocol lists and startPingProcess splits probe
     * from non-probe. Servers go in chunks of 50 (75 servers give 0-50 and 50-75): PingProber with
     * the configured interval and timeout when probes are valid, UdpPinger for ipsec, TcpPinger
     * for the rest. Empty or null input only logs.
     */
    private void pingServerImpl(List<VpnServer> servers) {
        if (servers == null || servers.isEmpty()) {
            Logger.error(TAG_PING, "pingServerImpl: servers empty, SKIP...");
            return;
        }

        String protocol = servers.get(0).protocol;
        boolean hasProbes = servers.get(0).probePorts.isValid();

        Logger.debug(TAG_PING, "pingServerImpl: %s %d servers(%s)", protocol, servers.size(), hasProbes ? "probes" : "normal");

        final int timeoutMs = ServerConfig.getPingTimeout();
        final int intervalMs = ServerConfig.getPingInterval();
        for (int i = 0; i < servers.size(); i += 50) {
            int endIndex = i + 50;
            if (endIndex > servers.size())
                endIndex = servers.size();
            if (hasProbes) {
                PingProber pingProber = new PingProber(pingSession, intervalMs, timeoutMs);
                pingProber.setServers(servers.subList(i, endIndex));
                pingProber.start();
            } else {
                if ("ipsec".equals(servers.get(0).protocol)) {
                    UdpPinger udpPinger = new UdpPinger(pingSession);
                    udpPinger.setServers(servers.subList(i, endIndex));
                    udpPinger.start();
                } else {
                    TcpPinger pinger = new TcpPinger(pingSession);
                    pinger.setServers(servers.subList(i, endIndex), context);
                    pinger.start();
                }
            }

            // endIndex is capped at the list size, so this test holds for every chunk, the last
            // included; each chunk is merged into the UserState list for its protocol, and a
            // protocol not named here is not merged.
            if (endIndex <= servers.size()) {
                if ("ov".equals(protocol)) {
                    mergeOvServers(new ArrayList<>(servers.subList(i, endIndex)));
                } else if ("ipsec".equals(protocol)) {
                    mergeIpsecServers(new ArrayList<>(servers.subList(i, endIndex)));
                } else if ("ssr".equals(protocol)) {
                    mergeSsrServers(new ArrayList<>(servers.subList(i, endIndex)));
                } else if ("issr".equals(protocol)) {
                    mergeIssrServers(new ArrayList<>(servers.subList(i, endIndex)));
                } else if ("wg".equals(protocol)) {
                    mergeWgServers(new ArrayList<>(servers.subList(i, endIndex)));
                }
            }
        }
    }

    /**
     * Empty or null input clears both the VIP and free ipsec lists in place and returns without
     * any broadcast or report. Otherwise the servers are pinged, split by dealServersAfterPing,
     * sorted, logged to a daily failure file and to reportJson, and then published to the VIP or
     * free list by vipMode.
     */
    private void pingIpsec(List<VpnServer> servers) {
        if (servers == null || servers.isEmpty()) {
            List<VpnServer> cacheServers = UserState.vipIpsecServers;
            if (cacheServers != null) {
                cacheServers.clear();
            }
            cacheServers = UserState.ipsecServers;
            if (cacheServers != null) {
                cacheServers.clear();
            }
            return;
        }

        // Clones are taken before pinging so the fallback below can publish the servers as they
        // were; if any clone throws, the fallback uses the pinged list itself, whose delays the
        // ping step may already have changed.
        List<VpnServer> oldServers = new ArrayList<>(servers.size());
        try {
            for (VpnServer s : servers) {
                oldServers.add(s.clone());
            }
        } catch (Exception e) {
            DeviceUtils.reportException(e);
            oldServers = servers;
        }

        final STEP step = STEP.STEP_PING_SERVER_IPSEC;
        broadcastStep(step);
        reportStep(step, "count", String.valueOf(servers.size()));
        Logger.info(TAG_PING, "STEP_PING_SERVER_IPSEC: server count=" + servers.size());

        final List<VpnServer> validServers = new ArrayList<>();
        final List<VpnServer> pingFilteredServers = new ArrayList<>();
        final JSONArray invalidArray = new JSONArray();
        final JSONArray validArray = new JSONArray();

        List<VpnServer> pingResult = startPingProcess(servers);

        dealServersAfterPing(pingResult, validServers, pingFilteredServers, invalidArray, validArray);

        if (validServers.isEmpty()) {
            reportStep(STEP.STEP_PING_SERVER_ERROR_IPSEC, "count", "0");
        } else {
            reportStep(STEP.STEP_PING_SERVER_SUCCESS_IPSEC, "count", String.valueOf(validServers.size()));
        }

        // Fallback when no server answered but at least one reported load above 0: all pre-ping
        // copies are published with delay 500. E.g. 10 servers, none answered, 3 with load above 0
        // gives all 10 at 500. If none had load, the empty valid list is published and the error
        // step is broadcast.
        if (validServers.size() == 0 && pingFilteredServers.size() > 0) {
            Logger.debug(TAG_PING, "IPSec 全 ping 不通，补救措施：返回原始列表");
            for (int i = 0; i < oldServers.size(); i++) {
                oldServers.get(i).delay = 500;
            }
            pingResult = oldServers;
        } else {
            pingResult = validServers;
        }

        Logger.debug(TAG_PING, "Deal servers delay done");

        // Uses VpnServer's natural ordering, so the published order depends on its compareTo and
        // not on ping order.
        Collections.sort(pingResult);

        // Runs at most once per calendar day: the first ping on a new day stamps the time, then
        // writes the unreachable hosts encrypted with the local cipher key. The stamp comes before
        // the write, so a failed write is not retried until the next day.
        final long ipsecServerFailedTime = Prefs.getLong(context, "server_failed_time_ipsec");
        if (!DateUtils.isToday(ipsecServerFailedTime)) {
            Prefs.putLong(context, "server_failed_time_ipsec", System.currentTimeMillis());
            final String invalidFile = AppUtils.getFilePath(context, "server_failed_ipsec.ser");
            try {
                FileUtils.writeEncrypted(invalidFile, invalidArray.toString(), "UTF-8", NativeUtils.getLocalCipherKey(context));
            } catch (Throwable e) {
                //ignored
            }
        }

        // The first ping method to run fills the shared header; this and pingOv add user_group,
        // list version and priority fields, while pingSsr and pingIssr add only three, so the
        // header depends on which protocol is pinged first.
        try {
            if (reportJson == null) {
                reportJson = new JSONObject();
                reportJson.put("country", DeviceUtils.getCountry(context));
                reportJson.put("app_type", AppUtils.getAppType(context));
                reportJson.put("network", DeviceUtils.getNetworkType(context));
                reportJson.put("user_group", Prefs.getUserGroup(context));
                reportJson.put("serverlist_version", Prefs.getServerListVersion(context));
                reportJson.put("connect_priority", Prefs.getConnectPriority(context));
                if (!TextUtils.isEmpty(UserState.userIp))
                    reportJson.put("user_ip", UserState.userIp);
                reportJson.put("manual_priority", !Prefs.isAutoPriority(context));
            }
            reportJson.put("valid_ipsec", validArray);
            reportJson.put("invalid_ipsec", invalidArray);
        } catch (Exception e) {
            reportJson = null;
        }

        // Replaces the list object instead of editing it, discarding any partly merged list built
        // by the chunked pings with this final sorted one.
        if (vipMode) {
            UserState.vipIpsecServers = pingResult;
        } else {
            UserState.ipsecServers = pingResult;
        }

        if (pingResult.isEmpty()) {
            broadcastStep(STEP.STEP_PING_SERVER_ERROR_IPSEC);
        } else {
            broadcastStep(STEP.STEP_PING_SERVER_SUCCESS_IPSEC);
        }
        // Ping version code is stored only when ipsec is the agent's current protocol, and the
        // success time only when that protocol also got a non-empty result.
        if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ipsec")) {
            Prefs.setPingVersionCode(context, DeviceUtils.getVersionCode(context));
            if (pingResult.size() > 0) {
                Prefs.setPingSuccessTime(context, System.currentTimeMillis());
            }
        }
    }

    /**
     * Same flow as pingIpsec using the iSSR lists, timestamp key and failure file; its report
     * header has only country, app type and network, and a non-empty result also refreshes
     * ProxyProvider before the success broadcast.
     */
    private void pingIssr(List<VpnServer> servers) {
        if (servers == null || servers.isEmpty()) {
            List<VpnServer> list = UserState.vipIssrServers;
            if (list != null) {
                list.clear();
            }

            list = UserState.issrServers;
            if (list != null) {
                list.clear();
            }
            return;
        }

        List<VpnServer> oldServers = new ArrayList<>(servers.size());
        try {
            for (VpnServer s : servers) {
                oldServers.add(s.clone());
            }
        } catch (Exception e) {
            DeviceUtils.reportException(e);
            oldServers = servers;
        }

        final STEP step = STEP.STEP_PING_SERVER_ISSR;
        broadcastStep(step);
        reportStep(step, "count", String.valueOf(servers.size()));
        Logger.info(TAG_PING, "STEP_PING_SERVER_ISSR: server count=" + servers.size());

        final List<VpnServer> validServers = new ArrayList<>();
        final List<VpnServer> pingFilteredServers = new ArrayList<>();
        final JSONArray invalidArray = new JSONArray();
        final JSONArray validArray = new JSONArray();

        List<VpnServer> pingResult = startPingProcess(servers);

        dealServersAfterPing(pingResult, validServers, pingFilteredServers, invalidArray, validArray);

        if (validServers.isEmpty()) {
            reportStep(STEP.STEP_PING_SERVER_ERROR_ISSR, "count", "0");
        } else {
            reportStep(STEP.STEP_PING_SERVER_SUCCESS_ISSR, "count", String.valueOf(validServers.size()));
        }

        if (validServers.size() == 0 && pingFilteredServers.size() > 0) {
            Logger.debug("api-server-list-new", "iSSR 全 ping 不通，补救措施：返回原始列表");
            for (int i = 0; i < oldServers.size(); i++) {
                oldServers.get(i).delay = 500;
            }
            pingResult = oldServers;
        } else {
            pingResult = validServers;
        }

        Collections.sort(pingResult);

        final long ipsecServerFailedTime = Prefs.getLong(context, "server_failed_time_issr");
        if (!DateUtils.isToday(ipsecServerFailedTime)) {
            Prefs.putLong(context, "server_failed_time_issr", System.currentTimeMillis());
            final String invalidFile = AppUtils.getFilePath(context, "server_failed_issr.ser");
            try {
                FileUtils.writeEncrypted(invalidFile, invalidArray.toString(), "UTF-8", NativeUtils.getLocalCipherKey(context));
            } catch (Throwable e) {
                //ignored
            }
        }

        try {
            if (reportJson == null) {
                reportJson = new JSONObject();
                reportJson.put("country", DeviceUtils.getCountry(context));
                reportJson.put("app_type", AppUtils.getAppType(context));
                reportJson.put("network", DeviceUtils.getNetworkType(context));
            }
            reportJson.put("valid_issr", validArray);
            reportJson.put("invalid_issr", invalidArray);
        } catch (Exception e) {
            reportJson = null;
        }

        if (vipMode) {
            UserState.vipIssrServers = pingResult;
        } else {
            UserState.issrServers = pingResult;
        }

        if (pingResult.isEmpty()) {
            broadcastStep(STEP.STEP_PING_SERVER_ERROR_ISSR);
        } else {
            // Refreshed only when there is something to offer; on an empty result only the error
            // step is sent.
            ProxyProvider.getInstance().refresh(context);
            broadcastStep(STEP.STEP_PING_SERVER_SUCCESS_ISSR);
        }
        if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "issr")) {
            Prefs.setPingVersionCode(context, DeviceUtils.getVersionCode(context));
            if (pingResult.size() > 0) {
                Prefs.setPingSuccessTime(context, System.currentTimeMillis());
            }
        }
    }

    /**
     * Same flow as pingIpsec with the unsuffixed OpenVPN keys, file and steps, but pinging is
     * split in two: servers with a plugin or valid probes go through startPingProcess, and the
     * rest through pingOvBatches with PingManager. Results are joined probe-first before
     * dealServersAfterPing.
     */
    private void pingOv(List<VpnServer> servers) {
        if (servers == null || servers.isEmpty()) {
            List<VpnServer> cacheServers = UserState.vipOvServers;
            if (cacheServers != null) {
                cacheServers.clear();
            }
            cacheServers = UserState.ovServers;
            if (cacheServers != null) {
                cacheServers.clear();
            }
            return;
        }

        List<VpnServer> oldServers = new ArrayList<>(servers.size());
        try {
            for (VpnServer s : servers) {
                oldServers.add(s.clone());
            }
        } catch (Exception e) {
            DeviceUtils.reportException(e);
            oldServers = servers;
        }

        final int serverCount = servers.size();
        final STEP step = STEP.STEP_PING_SERVER;
        broadcastStep(step);
        reportStep(step, "count", String.valueOf(serverCount));
        Logger.info(TAG_PING, "STEP_PING_SERVER_OV: server count=" + servers.size());

        final List<VpnServer> validServers = new ArrayList<>();
        final List<VpnServer> pingFilteredServers = new ArrayList<>();
        final JSONArray invalidArray = new JSONArray();
        final JSONArray validArray = new JSONArray();

        List<VpnServer> pingResult;

        List<VpnServer> probeServers = new ArrayList<>();
        List<VpnServer> ovServers = new ArrayList<>();

        for (VpnServer server : servers) {
            // A plugin server without valid probes still lands in startPingProcess's non-probe
            // group, so pingServerImpl pings it with TcpPinger.
            if (server.hasPlugin() || server.probePorts.isValid()) {
                probeServers.add(server);
            } else {
                ovServers.add(server);
            }
        }

        pingResult = new ArrayList<>();
        pingResult.addAll(startPingProcess(probeServers));
        pingResult.addAll(pingOvBatches(ovServers));
        dealServersAfterPing(pingResult, validServers, pingFilteredServers, invalidArray, validArray);
        if (validServers.isEmpty()) {
            reportStep(STEP.STEP_PING_SERVER_ERROR, "count", "0");
        } else {
            reportStep(STEP.STEP_PING_SERVER_SUCCESS, "count", String.valueOf(validServers.size()));
        }

        if (validServers.size() == 0 && pingFilteredServers.size() > 0) {
            Logger.debug(TAG_PING, "OV 全 ping 不通，补救措施：返回原始列表");
            for (int i = 0; i < oldServers.size(); i++) {
                oldServers.get(i).delay = 500;
            }
            pingResult = oldServers;
        } else {
            pingResult = validServers;
        }

        Logger.debug(TAG_PING, "Deal servers delay done");

        Collections.sort(pingResult);

        final long serverFailedTime = Prefs.getLong(context, "server_failed_time");
        if (!DateUtils.isToday(serverFailedTime)) {
            Prefs.putLong(context, "server_failed_time", System.currentTimeMillis());
            final String invalidFile = AppUtils.getFilePath(context, "server_failed.ser");
            try {
                FileUtils.writeEncrypted(invalidFile, invalidArray.toString(), "UTF-8", NativeUtils.getLocalCipherKey(context));
            } catch (Throwable e) {
                //ignored
            }
        }
        try {
            if (reportJson == null) {
                reportJson = new JSONObject();
                reportJson.put("country", DeviceUtils.getCountry(context));
                reportJson.put("app_type", AppUtils.getAppType(context));
                reportJson.put("network", DeviceUtils.getNetworkType(context));
                reportJson.put("user_group", Prefs.getUserGroup(context));
                reportJson.put("serverlist_version", Prefs.getServerListVersion(context));
                reportJson.put("connect_priority", Prefs.getConnectPriority(context));
                if (!TextUtils.isEmpty(UserState.userIp))
                    reportJson.put("user_ip", UserState.userIp);
                reportJson.put("manual_priority", !Prefs.isAutoPriority(context));
            }
            reportJson.put("valid", validArray);
            reportJson.put("invalid", invalidArray);
        } catch (Exception e) {
            reportJson = null;
        }

        if (vipMode) {
            UserState.vipOvServers = pingResult;
        } else {
            UserState.ovServers = pingResult;
        }

        if (pingResult.isEmpty()) {
            broadcastStep(STEP.STEP_PING_SERVER_ERROR);
        } else {
            broadcastStep(STEP.STEP_PING_SERVER_SUCCESS);
        }
        if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ov")) {
            Prefs.setPingVersionCode(context, DeviceUtils.getVersionCode(context));
            if (pingResult.size() > 0) {
                Prefs.setPingSuccessTime(context, System.currentTimeMillis());
            }
        }
    }

    /**
     * Same flow as pingIssr using the SSR lists, the server_failed_time_ssr key and the
     * server_failed_ssr.ser file, including the ProxyProvider refresh on a non-empty result.
     */
    private void pingSsr(List<VpnServer> servers) {
        if (servers == null || servers.isEmpty()) {
            List<VpnServer> list = UserState.vipSsrServers;
            if (list != null) {
                list.clear();
            }

            list = UserState.ssrServers;
            if (list != null) {
                list.clear();
            }
            return;
        }

        List<VpnServer> oldServers = new ArrayList<>(servers.size());
        try {
            for (VpnServer s : servers) {
                oldServers.add(s.clone());
            }
        } catch (Exception e) {
            DeviceUtils.reportException(e);
            oldServers = servers;
        }

        final STEP step = STEP.STEP_PING_SERVER_SSR;
        broadcastStep(step);
        reportStep(step, "count", String.valueOf(servers.size()));
        Logger.info(TAG_PING, "STEP_PING_SERVER_SSR: server count=" + servers.size());

        final List<VpnServer> validServers = new ArrayList<>();
        final List<VpnServer> pingFilteredServers = new ArrayList<>();
        final JSONArray invalidArray = new JSONArray();
        final JSONArray validArray = new JSONArray();

        List<VpnServer> pingResult = startPingProcess(servers);

        dealServersAfterPing(pingResult, validServers, pingFilteredServers, invalidArray, validArray);

        if (validServers.isEmpty()) {
            reportStep(STEP.STEP_PING_SERVER_ERROR_SSR, "count", "0");
        } else {
            reportStep(STEP.STEP_PING_SERVER_SUCCESS_SSR, "count", String.valueOf(validServers.size()));
        }

        if (validServers.size() == 0 && pingFilteredServers.size() > 0) {
            Logger.debug("api-server-list-new", "SSR 全 ping 不通，补救措施：返回原始列表");
            for (int i = 0; i < oldServers.size(); i++) {
                oldServers.get(i).delay = 500;
            }
            pingResult = oldServers;
        } else {
            pingResult = validServers;
        }

        Collections.sort(pingResult);

        final long ipsecServerFailedTime = Prefs.getLong(context, "server_failed_time_ssr");
        if (!DateUtils.isToday(ipsecServerFailedTime)) {
            Prefs.putLong(context, "server_failed_time_ssr", System.currentTimeMillis());
            final String invalidFile = AppUtils.getFilePath(context, "server_failed_ssr.ser");
            try {
                FileUtils.writeEncrypted(invalidFile, invalidArray.toString(), "UTF-8", NativeUtils.getLocalCipherKey(context));
            } catch (Throwable e) {
                //ignored
            }
        }

        try {
            if (reportJson == null) {
                reportJson = new JSONObject();
                reportJson.put("country", DeviceUtils.getCountry(context));
                reportJson.put("app_type", AppUtils.getAppType(context));
                reportJson.put("network", DeviceUtils.getNetworkType(context));
            }
            reportJson.put("valid_ssr", validArray);
            reportJson.put("invalid_ssr", invalidArray);
        } catch (Exception e) {
            reportJson = null;
        }

        if (vipMode) {
            UserState.vipSsrServers = pingResult;
        } else {
            UserState.ssrServers = pingResult;
        }

        if (pingResult.isEmpty()) {
            broadcastStep(STEP.STEP_PING_SERVER_ERROR_SSR);
        } else {
            ProxyProvider.getInstance().refresh(context);
            broadcastStep(STEP.STEP_PING_SERVER_SUCCESS_SSR);
        }
        if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ssr")) {
            Prefs.setPingVersionCode(context, DeviceUtils.getVersionCode(context));
            if (pingResult.size() > 0) {
                Prefs.setPingSuccessTime(context, System.currentTimeMillis());
            }
        }
    }

    /**
     * Unlike the other ping methods, this keeps no pre-ping copies, has no delay-500 fallback, no
     * sort, no daily failure file and no reportJson entry, and assigns no UserState list itself;
     * in this class the WireGuard lists change only through mergeWgServers during chunked pinging.
     * Reachable servers go to WireGuardUtils.refreshConfigs, and both step and success time follow
     * validServers.
     */
    private void pingWg(List<VpnServer> servers) {
        if (servers == null || servers.isEmpty()) {
            List<VpnServer> list = UserState.vipWgServers;
            if (list != null) {
                list.clear();
            }
            list = UserState.wgServers;
            if (list != null) {
                list.clear();
            }

            return;
        }

        final STEP step = STEP.STEP_PING_SERVER_WG;
        broadcastStep(step);
        reportStep(step, "count", String.valueOf(servers.size()));
        Logger.info(TAG_PING, "STEP_PING_SERVER_WG: server count=" + servers.size());

        final List<VpnServer> validServers = new ArrayList<>();
        final List<VpnServer> pingFilteredServers = new ArrayList<>();
        final JSONArray invalidArray = new JSONArray();
        final JSONArray validArray = new JSONArray();

        List<VpnServer> pingResult = startPingProcess(servers);
        dealServersAfterPing(pingResult, validServers, pingFilteredServers, invalidArray, validArray);
        if (validServers.isEmpty()) {
            broadcastStep(STEP.STEP_PING_SERVER_ERROR_WG);
            reportStep(STEP.STEP_PING_SERVER_ERROR_WG, "count", "0");
        } else {
            broadcastStep(STEP.STEP_PING_SERVER_SUCCESS_WG);
            reportStep(STEP.STEP_PING_SERVER_SUCCESS_WG, "count", String.valueOf(validServers.size()));

            WireGuardUtils.refreshConfigs(context, validServers);
        }
        if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "wg")) {
            Prefs.setPingVersionCode(context, DeviceUtils.getVersionCode(context));
            if (validServers.size() > 0) {
                Prefs.setPingSuccessTime(context, System.currentTimeMillis());
            }
        }
    }

    /**
     * Does nothing when the response has no request_digest. Otherwise the digest decrypts to a
     * decimal stamp used to decode the free section and, when vip_config exists, the VIP section;
     * an empty result throws, which fetchServersFromApi turns into a null list. The field is
     * removed last so the copy later written to the cache holds decoded values only.
     */
    private void decodeRequestDigest(JSONObject json) throws JSONException {
        String requestDigest = json.optString("request_digest");
        if (TextUtils.isEmpty(requestDigest))
            return;

        String timestamp = decryptString(context, requestDigest);
        if (TextUtils.isEmpty(timestamp))
            throw new NullPointerException("null request digest");

        decodePorts(timestamp, json, false);
        if (json.has("vip_config")) {
            decodePorts(timestamp, json, true);
        }

        json.remove("request_digest");
    }

    /**
     * The stamp must parse as an int, or NumberFormatException is thrown. With an openvpn section,
     * prior_ports must exist, since getJSONObject throws otherwise. Each udp and tcp port is XORed
     * with stamp % 1000: stamp 1700 gives offset 700, so 775 becomes 443. The obscure-key is
     * replaced by its decryption and an empty result throws.
     */
    private void decodePorts(String timestamp, JSONObject json, boolean isVip) throws JSONException {
        JSONObject config = json.getJSONObject(isVip ? "vip_config" : "config");
        int stamp = Integer.parseInt(timestamp);
        if (config.has("openvpn")) {
            JSONObject openvpn = config.getJSONObject("openvpn");
            JSONObject ports = openvpn.getJSONObject("prior_ports");
            JSONArray udpArray = ports.optJSONArray("udp");
            int offsetUdp = stamp % 1000;
            if (udpArray != null && udpArray.length() > 0) {
                for (int i = 0; i < udpArray.length(); i++) {
                    udpArray.put(i, udpArray.optInt(i, 0) ^ offsetUdp);
                }
            }

            String key = ports.optString("obscure-key");
            String clientKey = decryptString(context, key);
            if (TextUtils.isEmpty(clientKey)) {
                throw new NullPointerException("null obscure key");
            } else {
                ports.put("obscure-key", clientKey);
            }

            JSONArray tcpArray = ports.optJSONArray("tcp");
            if (tcpArray != null && tcpArray.length() > 0) {
                for (int i = 0; i < tcpArray.length(); i++) {
                    tcpArray.put(i, tcpArray.optInt(i, 0) ^ offsetUdp);
                }
            }
        }

        JSONArray servers = json.optJSONArray(isVip ? "vip_servers" : "servers");
        if (servers != null && servers.length() > 0) {
            JSONObject server;
            for (int i = 0; i < servers.length(); i++) {
                server = servers.getJSONObject(i);
                long ip = server.optLong("host_ip", 0) ^ stamp;
                int part0 = (int) ((ip >> 24) & 0xff);
                int part1 = (int) ((ip >> 16) & 0xff);
                int part2 = (int) ((ip >> 8 & 0xff));
                int part3 = (int) (ip & 0xff);
                String hostIp = part0 + "." + part1 + "." + part2 + "." + part3;
                server.put("host_ip", hostIp);
            }
        }
    }

    /**
     * Sets server_load to 500 on every server object in the array; fetchServersFromApi calls it
     * after parsing and before writing the cache, so the current run keeps the API loads while
     * lists later read back from the cache all carry 500.
     */
    private void setServerLoad(JSONArray serversJson) {
        if (serversJson == null || serversJson.length() == 0)
            return;

        for (int i = 0; i < serversJson.length(); i++) {
            JSONObject jsonObject = serversJson.optJSONObject(i);
            if (jsonObject != null) {
                try {
                    jsonObject.put("server_load", 500);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Retries AppUtils.refreshServerCache while it throws ConcurrentModificationException,
     * sleeping 40 ms between tries. The count reaches 6 on the sixth failure, which is reported
     * and ends the loop, so there are at most six attempts and five sleeps. An interrupt during
     * sleep propagates to run's catch.
     */
    private void waitForCache() throws InterruptedException {
        int count = 0;
        do {
            try {
                AppUtils.refreshServerCache(context);
                break;
            } catch (ConcurrentModificationException e) {
                if (++count > 5) {
                    DeviceUtils.reportException(e);
                    break;
                } else {
                    Thread.sleep(40L);
                }
            }
        } while (true);
    }

    /**
     * Sends the accumulated report only when reporting is enabled, reportJson survived, and the
     * user is activated with a positive userId; the send happens on TaskExecutor, not on this
     * thread.
     */
    private void reportStats() {
        if (ServerConfig.isReportEnabled(context) && reportJson != null && UserState.currentUser != null && UserState.currentUser.userId > 0) {
            TaskExecutor.getInstance().execute(new PingResultTask(context, reportJson));
        }

    }

    /**
     * Logs each step with whole seconds since construction and drops events outside 0 to 120
     * seconds, e.g. a step 125 s after construction, or one after the clock moved back. Ping
     * start, fail and success steps of every protocol also log one shared event name with the same
     * map, so the shared events add up across protocols.
     */
    private void reportStep(STEP step, String tag, String value) {
        if (step == null)
            return;

        int usedTime = (int) ((System.currentTimeMillis() - startTime) / 1000L);
        if (usedTime < 0 || usedTime > 120)
            return;

        Map<String, String> map = new HashMap<>();
        map.put("sec_used", String.valueOf(usedTime));
        if (tag != null && value != null)
            map.put(tag, value);
        VpnAgent.getInstance(context).logEvent(step.mStepInfo, map);

        if (step == STEP.STEP_PING_SERVER || step == STEP.STEP_PING_SERVER_IPSEC
                || step == STEP.STEP_PING_SERVER_SSR || step == STEP.STEP_PING_SERVER_WG || step == STEP.STEP_PING_SERVER_ISSR) {
            VpnAgent.getInstance(context).logEvent("vpn_3_ping_all_server_list_start", map);
        } else if (step == STEP.STEP_PING_SERVER_ERROR || step == STEP.STEP_PING_SERVER_ERROR_IPSEC
                || step == STEP.STEP_PING_SERVER_ERROR_SSR || step == STEP.STEP_PING_SERVER_ERROR_WG
                || step == STEP.STEP_PING_SERVER_ERROR_ISSR) {
            VpnAgent.getInstance(context).logEvent("vpn_3_ping_all_server_list_fail", map);
        } else if (step == STEP.STEP_PING_SERVER_SUCCESS || step == STEP.STEP_PING_SERVER_SUCCESS_IPSEC
                || step == STEP.STEP_PING_SERVER_SUCCESS_SSR || step == STEP.STEP_PING_SERVER_SUCCESS_WG
                || step == STEP.STEP_PING_SERVER_SUCCESS_ISSR) {
            VpnAgent.getInstance(context).logEvent("vpn_3_ping_all_server_list_succ", map);
        }
    }

    /**
     * A protocol is marked available for a VIP user only if the filtered list holds a VIP server,
     * and for other users only if it holds a free one; null entries are skipped and an empty or
     * null list marks it unavailable.
     */
    private void updateVipStatus(List<VpnServer> servers, String protocol) {
        boolean hasVipServer = false, hasFreeServer = false;
        boolean userIsVip = UserState.isVip();
        if (servers != null && !servers.isEmpty()) {
            for (int i = 0; i < servers.size(); i++) {
                final VpnServer server = servers.get(i);
                if (server != null) {
                    if (server.isVipServer) {
                        hasVipServer = true;
                    } else {
                        hasFreeServer = true;
                    }
                }
            }
        }

        if (userIsVip) {
            VpnAgent.getInstance(context).setProtocolAvailable(hasVipServer, protocol);
        } else {
            VpnAgent.getInstance(context).setProtocolAvailable(hasFreeServer, protocol);
        }
    }

    /**
     * Records the step before sending so currentStep is already updated when receivers run; the
     * broadcast is sent from the calling thread and carries the step and includePing.
     */
    private void broadcastStep(STEP step) {
        currentStep = step;
        Logger.debug("api-server-list-new", "setStep " + step.name());
        Intent intent = new Intent(ActionUtil.getStepAction(context));
        intent.putExtra("step", step);
        intent.putExtra("include_ping", includePing);
        context.sendBroadcast(intent);
    }

    /**
     * Splits by probePorts validity so each pingServerImpl call gets a list of one probe mode,
     * probe servers first. Returns a new list of the same server objects in that order, probe
     * servers then the rest, so later code reads delays set during pinging.
     */
    private List<VpnServer> startPingProcess(List<VpnServer> servers) {
        List<VpnServer> nonProbeServer = new ArrayList<>();
        List<VpnServer> probeServer = new ArrayList<>();
        for (VpnServer server : servers) {
            if (server.probePorts.isValid()) {
                probeServer.add(server);
            } else {
                nonProbeServer.add(server);
            }
        }
        Logger.debug(TAG_PING, "startPingProcess: %d probes servers, %d normal servers", probeServer.size(), nonProbeServer.size());
        pingServerImpl(probeServer);
        pingServerImpl(nonProbeServer);

        List<VpnServer> result = new ArrayList<>();
        result.addAll(probeServer);
        result.addAll(nonProbeServer);
        Logger.debug(TAG_PING, "ping finished. Deal servers delay...");

        return result;
    }

    /**
     * Merges one pinged chunk into a copy of the current OV list: an entry with the same host is
     * replaced by the pinged object, an unknown host is appended, then the copy is sorted and
     * assigned. E.g. cache [A, B] and chunk [B', C] give [A, B', C] before sorting. With an empty
     * current list nothing is merged, so the first publication comes from pingOv's final
     * assignment.
     */
    private void mergeOvServers(List<VpnServer> realServers) {
        List<VpnServer> caching = new ArrayList<>(vipMode ? UserState.vipOvServers : UserState.ovServers);
        if (caching.isEmpty())
            return;

        NEXT:
        for (VpnServer ping : realServers) {
            for (int i = 0; i < caching.size(); i++) {
                VpnServer cache = caching.get(i);
                // Only the first cached entry with this host is replaced because of the jump to
                // the next pinged server; host match uses TextUtils.equals, so two null hosts also
                // match.
                if (TextUtils.equals(ping.host, cache.host)) {
                    caching.set(i, ping);
                    continue NEXT;
                }
            }
            caching.add(ping);
        }

        Collections.sort(caching);

        if (vipMode) {
            UserState.vipOvServers = caching;
        } else {
            UserState.ovServers = caching;
        }
    }

    /**
     * Same merge as mergeOvServers over the ipsec lists chosen by vipMode.
     */
    private void mergeIpsecServers(List<VpnServer> realServers) {
        List<VpnServer> caching = new ArrayList<>(vipMode ? UserState.vipIpsecServers : UserState.ipsecServers);
        if (caching.isEmpty())
            return;

        NEXT:
        for (VpnServer ping : realServers) {
            for (int i = 0; i < caching.size(); i++) {
                VpnServer cache = caching.get(i);
                if (TextUtils.equals(ping.host, cache.host)) {
                    caching.set(i, ping);
                    continue NEXT;
                }
            }
            caching.add(ping);
        }

        Collections.sort(caching);

        if (vipMode) {
            UserState.vipIpsecServers = caching;
        } else {
            UserState.ipsecServers = caching;
        }
    }

    /**
     * Same merge as mergeOvServers over the iSSR lists chosen by vipMode.
     */
    private void mergeIssrServers(List<VpnServer> realServers) {
        List<VpnServer> caching = new ArrayList<>(vipMode ? UserState.vipIssrServers : UserState.issrServers);
        if (caching.isEmpty())
            return;

        NEXT:
        for (VpnServer ping : realServers) {
            for (int i = 0; i < caching.size(); i++) {
                VpnServer cache = caching.get(i);
                if (TextUtils.equals(ping.host, cache.host)) {
                    caching.set(i, ping);
                    continue NEXT;
                }
            }
            caching.add(ping);
        }

        Collections.sort(caching);

        if (vipMode) {
            UserState.vipIssrServers = caching;
        } else {
            UserState.issrServers = caching;
        }
    }

    /**
     * Same merge as mergeOvServers over the SSR lists chosen by vipMode.
     */
    private void mergeSsrServers(List<VpnServer> realServers) {
        List<VpnServer> caching = new ArrayList<>(vipMode ? UserState.vipSsrServers : UserState.ssrServers);
        if (caching.isEmpty())
            return;

        NEXT:
        for (VpnServer ping : realServers) {
            for (int i = 0; i < caching.size(); i++) {
                VpnServer cache = caching.get(i);
                if (TextUtils.equals(ping.host, cache.host)) {
                    caching.set(i, ping);
                    continue NEXT;
                }
            }
            caching.add(ping);
        }

        Collections.sort(caching);

        if (vipMode) {
            UserState.vipSsrServers = caching;
        } else {
            UserState.ssrServers = caching;
        }
    }

    /**
     * Same merge as mergeOvServers over the WireGuard lists; it is the only place in this class
     * that assigns them.
     */
    private void mergeWgServers(List<VpnServer> realServers) {
        List<VpnServer> caching = new ArrayList<>(vipMode ? UserState.vipWgServers : UserState.wgServers);
        if (caching.isEmpty())
            return;

        NEXT:
        for (VpnServer ping : realServers) {
            for (int i = 0; i < caching.size(); i++) {
                VpnServer cache = caching.get(i);
                if (TextUtils.equals(ping.host, cache.host)) {
                    caching.set(i, ping);
                    continue NEXT;
                }
            }
            caching.add(ping);
        }

        Collections.sort(caching);

        if (vipMode) {
            UserState.vipWgServers = caching;
        } else {
            UserState.wgServers = caching;
        }
    }

    /**
     * Every exception from AppUtils.activate is logged to Analytics with its class name and
     * message. An AuthorizeException is rethrown to run, while other exceptions are reported and
     * leave authInfo null, which broadcasts the error step. On success the user is stored, the
     * success step sent, ProfileFetchTask may run synchronously on this thread, and activation is
     * reported.
     */
    private void activate() throws AuthorizeException {
        final STEP step = STEP.STEP_ACTIVATE;
        broadcastStep(step);
        reportStep(step, null, null);
        AuthInfo authInfo = null;
        try {
            authInfo = AppUtils.activate(context);
        } catch (Exception e) {
            Map<String, String> map = new HashMap<>();
            map.put("name", e.getClass().getName());
            map.put("msg", e.getMessage());
            Analytics.logEvent(context, "activate_exception", map);
            if (e instanceof AuthorizeException) {
                throw (AuthorizeException) e;
            } else {
                DeviceUtils.reportException(e);
            }
        }

        if (authInfo != null) {
            UserState.currentUser = authInfo;
            UserState.saveUser(context, authInfo, false);
            final STEP step1 = STEP.STEP_ACTIVATE_SUCCESS;
            broadcastStep(step1);
            reportStep(step1, null, null);

            if (AppUtils.shouldFetchProfile(context)) {
                new ProfileFetchTask(context, authInfo).run();
            }
            ActivationReporter.report(context);
        } else {
            final STEP step1 = STEP.STEP_ACTIVATE_ERROR;
            broadcastStep(step1);
            reportStep(step1, null, null);
        }
    }

    /**
     * Returns true only when plugin and pluginType are non-empty, pluginType is in enabledPlugin,
     * and the config has prior_ports. Then xray adds every regular and prior port through
     * addServerPorts with the plugin data, while vest or wis add one PriorPort on tcp 80. Any
     * other accepted type adds no port but still returns true, so the caller skips its plain-port
     * fallback.
     */
    private boolean addPriorPorts(VpnServer server, JSONObject ovConfig, String plugin, String pluginType, List<String> enabledPlugin) {
        if (TextUtils.isEmpty(plugin) || TextUtils.isEmpty(pluginType) || enabledPlugin.isEmpty() || !enabledPlugin.contains(pluginType))
            return false;

        if (ovConfig.has("prior_ports")) {
            JSONObject ports = ovConfig.optJSONObject("prior_ports");
            String obscureKey = ports.optString("obscure-key");
            String cipher = ports.optString("cipher");
            String dataCipher = ports.optString("data_cipher");
            String templateId = ports.optString("template_id");
            if (pluginType.equals("xray")) {
                addServerPorts(server, ovConfig, pluginType, plugin);
            } else if (pluginType.equals("vest") || pluginType.equals("wis")) {
                Port port2 = new PriorPort(obscureKey, server.host, "tcp", 80,
                        templateId, cipher, dataCipher, pluginType, plugin);
                port2.plugin = plugin;
                server.addPort(port2);
            }
            return true;
        }
        return false;
    }

    /**
     * Collects DefaultPorts for the tcp then udp entries under "ports", then PriorPorts for tcp
     * then udp under "prior_ports", sharing that section's obscure-key, cipher, data_cipher and
     * template_id, and adds them all in one call. A non-numeric entry becomes port 0 through
     * optInt.
     */
    private void addServerPorts(VpnServer server, JSONObject ovConfig, String pluginType, String pluginConfig) {
        List<Port> allPorts = new ArrayList<>();

        if (ovConfig.has("ports")) {
            JSONObject ports = ovConfig.optJSONObject("ports");
            JSONArray array = ports.optJSONArray("tcp");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    allPorts.add(new DefaultPort(server.host, "tcp", array.optInt(i)));
                }
            }
            array = ports.optJSONArray("udp");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    allPorts.add(new DefaultPort(server.host, "udp", array.optInt(i)));
                }
            }
        }

        if (ovConfig.has("prior_ports")) {
            JSONObject ports = ovConfig.optJSONObject("prior_ports");
            String obscureKey = ports.optString("obscure-key");
            JSONArray array = ports.optJSONArray("tcp");
            String cipher = ports.optString("cipher");
            String dataCipher = ports.optString("data_cipher");
            String templateId = ports.optString("template_id");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    allPorts.add(new PriorPort(obscureKey, server.host, "tcp", array.optInt(i),
                            templateId, cipher, dataCipher, pluginType, pluginConfig));
                }
            }

            array = ports.optJSONArray("udp");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    allPorts.add(new PriorPort(obscureKey, server.host, "udp", array.optInt(i),
                            templateId, cipher, dataCipher, pluginType, pluginConfig));
                }
            }
        }

        server.addPorts(allPorts);
    }

    /**
     * Servers with delay above 0 go to results and get a host, latency, protocol and probe entry
     * in validArray. Every other host goes into invalidArray, and those with load above 0 are also
     * set to delay 500 and added to pingResults, whose size the caller uses to decide on its
     * fallback. Empty input leaves all outputs untouched.
     */
    private void dealServersAfterPing(List<VpnServer> servers,
                                      List<VpnServer> results,
                                      List<VpnServer> pingResults,
                                      JSONArray invalidArray, JSONArray validArray) {
        if (servers == null || servers.isEmpty()) {
            Logger.error(TAG_PING, "dealServersAfterPing: servers empty, SKIP...");
            return;
        }

        for (VpnServer has : servers) {
            if (has.delay > 0) {
                results.add(has);
                JSONObject object = new JSONObject();
                try {
                    object.put("host", has.host);
                    object.put("latency", has.delay);
                    object.put("protocol", has.protocol);
                    object.put("has_probes", has.probePorts.isValid());
                    validArray.put(object);
                } catch (JSONException ex) {
                    //ignored
                }
            } else {
                invalidArray.put(has.host);
                if (has.load > 0) {
                    has.delay = 500;
                    pingResults.add(has);
                }
            }
        }
    }

    /**
     * Base64-decodes without line wrapping, then AES-decrypts with the API header key. Empty input
     * or a failed decryption gives null; malformed Base64 throws IllegalArgumentException to the
     * caller.
     */
    private String decryptString(Context context, String data) {
        if (TextUtils.isEmpty(data))
            return null;

        byte[] enBytes = Base64.decode(data, Base64.NO_WRAP);
        byte[] deBytes = AesDecryptor.decrypt(enBytes, NativeUtils.getApiHeaderKey(context));
        if (deBytes != null) {
            try {
                return new String(deBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                DeviceUtils.reportException(e);
            }
        }

        return null;
    }

    /**
     * Takes up to the configured count of free servers per area for the protocol and, when vipMode
     * or the user is VIP, puts the VIP picks in front. dedupeServers then keys by host and area,
     * so the order of the result follows the HashMap rather than this VIP-first order, and a
     * repeated key keeps the later entry.
     */
    private List<VpnServer> filterServers(List<VpnServer> input, String protocol) {
        List<VpnServer> shuffledServers = new ArrayList<>(input);

        List<VpnServer> sorted = new ArrayList<>(shuffleServers(shuffledServers, protocol, ServerConfig.getServerCount(), false));
        if (vipMode || UserState.isVip()) {
            sorted.addAll(0, shuffleServers(shuffledServers, protocol, ServerConfig.getServerCount(), true));
        }
        List<VpnServer> list = dedupeServers(sorted);
        return list;
    }

    /**
     * Returns a non-empty "ports" array as it stands; otherwise wraps the single "port" value,
     * using 500 when it is missing or 0. Null or empty input returns null, which parseServers
     * treats as no ports.
     */
    private JSONArray getPortArray(JSONObject proxy) {
        if (proxy == null || proxy.length() == 0)
            return null;

        JSONArray array = proxy.optJSONArray("ports");
        if (array != null && array.length() != 0)
            return array;

        Logger.debug(TAG, "No 'ports', check 'port'");
        int port = proxy.optInt("port");
        if (port == 0) {
            Logger.debug(TAG, "No 'port', default 500");
            port = 500;
        }

        array = new JSONArray();
        array.put(port);
        return array;
    }

    /**
     * Groups servers matching both the VIP flag and the protocol by AppUtils.getAreaKey, sorts
     * each group by load, highest first, then takes picks per group through sortByLoad or, when
     * shuffling is off, the first counts entries. A protocol outside the five handled ones yields
     * an empty list.
     */
    private List<VpnServer> shuffleServers(List<VpnServer> la, String protocol, int counts, boolean isVip) {
        // 按地区分组
        HashMap<String, List<VpnServer>> hashMapTcp = new HashMap<>();

        for (VpnServer server : la) {
            if (server.isVipServer == isVip && TextUtils.equals(server.protocol, protocol)) {
                String name = AppUtils.getAreaKey(server);
                if (!hashMapTcp.containsKey(name)) {
                    hashMapTcp.put(name, new ArrayList<VpnServer>());
                }
                hashMapTcp.get(name).add(server);
            }

        }


        final JSONObject jsonObject = RemoteConfigManager.getInstance().getOnlineJson("shuffle_config");
        if (jsonObject == null)
            Logger.debug("shuffleS", "firebase load error");

        int enable = 1; // 是否打乱
        int nFineMinPoint1 = 200; //优质负载1
        int nFineMinPoint2 = 150; //优质负载2
        int nRecommendLowPoint = 100;
        if (null != jsonObject) {
            enable = jsonObject.optInt("enable", enable);
            // With remote config present, a missing threshold falls back to 1000 rather than to
            // the local defaults above, while enable keeps its local default of 1.
            nFineMinPoint1 = jsonObject.optInt("nFineMinPoint1", 1000);
            nFineMinPoint2 = jsonObject.optInt("nFineMinPoint2", 1000);
            nRecommendLowPoint = jsonObject.optInt("nRecommendLowPoint", 1000);

            Logger.debug("shuffleS", "nRecommendLowPoint = %d  nFineMinPoint1 = %d  nFineMinPoint2 = %d",
                    nRecommendLowPoint, nFineMinPoint1, nFineMinPoint2);
        }

        // Orders by load descending and treats equal loads as equal, so the stable sort keeps
        // their input order.
        class comparatorServerList implements Comparator<VpnServer> {

            @Override
            public int compare(VpnServer o1, VpnServer o2) {
                if (o1.load > o2.load) {
                    return -1;
                } else if (o1.load < o2.load) {
                    return 1;
                }
                return 0;
            }
        }

        comparatorServerList mycomparator = new comparatorServerList();

        List<VpnServer> la2 = new ArrayList<>();
        List<VpnServer> lat;
        if (TextUtils.equals(protocol, "ipsec") || TextUtils.equals(protocol, "ssr") || TextUtils.equals(protocol, "issr")
                || TextUtils.equals(protocol, "ov") || TextUtils.equals(protocol, "wg")) {

            for (Map.Entry<String, List<VpnServer>> entry : hashMapTcp.entrySet()) {
                lat = entry.getValue();
                Collections.sort(lat, mycomparator);
                if (enable == 1) {
                    sortByLoad(nRecommendLowPoint, nFineMinPoint1, nFineMinPoint2, lat, la2, counts);
                } else {
                    la2.addAll(lat.subList(0, Math.min(counts, lat.size())));
                }
            }
        }

        return la2;
    }

    /**
     * Tries each source only when the one before it returned null: block-test remote config during
     * the test period, the API for an activated user, the cache, the bundled asset, then the
     * remote-config list. A block-test JSON that parses to an empty list is not null, so the chain
     * stops there and reports failure. A non-empty result is handed to AppUtils.setServerList; an
     * AuthorizeException from the API propagates.
     */
    private List<VpnServer> getServers() throws AuthorizeException {
        final STEP step = STEP.STEP_GET_SERVER;
        broadcastStep(step);
        reportStep(step, null, null);
        Logger.trace(TAG, "get server list");

        List<VpnServer> servers = null;

        // load servers for block test group user
        if (BlockTestManager.isInTestPeriod(context)) {
            Logger.debug("TAG-BlockTestManager", "getServers from block test group");
            String blockTestServersStr = RemoteConfigManager.getInstance().getStoredValue(context, "ac_vpn_default_servers_for_block_test");
            if (!TextUtils.isEmpty(blockTestServersStr)) {
                try {
                    JSONObject json = new JSONObject(blockTestServersStr);
                    saveUserGroup(json);
                    servers = parseServerList(json);
                } catch (Exception e) {
                    Logger.error(TAG_PING, "blockTestServersStr Exception: " + e.getMessage());
                }
            } else {
                Logger.debug("TAG-BlockTestManager", "blockTestServersStr empty, go next server source");
            }
        }

        if (servers == null && UserState.currentUser != null && UserState.currentUser.userId > 0) {
            servers = fetchServersFromApi(UserState.currentUser);
            if (servers != null) {
                Logger.trace(TAG, "get server list from api %d", servers.size());
                Prefs.setServerSource(context, "api");
                final STEP step1 = STEP.STEP_GET_SERVER_FROM_API;
                broadcastStep(step1);
                reportStep(step1, "count", String.valueOf(servers.size()));
            }
        }
        if (servers == null) {
            servers = loadCachedServers();
            if (servers != null) {
                Logger.trace(TAG, "get server list from cache %d", servers.size());
                Prefs.setServerSource(context, "cache");
                final STEP step1 = STEP.STEP_GET_SERVER_FROM_CACHE;
                broadcastStep(step1);
                reportStep(step1, "count", String.valueOf(servers.size()));
            }
        }
        if (servers == null) {
            // Set before the attempt, so it stays true even when this and the next source both
            // fail.
            useBuiltIn = true;
            servers = loadBuiltinServers();
            if (servers != null) {
                Logger.trace(TAG, "get server list from build-in %d", servers.size());
                Prefs.setServerSource(context, "default");
                final STEP step1 = STEP.STEP_GET_SERVER_FROM_APK;
                broadcastStep(step1);
                reportStep(step1, "count", String.valueOf(servers.size()));
            }
        }
        if (servers == null) {
            useBuiltIn = true;
            servers = loadOnlineServers();
            if (servers != null) {
                Logger.trace(TAG, "get server list from online %d", servers.size());
                Prefs.setServerSource(context, "firebase");
                final STEP step1 = STEP.STEP_GET_SERVER_ONLINE;
                broadcastStep(step1);
                reportStep(step1, "count", String.valueOf(servers.size()));
            }
        }
        if (servers == null || servers.isEmpty()) {
            Logger.trace(TAG, "get server list error");
            final STEP step1 = STEP.STEP_GET_SERVER_FAILED;
            broadcastStep(step1);
            reportStep(step1, "count", String.valueOf(0));
        } else {
            AppUtils.setServerList(context, servers);
            final STEP step1 = STEP.STEP_GET_SERVER_SUCCESS;
            broadcastStep(step1);
            reportStep(step1, "count", String.valueOf(servers.size()));
            Logger.info(TAG, "GET_SERVER_SUCCESS: server count=" + servers.size());
        }

        return servers;
    }

    /**
     * Builds the request from the user and device, lists the enabled protocol codes (the same
     * codes parseServers maps to ov, ipsec, ssr, issr and wg), and parses the response. An empty
     * response, a decode failure or an empty parsed list returns null so getServers falls through;
     * only AuthorizeException is rethrown, and other exceptions return null.
     */
    private List<VpnServer> fetchServersFromApi(AuthInfo authInfo) throws AuthorizeException {
        try {
            ReqServersListBean reqServersList = new ReqServersListBean();
            reqServersList.setUserId(authInfo.userId)
                    .setCountry(DeviceUtils.getCountry(context))
                    .setIsVip(UserState.isVip())
                    .setUserIp(UserState.userIp)
                    .setUserSegment(ServerConfig.getUserSegment())
                    .setActivatedAt(authInfo.activatedAt)
                    .setOsLang(Locale.getDefault().toString())
                    .setImsi(DeviceUtils.getImsi(context));

            List<Integer> protocols = new ArrayList<>(5);
            if (AppUtils.isOpenVpnEnabled(context)) {
                protocols.add(3); //OpenVPN
            }

            if (AppUtils.isIpsecEnabled(context)) {
                protocols.add(4);//ipsec
            }

            if (AppUtils.isSsrEnabled(context)) {
                protocols.add(16);//SSR
                protocols.add(512);//iSSR
            }

            if (AppUtils.isWireGuardEnabled(context)) {
                protocols.add(128);//WireGuard
            }
            reqServersList.setProtocols(protocols);

            String str = JsonUtil.toJson(reqServersList);
            String servers = ServerListApi.requestServerList(context, str);

            // 响应中含有 eap 凭据，日志只记录长度
            if (Logger.isLoggable(android.util.Log.DEBUG))
                Logger.debug(TAG, "getServersFromApi result:" + (servers == null ? "null" : servers.length() + " chars"));
            if (TextUtils.isEmpty(servers)) {
                return null;
            }

            if (Logger.isLoggable(android.util.Log.DEBUG)) {
                Logger.debug(TAG, String.format(Locale.US, "getServerList result: %d chars", servers.length()));
            }
            JSONObject json = new JSONObject(servers);
            // Ban flags, user group, list timestamp and user ip are stored before decoding and
            // parsing, so they persist even when the rest of the response is rejected.
            int freeBan = json.optInt("free_banned", 0);
            int telcoBan = json.optInt("iap_banned", 0);
            int premiumBan = json.optInt("vip_banned", 0);
            Prefs.setFreeBanned(context, freeBan);
            Prefs.setIapBanned(context, telcoBan);
            Prefs.setVipBanned(context, premiumBan);
            Prefs.setBannedType(context, json.optInt("banned_type"));
            Prefs.setBannedMessage(context, json.optString("banned_message"));

            saveUserGroup(json);
            Prefs.setServerListAt(context, json.optLong("serverlist_at_ms"));

            String ip = json.optString("user_ip");
            if (!TextUtils.isEmpty(ip)) {
                Prefs.setUserIp(context, ip);
            }

            Logger.trace(TAG, "userIp %s", ip);
            // These fields are removed before the JSON is written to the cache, so a list read
            // back from the cache does not carry them.
            json.remove("free_banned");
            json.remove("iap_banned");
            json.remove("vip_banned");
            json.remove("user_ip");
            try {
                decodeRequestDigest(json);
            } catch (Throwable e) {
                DeviceUtils.reportException(e);
                return null;
            }

            List<VpnServer> serverList = parseServerList(json);
            if (serverList.isEmpty()) {
                return null;
            }
            final String filename = AppUtils.getFilePath(context, "server_offline.ser");
            // Runs after parsing, so only the cached copy has its loads replaced with 500.
            setServerLoad(json.optJSONArray("servers"));
            setServerLoad(json.optJSONArray("vip_servers"));
            FileUtils.writeEncrypted(filename, json.toString(), "UTF-8", NativeUtils.getLocalCipherKey(context));

            // Records which app version wrote the cache; loadCachedServers compares it with the
            // running version.
            Prefs.setServerListVersionCode(context, DeviceUtils.getVersionCode(context));
            Prefs.setServerListUpdateTime(context, System.currentTimeMillis());

            return serverList;
        } catch (AuthorizeException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decrypts the bundled asset with the local cipher key and parses it; a missing asset, any
     * exception or an empty list gives null so getServers moves on.
     */
    private List<VpnServer> loadBuiltinServers() {
        try {
            final String content = FileUtils.readEncryptedAsset(context, "server_offline.ser", NativeUtils.getLocalCipherKey(context));
            if (content == null)
                return null;

            JSONObject json = new JSONObject(content);

            saveUserGroup(json);

            List<VpnServer> servers = parseServerList(json);
            return servers.isEmpty() ? null : servers;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Rejects the cache when the running app version is newer than the one that wrote it and the
     * device country is on the mandatory list, e.g. cache from version 120, app at 121, listed
     * country, which returns null. Every other failure, including a missing or empty file, also
     * returns null.
     */
    private List<VpnServer> loadCachedServers() {
        try {
            int builtinCode = Prefs.getServerListVersionCode(context);
            if (DeviceUtils.getVersionCode(context) > builtinCode && isMandatoryApkServer()) {
                return null;
            }

            final String filename = AppUtils.getFilePath(context, "server_offline.ser");
            final File file = new File(filename);
            if (!file.exists())
                return null;

            String content = FileUtils.readEncrypted(filename, "UTF-8", NativeUtils.getLocalCipherKey(context));
            if (TextUtils.isEmpty(content))
                return null;

            JSONObject jsonObject = new JSONObject(content);
            List<VpnServer> servers = parseServerList(jsonObject);
            if (servers.isEmpty())
                return null;

            usedCache = true;
            return servers;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Parses the online_servers JSON from remote config; absent JSON, a parse error or an empty
     * list all give null.
     */
    private List<VpnServer> loadOnlineServers() {
        JSONObject onlineJson = RemoteConfigManager.getInstance().getOnlineJson("online_servers");
        if (onlineJson != null) {
            try {
                List<VpnServer> servers = parseServerList(onlineJson);
                return servers.isEmpty() ? null : servers;
            } catch (Exception e) {
                //ignored
            }
        }

        return null;
    }

    /**
     * Keys each server by host and area joined as one string; a later server with the same key
     * replaces the earlier one, and the result follows HashMap order, not input order.
     */
    private List<VpnServer> dedupeServers(List<VpnServer> servers) {
        Map<String, VpnServer> map = new HashMap<String, VpnServer>();
        for (VpnServer s : servers) {
            map.put(s.host + s.area, s);
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Expects la sorted by load descending. Recommended LEVEL_1 servers above nRecommendLowPoint
     * form the first bucket, the rest split by load above nFineMinPoint1, above nFineMinPoint2,
     * and all others; the first three buckets are shuffled, the last keeps load order. Picks fill
     * up to counts in bucket order. With the defaults and counts 3, loads 300 recommended, 250,
     * 180, 120 and 90 give one from each of the first three buckets.
     */
    private void sortByLoad(int nRecommendLowPoint, int nFineMinPoint1, int nFineMinPoint2, List<VpnServer> la, List<VpnServer> la1, int counts) {
        if (Logger.isLoggable(android.util.Log.DEBUG)) {
            String logShuffle = "";
            for (int i = 0; i < la.size(); i++) {
                logShuffle += "  " + la.get(i).host + ":" + la.get(i).load;
            }
            Logger.debug("shuffleS", "sortList ip&load:" + logShuffle);
        }

        List<VpnServer> listshuffleRecommend = new ArrayList<VpnServer>();
        List<VpnServer> low200 = new ArrayList<VpnServer>();
        List<VpnServer> low150 = new ArrayList<VpnServer>();
        List<VpnServer> lowAll = new ArrayList<VpnServer>();

        for (int i = 0; i < la.size(); i++) {
            VpnServer server = la.get(i);
            if (server.recommendType == RecommendType.LEVEL_1 && server.load > nRecommendLowPoint) {
                listshuffleRecommend.add(server);
            } else if (server.load > nFineMinPoint1) {
                low200.add(server);
            } else if (server.load > nFineMinPoint2) {
                low150.add(server);
            } else {
                lowAll.add(server);
            }
        }

        if (!listshuffleRecommend.isEmpty()) {
            Collections.shuffle(listshuffleRecommend);
        }

        if (!low200.isEmpty()) {
            Collections.shuffle(low200);
        }

        if (!low150.isEmpty()) {
            Collections.shuffle(low150);
        }

        Logger.debug("shuffleS", "listshuffleRecommend size:" + listshuffleRecommend.size());
        Logger.debug("shuffleS", "beyond 200 size:" + low200.size());
        Logger.debug("shuffleS", "beyond 150 size:" + low150.size());

        if (Logger.isLoggable(android.util.Log.DEBUG)) {

            String logUseful = "";
            for (int i = 0; i < listshuffleRecommend.size(); i++) {
                logUseful += "  " + listshuffleRecommend.get(i).host + ":" + listshuffleRecommend.get(i).load;
            }
            Logger.debug("shuffleS", "listshuffleRecommend ip&load:" + logUseful);

            logUseful = "";
            for (int i = 0; i < low200.size(); i++) {
                logUseful += "  " + low200.get(i).host + ":" + low200.get(i).load;
            }
            Logger.debug("shuffleS", "beyond 200 ip&load:" + logUseful);

            logUseful = "";
            for (int i = 0; i < low150.size(); i++) {
                logUseful += "  " + low150.get(i).host + ":" + low150.get(i).load;
            }
            Logger.debug("shuffleS", "beyond 150 ip&load:" + logUseful);
        }

        // la1 already holds picks from earlier areas, so the counts limit is measured from this
        // size and applies per area, not to the whole list.
        int originListBefore = la1.size();
        if (!listshuffleRecommend.isEmpty()) {
            la1.addAll(listshuffleRecommend.subList(0, Math.min(counts, listshuffleRecommend.size())));
        }

        int addSize = la1.size() - originListBefore;
        if (!low200.isEmpty() && addSize < counts) {
            la1.addAll(low200.subList(0, Math.min(counts - addSize, low200.size())));
        }
        addSize = la1.size() - originListBefore;
        if (!low150.isEmpty() && addSize < counts) {
            la1.addAll(low150.subList(0, Math.min(counts - addSize, low150.size())));
        }

        addSize = la1.size() - originListBefore;
        // The last bucket tops up only while fewer than counts were taken and la still has more
        // entries than were taken.
        if (addSize < counts && (la.size() - addSize) > 0) {
            la1.addAll(lowAll.subList(0, Math.min(counts - addSize, lowAll.size())));
        }

        if (Logger.isLoggable(android.util.Log.DEBUG)) {
            String logUseful = "";
            for (int i = 0; i < la1.size(); i++) {
                logUseful += "      " + la1.get(i).host + "  :  " + la1.get(i).load;
            }
            Logger.debug("shuffleS", "result ip&load:" + logUseful);
        }
    }

    /**
     * Compares the device country case-insensitively with each entry of "countries"; a missing
     * array throws JSONException, which is swallowed, so the result is false.
     */
    private boolean isMandatoryApkServer() {
        JSONObject jsonObject = RemoteConfigManager.getInstance().getOnlineJson("mandatory_apk_servers_config");
        if (jsonObject != null) {
            try {
                String curCountry = DeviceUtils.getCountry(context);
                JSONArray jsonArray = jsonObject.getJSONArray("countries");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String country = jsonArray.getString(i);
                        if (!TextUtils.isEmpty(country) && country.equalsIgnoreCase(curCountry)) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                //ignored
            }
        }

        return false;
    }

    /**
     * True while a load is busy and the current protocol's ping has not finished, since run sets
     * firstPingDone right after that first ping.
     */
    public static boolean isPinging() {
        return isBusy() && !UserState.firstPingDone;
    }

    /**
     * Requires both the last check time and the list update time to fall on today and an activated
     * user.
     */
    private static boolean isRecentlyUpdated(Context context) {
        return DateUtils.isToday(Prefs.getLastCheckTime(context))
                && DateUtils.isToday(Prefs.getServerListUpdateTime(context))
                && UserState.currentUser != null
                && UserState.currentUser.userId > 0;
    }

    /**
     * Busy while a run is active or within 10 s of the newest construction; run resets the stamp
     * to 0, so once it starts only running counts. E.g. created 4 s ago and not yet started is
     * busy; run finished and created 15 s ago is not.
     */
    public static boolean isBusy() {
        return running || (System.currentTimeMillis() - lastStartTime.get()) < 10 * 1000L;
    }

    /**
     * Checks only the OpenVPN list chosen by vipMode; a null or empty list counts as having no VIP
     * servers.
     */
    private boolean noVipServers() {
        List<VpnServer> servers = vipMode ? UserState.vipOvServers : UserState.ovServers;
        if (servers != null && !servers.isEmpty()) {
            for (VpnServer server : servers) {
                if (server.isVipServer) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Debug-only dump of the ipsec, OV, SSR and iSSR lists as returned by UserState getters, with
     * area, host, delay, load and score per entry.
     */
    private void logServers() {
        if (Logger.isLoggable(android.util.Log.DEBUG)) {
            for (int i = 0; i < UserState.getIpsecServers(context).size(); i++) {
                VpnServer vpnServer = UserState.getIpsecServers(context).get(i);
                Logger.debug("api-server-list-new", "ping res: ipsecServers (%d): area:%s host:%s delay:%d load:%d score:%d",
                        i, vpnServer.country + vpnServer.area, vpnServer.host, vpnServer.delay, vpnServer.load, vpnServer.getScore());
            }

            for (int i = 0; i < UserState.getOvServers(context).size(); i++) {
                VpnServer vpnServer = UserState.getOvServers(context).get(i);
                Logger.debug("api-server-list-new", "ping res: OVServers (%d): area:%s host:%s delay:%d load:%d score:%d",
                        i, vpnServer.country + vpnServer.area, vpnServer.host, vpnServer.delay, vpnServer.load, vpnServer.getScore());
            }

            for (int i = 0; i < UserState.getSsrServers(context, false).size(); i++) {
                VpnServer vpnServer = UserState.getSsrServers(context, false).get(i);
                Logger.debug("api-server-list-new", "ping res: SSRServers (%d): area:%s host:%s delay:%d load:%d score:%d",
                        i, vpnServer.country + vpnServer.area, vpnServer.host, vpnServer.delay, vpnServer.load, vpnServer.getScore());
            }

            for (int i = 0; i < UserState.getSsrServers(context, true).size(); i++) {
                VpnServer vpnServer = UserState.getSsrServers(context, true).get(i);
                Logger.debug("api-server-list-new", "ping res: ISSRServers (%d): area:%s host:%s delay:%d load:%d score:%d",
                        i, vpnServer.country + vpnServer.area, vpnServer.host, vpnServer.delay, vpnServer.load, vpnServer.getScore());
            }
        }
    }

    /**
     * True only when no load is busy and the list was not both checked and updated today by an
     * activated user.
     */
    public static boolean shouldRefresh(Context context) {
        return !isBusy() && !isRecentlyUpdated(context);
    }

    /**
     * Stores the section as vipConfig or freeConfig, then applies connect_priority, ipsec, ssr and
     * issr settings. Supported priority codes keep their order in a LinkedHashSet that drops
     * repeats; under auto protocol the first supported code among 4, 3, 16, 512 and 128 sets the
     * agent's protocol for this tier and later codes do not change it.
     */
    private void applyConfig(JSONObject config, boolean vip) throws JSONException {
        // 配置中含有 eap 密码，日志只记录字段名
        if (vip) {
            vipConfig = config;
            Logger.debug(TAG, "VIP config keys=" + vipConfig.names());
        } else {
            freeConfig = config;
            Logger.debug(TAG, "Free config keys=" + freeConfig.names());
        }

        if (config.has("connect_priority")) {
            JSONArray array = config.optJSONArray("connect_priority");
            if (array != null && array.length() != 0) {
                Set<String> priorities = new LinkedHashSet<>(8);
                boolean handled = false;
                for (int i = 0; i < array.length(); i++) {
                    int p = array.optInt(i);
                    if (AppUtils.isProtocolSupported(context, p)) {
                        priorities.add(String.valueOf(p));
                        if (!handled && VpnAgent.getInstance(context).isAutoProtocol()) {
                            if (p == 4) {
                                VpnAgent.getInstance(context).setProtocol("ipsec", vip);
                                handled = true;
                            } else if (p == 3) {
                                VpnAgent.getInstance(context).setProtocol("ov", vip);
                                handled = true;
                            } else if (p == 16) {
                                VpnAgent.getInstance(context).setProtocol("ssr", vip);
                                handled = true;
                            } else if (p == 512) {
                                VpnAgent.getInstance(context).setProtocol("issr", vip);
                                handled = true;
                            } else if (p == 128) {
                                VpnAgent.getInstance(context).setProtocol("wg", vip);
                                handled = true;
                            }
                        }
                    }
                }
                Prefs.setConnectPriority(context, priorities);
            }
        }


        if (config.has("ipsec")) {
            JSONObject ipsec = config.optJSONObject("ipsec");
            if (ipsec != null) {
                // The eap user, password, ike and esp values are stored only when non-empty, so an
                // empty field keeps the value already stored.
                String eapUser = ipsec.optString("eap_user");
                String eapPasswd = ipsec.optString("eap_passwd");
                if (!TextUtils.isEmpty(eapUser)) {
                    Prefs.setEapUser(context, eapUser, vip);
                }
                if (!TextUtils.isEmpty(eapPasswd)) {
                    Prefs.setEapPassword(context, eapPasswd, vip);
                }

                JSONArray ikeArray = ipsec.optJSONArray("ike");
                if (ikeArray != null && ikeArray.length() > 0) {
                    String algorithm = ikeArray.optString(0);
                    if (!TextUtils.isEmpty(algorithm)) {
                        Prefs.setIke(context, algorithm, vip);
                    }
                }
            }

            JSONArray espArray = ipsec.optJSONArray("esp");
            if (espArray != null && espArray.length() > 0) {
                String esp = espArray.optString(0);
                if (!TextUtils.isEmpty(esp)) {
                    Prefs.setEsp(context, esp, vip);
                }
            }

            String templateId = ipsec.optString("template_id");
            String remoteId = ipsec.optString("remote_id");
            // Template id and remote id are stored even when empty, unlike the fields above.
            Prefs.setTemplateId(context, templateId, vip);
            Prefs.setRemoteId(context, templateId, vip, remoteId);
            // A template update is queued only when both ids are non-empty, the id differs from
            // the last one queued in this parse, and the digest of the bundled cert.pem does not
            // start with it; lastTemplateId is set only when a task is queued.
            if (!TextUtils.isEmpty(templateId) && !TextUtils.isEmpty(remoteId)) {
                if (!TextUtils.isEmpty(templateId) && TextUtils.equals(templateId, lastTemplateId)) {
                    Logger.debug(TAG, "A same template ID【%s】 processing, skip...", templateId);
                } else {
                    String builtinId = AesDecryptor.digest(FileUtils.readEncryptedAsset(context, "cert.pem", NativeUtils.getLocalCipherKey(context)));
                    if (!TextUtils.isEmpty(builtinId) && builtinId.startsWith(templateId)) {
                        Logger.info(TAG, "Template ID same with builtin, no need update from API");
                    } else {
                        lastTemplateId = templateId;
                        Logger.debug(TAG, "Update from API");
                        TaskExecutor.getInstance().execute(new TemplateUpdateTask(context, "ipsec", templateId));
                    }
                }
            }
        }

        if (config.has("ssr")) {
            JSONObject ssrInfoJson = config.getJSONObject("ssr");
            SsrConfig.parse(context, ssrInfoJson, vip, false);
        }

        if (config.has("issr")) {
            JSONObject ssrInfoJson = config.getJSONObject("issr");
            SsrConfig.parse(context, ssrInfoJson, vip, true);
        }

        // Checked after every call, whether or not this section had ssr or issr, so a node without
        // a password marks its protocol unavailable for both tiers.
        if (TextUtils.isEmpty(SsrConfig.getCurrentNode(false).password)) {
            VpnAgent.getInstance(context).setProtocolAvailable(false, "ssr");
        }
        if (TextUtils.isEmpty(SsrConfig.getCurrentNode(true).password)) {
            VpnAgent.getInstance(context).setProtocolAvailable(false, "issr");
        }
    }

    /**
     * Each proxy whose service_type is unsupported or that lacks both host_ip and host is skipped;
     * host_ip wins over host, and load comes from server_load, else load, else 0. The VIP flag is
     * every type but FREE. Protocol-specific port setup follows; a service type matching no
     * branch, or a disabled one, is dropped.
     */
    private ArrayList<VpnServer> parseServers(JSONArray proxies, ServerType type) throws JSONException {
        ArrayList<VpnServer> servers = new ArrayList<>();
        if (proxies == null || proxies.length() == 0)
            return servers;

        // IKEv2 需要开关打开且已有 eap 账号
        boolean ipsecEnabled = AppUtils.isIpsecEnabled(context)
                && !TextUtils.isEmpty(Prefs.getEapUser(context)) && !TextUtils.isEmpty(Prefs.getEapPassword(context));

        boolean enableWireguard = AppUtils.isWireGuardEnabled(context);

        List<String> enabledPlugin = new ArrayList<>();
        if (AppUtils.isSimpleObfsEnabled(context))
            enabledPlugin.add("simple-obfs");

        if (AppUtils.isVestEnabled(context))
            enabledPlugin.add("vest");
        if (AppUtils.isXrayEnabled(context))
            enabledPlugin.add("xray");

        for (int i = 0; i < proxies.length(); i++) {
            final JSONObject proxy = proxies.optJSONObject(i);

            final int serviceType = proxy.optInt("service_type", -1);
            if (!AppUtils.isProtocolSupported(context, serviceType))
                continue;

            VpnServer server = new VpnServer(proxy.optString("country"));

            String host = proxy.optString("host_ip");
            if (TextUtils.isEmpty(host))
                host = proxy.optString("host");
            if (TextUtils.isEmpty(host))
                continue;

            server.host = host;

            int load = proxy.optInt("server_load", -1);
            if (load == -1)
                load = proxy.optInt("load");
            server.load = load;

            JSONObject serviceConfig = proxy.optJSONObject("service_config");
            if (serviceConfig != null) {
                JSONArray ipsecArray = serviceConfig.optJSONArray("ike");
                if (ipsecArray != null && ipsecArray.length() > 0) {
                    String ike = ipsecArray.optString(0);
                    if (!TextUtils.isEmpty(ike))
                        server.ike = ike;
                }
                JSONArray espArray = serviceConfig.optJSONArray("esp");
                if (espArray != null && espArray.length() > 0) {
                    String esp = espArray.optString(0);
                    if (!TextUtils.isEmpty(esp))
                        server.esp = esp;
                }
            }

            // 探测链接端口
            JSONArray probes = proxy.optJSONArray("probes");
            if (probes != null) {
                server.probePorts.parse(probes);
            }

            // Every type but FREE counts as VIP, so parseSpecialServers servers parsed as VIP read
            // the VIP config.
            server.isVipServer = (type != ServerType.FREE);
            server.serverType = type;
            server.area = proxy.optString("city");

            server.is_promoting = proxy.optInt("is_promoting");

            if (proxy.optInt("is_recommend", 0) == 1) {
                server.recommendType = RecommendType.LEVEL_1;
            } else {
                server.recommendType = RecommendType.LEVEL_0;
            }

            JSONObject defaultConfig = (server.isVipServer ? vipConfig : freeConfig);

            // Uses the proxy's own config, else the tier's openvpn section; without either the
            // server is dropped. The xray plugin is chosen when enabled and service_config has
            // xray_plugin_outbounds, whose JSON text becomes the plugin config; otherwise the
            // first "plugins" entry containing simple-obfs selects wis and one containing vest
            // selects vest.
            if (serviceType == 3) {
                server.protocol = "ov";

                JSONObject ovConfig = proxy.optJSONObject("config");
                if (ovConfig == null && defaultConfig != null)
                    ovConfig = defaultConfig.optJSONObject("openvpn");

                if (ovConfig != null) {
                    String pluginType = "";
                    String cipherType = "";
                    if (enabledPlugin.contains("xray")) {
                        if (serviceConfig != null) {
                            JSONArray xrayArray = serviceConfig.optJSONArray("xray_plugin_outbounds");
                            if (xrayArray != null) {
                                cipherType = xrayArray.toString();
                                pluginType = "xray";
                            }
                        }
                    }

                    if (TextUtils.isEmpty(pluginType) && (enabledPlugin.contains("vest")
                            || enabledPlugin.contains("wis"))) {
                        JSONArray plugins = proxy.optJSONArray("plugins");
                        if (plugins != null && plugins.length() > 0) {
                            cipherType = plugins.optString(0);
                            if (cipherType.contains("simple-obfs")) {
                                pluginType = "wis";
                            } else if (cipherType.contains("vest")) {
                                pluginType = "vest";
                            }
                        }
                    }

                    // Plain ports with no plugin data are added whenever addPriorPorts returns
                    // false.
                    if (!addPriorPorts(server, ovConfig, cipherType, pluginType, enabledPlugin))
                        addServerPorts(server, ovConfig, "", "");

                    servers.add(server);
                }
            } else if (serviceType == 4) { //IPSEC
                // Ports come from service_config, else from the tier's ipsec section;
                // getJSONObject throws when that section is missing, which aborts the whole array.
                // A server with no ports is skipped, and every port is added as udp.
                if (ipsecEnabled) {
                    //IPSEC server
                    server.protocol = "ipsec";

                    JSONArray ports = null;
                    if (serviceConfig != null) {
                        JSONArray ipsecArray = serviceConfig.optJSONArray("ike");
                        if (ipsecArray != null && ipsecArray.length() > 0) {
                            String ike = ipsecArray.optString(0);
                            if (!TextUtils.isEmpty(ike))
                                server.ike = ike;
                        }
                        JSONArray espArray = serviceConfig.optJSONArray("esp");
                        if (espArray != null && espArray.length() > 0) {
                            String esp = espArray.optString(0);
                            if (!TextUtils.isEmpty(esp))
                                server.esp = esp;
                        }

                        ports = getPortArray(serviceConfig);
                        Logger.debug(TAG, "IPSec local ports=" + ports);
                    }

                    if (ports == null || ports.length() == 0) {
                        if (defaultConfig != null) {
                            ports = getPortArray(defaultConfig.getJSONObject("ipsec"));
                            Logger.debug(TAG, "IPSec global ports=" + ports);
                        }
                    }

                    if (ports == null || ports.length() == 0) {
                        continue;
                    }

                    for (int j = 0; j < ports.length(); j++) {
                        server.addPort(new DefaultPort(server.host, "udp", ports.optInt(j)));
                    }

                    servers.add(server);
                }
            } else if (serviceType == 16 && SsrConfig.getNodeInfo(server.isVipServer, false).isValid()) {
                //SSR server
                server.protocol = "ssr";
                SSRNodeInfo nodeInfo = SsrConfig.getNodeInfo(server.isVipServer, false);
                List<Integer> ports = nodeInfo.ports;
                // 非正数端口沿用上一个有效端口
                int lastPort = 8080;
                if (!CollectionUtils.isEmpty(ports)) {
                    for (Integer port : ports) {
                        if (port > 0) {
                            lastPort = port;
                        }
                        server.addPort(nodeInfo.vpnPort = new DefaultPort(server.host, "tcp", lastPort));
                    }
                } else if (nodeInfo.port > 0) {
                    DefaultPort defaultPort = new DefaultPort(server.host, "tcp", 8080);
                    nodeInfo.vpnPort = defaultPort;
                    nodeInfo.port = 8080;
                    server.addPort(defaultPort);
                }
                servers.add(server);
            } else if (serviceType == 512 && SsrConfig.getNodeInfo(server.isVipServer, true).isValid()) {
                //iSSR server
                server.protocol = "issr";
                // Same port handling as the SSR branch, using the iSSR node info.
                SSRNodeInfo nodeInfo = SsrConfig.getNodeInfo(server.isVipServer, true);
                List<Integer> ports = nodeInfo.ports;
                int lastPort = 8080;
                if (!CollectionUtils.isEmpty(ports)) {
                    for (Integer port : ports) {
                        if (port > 0) {
                            lastPort = port;
                        }
                        server.addPort(nodeInfo.vpnPort = new DefaultPort(server.host, "tcp", lastPort));
                    }
                } else if (nodeInfo.port > 0) {
                    DefaultPort defaultPort = new DefaultPort(server.host, "tcp", 8080);
                    nodeInfo.vpnPort = defaultPort;
                    nodeInfo.port = 8080;
                    server.addPort(defaultPort);
                }
                servers.add(server);
            } else if (serviceType == 128) {
                // The flag is set whenever a WireGuard server appears, even when WireGuard is
                // disabled and the server is dropped; enabled servers get a single tcp 80 port.
                if (!Prefs.hasWgServers(context)) {
                    Prefs.setHasWgServers(context, true);
                }

                //WireGuard server
                if (enableWireguard) {
                    server.protocol = "wg";
                    server.addPort(new DefaultPort(server.host, "tcp", 80));
                    servers.add(server);
                }
            }
        }

        return servers;
    }

    /**
     * The free config is applied to the free tier and, when vip_config is absent, to the VIP tier
     * too. Free, VIP and ext servers are concatenated in that order.
     */
    private List<VpnServer> parseServerList(JSONObject jsonObject) throws JSONException {
        lastTemplateId = null;
        if (jsonObject.has("config")) {
            applyConfig(jsonObject.optJSONObject("config"), false);
        }
        if (jsonObject.has("vip_config")) {
            applyConfig(jsonObject.optJSONObject("vip_config"), true);
        } else if (jsonObject.has("config")) {
            applyConfig(jsonObject.optJSONObject("config"), true);
        }

        List<VpnServer> servers = parseServers(jsonObject.optJSONArray("servers"), ServerType.FREE);
        if (jsonObject.has("vip_servers")) {
            servers.addAll(parseServers(jsonObject.optJSONArray("vip_servers"), ServerType.VIP));
        }

        if (jsonObject.has("ext")) {
            servers.addAll(parseSpecialServers(jsonObject.optJSONArray("ext")));
        }

        return servers;
    }

    /**
     * Clears all tags first, so tags reflect only this response. Each entry's tag is added even
     * when empty, the icon stored only when tag and icon are both non-empty, and its servers
     * parsed as VIP with area suffixed by "@#" and the tag, e.g. area "x" and tag "t" give "x@#t",
     * which keeps dedupeServers from merging them with the same host elsewhere. A JSON error skips
     * only that entry.
     */
    public ArrayList<VpnServer> parseSpecialServers(JSONArray jsonArray) {
        ArrayList<VpnServer> arrayList = new ArrayList();
        if (jsonArray != null) {
            UserState.clearTags();
            Logger.debug("parseSpecialServers", "jsonArray: %s", jsonArray.toString());

            for (int j = 0; j < jsonArray.length(); ++j) {
                JSONObject jsonobject = jsonArray.optJSONObject(j);
                String tag = jsonobject.optString("tag");
                UserState.addTag(tag);
                final String iconUrl = jsonobject.optString("icon");
                if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(iconUrl)) {
                    UserState.tagIcons.put(tag, iconUrl);
                }

                JSONArray serverArray = jsonobject.optJSONArray("servers");
                if (serverArray != null) {
                    try {
                        final ArrayList<VpnServer> server = this.parseServers(serverArray, ServerType.VIP);
                        for (VpnServer vpnServer : server) {
                            vpnServer.tag = tag;
                            vpnServer.imgUrl = iconUrl;
                            vpnServer.area = String.format("%s@#%s", vpnServer.area, tag);
                        }
                        arrayList.addAll(server);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Uses the enum ordinal, so declaration order of Priority defines scheduling order.
     */
    @Override
    public int getPriority() {
        return this.priority.ordinal();
    }

    @Override
    public void run() {
        usedCache = false;
        if (includePing) {
            UserState.firstPingDone = false;
        }
        // From here isBusy depends only on running.
        lastStartTime.set(0L);
        running = true;
        boolean authorizeFailed = false;
        try {
            if (DeviceUtils.isNetworkAvailable(context)) {
                Logger.debug("api-server-list-new", "run");
                List<VpnServer> list;
                // An expired list triggers a full refresh; otherwise the cache is used, and if it
                // cannot be read the update time is cleared and run is called again on this
                // thread. The return makes the inner run send the finish step and clear the flags
                // instead of this call.
                if (ServerConfig.isServerListExpired(context)) {
                    ServerConfig.onRefresh();
                    Logger.debug("api-server-list-new", "");
                    UrlEngine.addBackupApiServer(context);

                    // Only a missing or unactivated user triggers activation; otherwise either a
                    // queued profile fetch or a user refresh runs, never both.
                    if (UserState.currentUser == null || UserState.currentUser.userId == 0) {
                        activate();
                    } else if (ProfileFetchTask.shouldRun(context)) {
                        TaskExecutor.getInstance().execute(new ProfileFetchTask(context, UserState.currentUser));
                    } else if (AppUtils.shouldRefreshUser(context)) {
                        AppUtils.refreshUser(context);
                    }

                    Logger.debug("api-server-list-new", "timeout so getServers");

                    list = getServers();
                    // Cleared only after a fresh fetch, not when the cache is reused.
                    UserState.usedServers.clear();
                } else {
                    Logger.debug("api-server-list-new", "use cache getServersFromCache");
                    list = loadCachedServers();
                    if (list == null) {
                        Prefs.setServerListUpdateTime(context, 0L);
                        run();
                        return;
                    }
                }

                if (!includePing) {
                    Logger.debug("api-server-list-new", "activateAndCheckServerTask run VpnData.clearAllValidServers()");
                }
                if (includePing && list != null && !list.isEmpty()) {
                    Logger.debug("api-server-list-new", "mNeedPing = true ping start");

                    broadcastStep(STEP.STEP_FILTER_SERVER);

                    // All five filtered lists are built before any ping, so each ping method works
                    // on a list fixed at this point.
                    final List<VpnServer> ipsecServers = filterServers(list, "ipsec");
                    final List<VpnServer> ovServers = filterServers(list, "ov");
                    final List<VpnServer> ssrServers = filterServers(list, "ssr");
                    final List<VpnServer> issrServers = filterServers(list, "issr");

                    final List<VpnServer> wgServers = filterServers(list, "wg");
                    broadcastStep(STEP.STEP_FILTER_SERVER_SUCCESS);
                    // 过滤无效WG配置
                    WireGuardUtils.removeStaleConfigs(context, list);

                    updateVipStatus(ipsecServers, "ipsec");
                    updateVipStatus(ovServers, "ov");
                    updateVipStatus(ssrServers, "ssr");
                    updateVipStatus(issrServers, "issr");
                    updateVipStatus(wgServers, "wg");

                    // Skipped when the list came from the bundled asset or remote config.
                    if (!useBuiltIn) {
                        waitForCache();
                    }

                    // ping
                    pingSession = new PingSession();
                    ServerConfig.onPingStart();

                    // Empty branches keep the current protocol when it has stored servers; the
                    // fallback order here is ipsec, ov, ssr, issr, wg.
                    if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ipsec") && Prefs.hasIpsecServers(context)) {

                    } else if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ssr") && Prefs.hasSsrServers(context)) {

                    } else if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "issr") && Prefs.hasIssrServers(context)) {

                    } else if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ov") && Prefs.hasOvServers(context)) {

                    } else if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "wg") && Prefs.hasWgServers(context)) {

                    } else { // 当前协议没有缓存时，切换到第一个有缓存的协议
                        if (Prefs.hasIpsecServers(context)) {
                            VpnAgent.getInstance(context).setProtocol("ipsec", UserState.isVip());
                        } else if (Prefs.hasOvServers(context)) {
                            VpnAgent.getInstance(context).setProtocol("ov", UserState.isVip());
                        } else if (Prefs.hasSsrServers(context)) {
                            VpnAgent.getInstance(context).setProtocol("ssr", UserState.isVip());
                        } else if (Prefs.hasIssrServers(context)) {
                            VpnAgent.getInstance(context).setProtocol("issr", UserState.isVip());
                        } else if (Prefs.hasWgServers(context)) {
                            VpnAgent.getInstance(context).setProtocol("wg", UserState.isVip());
                        }
                    }

                    // The current protocol is pinged first and firstPingDone set right after it,
                    // then the others. If no branch matches, because no protocol has stored
                    // servers, nothing is pinged and firstPingDone stays false.
                    if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ipsec") && Prefs.hasIpsecServers(context)) {
                        pingIpsec(ipsecServers); // 优先Ping IPSEC服务器

                        UserState.firstPingDone = true;
                        pingOv(ovServers);
                        pingSsr(ssrServers);
                        pingIssr(issrServers);
                        pingWg(wgServers);
                    } else if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ssr") && Prefs.hasSsrServers(context)) {
                        pingSsr(ssrServers); // 优先Ping SSR服务器
                        UserState.firstPingDone = true;
                        pingIssr(issrServers);
                        pingIpsec(ipsecServers);
                        pingOv(ovServers);
                        pingWg(wgServers);
                    } else if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "issr") && Prefs.hasIssrServers(context)) {
                        pingIssr(issrServers); // 优先Ping ISSR服务器
                        UserState.firstPingDone = true;
                        pingSsr(ssrServers);
                        pingIpsec(ipsecServers);
                        pingOv(ovServers);
                        pingWg(wgServers);
                    } else if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ov") && Prefs.hasOvServers(context)) {
                        pingOv(ovServers); // 优先Ping OV服务器
                        UserState.firstPingDone = true;
                        pingIpsec(ipsecServers);
                        pingSsr(ssrServers);
                        pingIssr(issrServers);
                        pingWg(wgServers);
                    } else if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "wg") && Prefs.hasWgServers(context)) {
                        pingWg(wgServers);  // 优先Ping WG服务器
                        UserState.firstPingDone = true;
                        pingOv(ovServers);
                        pingIpsec(ipsecServers);
                        pingSsr(ssrServers);
                        pingIssr(issrServers);
                    }

                    if (Logger.isLoggable(android.util.Log.DEBUG)) {
                        logServers();
                    }
                    Prefs.setPingNetwork(context, DeviceUtils.getNetworkKey(context));

                    if (vipMode) {
                        Prefs.setVipPingTime(context, System.currentTimeMillis());
                    }
                } else {
                    Logger.debug("api-server-list-new", "no ping because mNeedPing = " + includePing);
                }
            }
        } catch (Throwable e) {
            if (e instanceof AuthorizeException) {
                AppUtils.onAuthorizeFailed(context);
                broadcastStep(STEP.STEP_FAIL_TO_AUTHORIZE);
                authorizeFailed = true;
            } else {
                DeviceUtils.reportException(e);
            }
        }

        // 授权失败时不发送结束步骤，也不重跑
        if (!authorizeFailed) {
            broadcastStep(STEP.STEP_FINISH);

            // forceRerun always reruns; pendingRerun reruns only when the OV list has no VIP
            // server. Both flags are cleared before the recursive call so a rerun does not repeat
            // unless they are set again, and the inner run does the cleanup below.
            if (forceRerun || (pendingRerun && noVipServers())) {
                pendingRerun = false;
                forceRerun = false;
                run();
                return;
            }
        }

        // Clears the shared flags and sends the report built by this run; without network this is
        // reached right after the finish step with no report built.
        running = false;
        pendingRerun = false;
        forceRerun = false;
        reportStats();
    }
}
