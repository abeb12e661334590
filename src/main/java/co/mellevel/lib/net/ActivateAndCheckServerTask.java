/*
 * Runs one background pass that makes sure a VPN user is activated, gets a server list from the
 * API, the local cache file, the bundled asset or remote config, narrows it per protocol,
 * ping-tests it and publishes the reachable servers into the shared VpnData lists and preferences.
 * run drives the sequence: activateUser, then getServers with its fallbacks, then filterServers
 * for each protocol, then processServers and pingServers for OpenVPN and pingServersIPsec for
 * IPsec, in an order set by the current protocol. Static volatile flags and the current STEP are
 * shared by all instances, so other code can ask about progress and request a rerun, and each step
 * is also sent as a local broadcast. Ping results gathered by the instance are submitted once, at
 * the end.
 */
package co.mellevel.lib.net;

import ac.network.b.b_2;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.fabric.sdk.android.services.common.CommonUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.engine.VpnApiServiceDelegate;
import co.mellevel.lib.stat.Conn;
import analytics.Analytics;
import co.mellevel.lib.stat.StatRoomDatabase;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.executor.NetworkExecutor;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;
import app.util.Logger;
import co.mellevel.lib.stat.util.StatUtils;
import app.proxy.FileUtils;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Prioritized so NetworkExecutor can order it against other tasks; getPriority reports
 * the ordinal of the Priority given to the constructor.
 */
public class ActivateAndCheckServerTask implements Prioritized, Runnable {
    /**
     * filterServers adds back servers that failed earlier only when fewer than
     * MIN_COUNT_SERVER_TO_TEST remain, and then cuts the list to MAX_COUNT_SERVER_TO_TEST;
     * MAX_COUNT_PER_COUNTRY is the per-key limit passed to getIdleServers.
     */
    private static final int MIN_COUNT_SERVER_TO_TEST = 10;
    private static final int MAX_COUNT_PER_COUNTRY = 3;
    private static final int MAX_COUNT_SERVER_TO_TEST = 20;

    /**
     * Remote config entry names: the first holds a whole server list used as the last fallback,
     * the second holds the countries whose users must take the servers bundled in the apk after an
     * app update.
     */
    private static final String REMOTE_KEY_ONLINE_SERVERS = "online_servers";
    private static final String REMOTE_KEY_MANDATORY_APK_SERVERS_CONFIG = "mandatory_apk_servers_config";
    /**
     * Field names of the server-list JSON read by parseServerList, shared by the API response, the
     * cache file, the asset and the remote config list, since all four go through the same parser.
     */
    private static final String KEY_SERVERS = "servers";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_CITY = "city";
    private static final String KEY_HOST = "host_ip";
    private static final String KEY_LOAD = "server_load";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_PORTS = "ports";

    private static final String KEY_VIP_SERVER = "vip_servers";
    private static final String KEY_TCP = "tcp";
    private static final String KEY_UDP = "udp";
    private static final String KEY_USER_GROUP = "user_group";
    private static final String KEY_SERVICE_TYPE = "service_type";
    private static final String KEY_PRIOR_PORTS = "prior_ports";

    private static final String KEY_CONFIG_OPENVPN = "openvpn";
    private static final String KEY_CONFIG_IPSEC = "ipsec";
    private static final String KEY_EAP_USER = "eap_user";
    private static final String KEY_EAP_PASSWORD = "eap_passwd";
    private static final String KEY_EXT = "ext";
    private static final String KEY_SERVER_TAG = "tag";
    private static final String KEY_CONNECT_PRIORITY = "connect_priority";

    private static final String KEY_OBSCURE_KEY = "obscure-key";

    /**
     * Matched against each server's service_type and against the first connect_priority element; a
     * server entry without service_type is treated as OpenVPN.
     */
    private static final int SERVICE_TYPE_OV = 3;
    private static final int SERVICE_TYPE_IPSEC = 4;

    /**
     * The preference records whether server_offline.ser was last written encrypted, and
     * getServersFromCache picks a decrypting or plain read from it; the second key is a boolean
     * read from the encrypt config.
     */
    private static final String PREF_KEY_CACHED_SERVER_ENCRYPTION = "cached_server_encryption";
    private static final String KEY_CACHED_SERVER_MANDATORY = "cached_server_mandatory";

    /**
     * Timestamps that limit the rewrite of the failed-host files to the first ping pass of each
     * calendar day.
     */
    private static final String PREF_KEY_SERVER_FAILED_TIME = "server_failed_time";
    private static final String PREF_KEY_SERVER_FAILED_TIME_IPSEC = "server_failed_time_ipsec";

    private static final boolean TEST_OFFLINE_SERVERS = false;
    private static final boolean WRITE_OFFLINE_SERVERS = false;

    /**
     * Static state shared by every instance: sRunning is true from the start of run until its
     * final cleanup, reruns included, and the two pending flags can only be raised while it is
     * true.
     */
    private static volatile boolean sRunning;
    private static volatile boolean sPendingRefreshVipServers;
    private static volatile boolean sPendingRefreshServersAgain;
    /**
     * Last step given to setStep, readable from any thread through getCurrentStep.
     */
    private static volatile STEP sStep = STEP.STEP_INIT;

    /**
     * Construction time of the newest task, cleared when run starts, so isRunning also counts a
     * task that was created but not yet executed.
     */
    private static AtomicLong sInstantiatedTimestamp = new AtomicLong(0);

    /**
     * Config object from the latest parseServerList(JSONObject) call; the JSONArray overload falls
     * back to it for OpenVPN ports when a server has no config of its own.
     */
    private JSONObject mConfigJson;
    /**
     * Created lazily by whichever ping method runs first; each adds its own valid and invalid
     * keys, so one report can hold both protocols. It is reset to null if building it throws.
     */
    private JSONObject mPingResultJson;
    private Context mContext;
    private Priority mPriority;
    /**
     * Set once at construction; sendStat measures elapsed seconds from it, and reruns inside run
     * keep the same value.
     */
    private long mStartTime;
    /**
     * Set when the list came from the apk asset or remote config; it stops saveBackupServers and
     * the filling of VpnData.sBackupServerMaps in getIdleServers.
     */
    private boolean mOfflineServerList = false;
    /**
     * When true, run skips activation and the API fetch and re-tests the cached list instead.
     */
    private boolean mRetestServers;

    public ActivateAndCheckServerTask(Context context, Priority priority) {
        this(context, priority, false);
    }

    public ActivateAndCheckServerTask(Context context, Priority priority, boolean retestServers) {
        // Keeps the application context rather than the caller's, since the task holds it for its
        // whole run.
        mContext = context.getApplicationContext();
        mStartTime = System.currentTimeMillis();
        mPriority = priority;
        mRetestServers = retestServers;
        // Marks a task as pending, so isRunning reports true before an executor starts it.
        sInstantiatedTimestamp.set(mStartTime);
    }

    /**
     * Has effect only while a pass is in progress; after a successful pass run starts again only
     * if VpnData.sValidServers still holds no VIP server.
     */
    public static void forceToRefreshVipServers() {
        if (sRunning) {
            sPendingRefreshVipServers = true;
        }
    }

    /**
     * Also only while running; the rerun it asks for happens unconditionally after a successful
     * pass, and passing false clears an earlier request.
     */
    public static void forceToRefreshServersAgain(boolean again) {
        if (sRunning) {
            sPendingRefreshServersAgain = again;
        }
    }

    /**
     * True only when no task is running or was created in the last 10 seconds and today's refresh
     * has not fully happened.
     */
    public static boolean needRefresh(Context context) {
        return !isRunning() && !isRefreshed(context);
    }

    @Override
    public void run() {
        // From here isRunning depends on sRunning alone.
        sInstantiatedTimestamp.set(0);
        sRunning = true;
        boolean succeed = true;
        try {
            // Without a network nothing is fetched, but succeed stays true, so STEP_FINISH is
            // still broadcast and pending reruns are still honoured.
            if (VpnUtils.isNetworkConnected(mContext)) {
                b_2.c();

                List<VpnServer> servers;
                if (!mRetestServers) {
                    // step to activate
                    if (VpnData.sUser == null) { // api not activated
                        activateUser();
                    } else if (QueryRemainTask.needRefreshRemain(mContext)) {
                        NetworkExecutor.getInstance().submit(new QueryRemainTask(mContext, VpnData.sUser));
                    }

                    // step to get servers
                    servers = getServers();
                    VpnData.sBackupServerMaps.clear();
                } else {
                    // get the cached server list to retest
                    servers = getServersFromCache();
                    if (servers == null) {
                        // start from scratch
                        mRetestServers = false;
                        run();
                        return;
                    }
                }

                // A null or empty list skips filtering and pinging; the step left is the one
                // getServers broadcast.
                if (servers != null && !servers.isEmpty()) {
                    String protocol = VpnAgent.getInstance(mContext).getProtocol();
                    // With IPsec as the current protocol the IPsec candidates are pinged first and
                    // OpenVPN second; otherwise the order is reversed, so the protocol in use gets
                    // its results first.
                    if (TextUtils.equals(protocol, "ipsec")) {
                        setStep(STEP.STEP_FILTER_SERVER);
                        List<VpnServer> serversIPsec = filterServers(servers, "ipsec");
                        servers = filterServers(servers, "ov");
                        setStep(STEP.STEP_FILTER_SERVER_SUCCESS);

                        // Multi-protocol is enabled whenever at least one IPsec candidate survived
                        // filtering, whatever its ping result turns out to be.
                        if (serversIPsec.isEmpty()) { // disable multi protocol
                            VpnAgent.getInstance(mContext).setMultiProtoEnabled(false);
                        } else { // enable multi protocol
                            VpnAgent.getInstance(mContext).setMultiProtoEnabled(true);
                            pingServersIPsec(serversIPsec);
                        }

                        // Backup servers are saved only for lists from the API or the cache, and
                        // only after filterServers has filled VpnData.sBackupServerMaps.
                        if (!mOfflineServerList) {
                            saveBackupServers();
                        }
                        processServers(servers);
                    } else {
                        setStep(STEP.STEP_FILTER_SERVER);
                        List<VpnServer> serversOv = filterServers(servers, "ov");
                        List<VpnServer> serversIPsec = filterServers(servers, "ipsec");
                        setStep(STEP.STEP_FILTER_SERVER_SUCCESS);

                        if (!mOfflineServerList) {
                            saveBackupServers();
                        }
                        processServers(serversOv);

                        if (serversIPsec.isEmpty()) {
                            // haven't find servers to ipsec
                            VpnAgent.getInstance(mContext).setMultiProtoEnabled(false);
                        } else {
                            VpnAgent.getInstance(mContext).setMultiProtoEnabled(true);
                            pingServersIPsec(serversIPsec);
                        }
                    }
                    // record test network
                    VpnSharePref.setTestServerNetwork(mContext, VpnUtils.getConnectedNetworkName(mContext));
                }
            }
        } catch (Throwable e) {
            // An authorization failure marks the pass failed, so neither STEP_FINISH nor a rerun
            // follows. Any other throwable is logged to Crashlytics and the pass still counts as
            // successful.
            if (e instanceof AuthorizeException) {
                setStep(STEP.STEP_FAIL_TO_AUTHORIZE);
                succeed = false;
            } else {
                Crashlytics.logException(e);
            }
        }

        if (succeed) {
            setStep(STEP.STEP_FINISH);
            // The rerun is a recursive call on this thread with both flags cleared first, so a
            // request raised during the rerun causes one more; sRunning stays true throughout.
            if (sPendingRefreshServersAgain) {
                sPendingRefreshServersAgain = false;
                sPendingRefreshVipServers = false;
                run();
                return;
            } else if (sPendingRefreshVipServers && isVipServerListEmpty()) {
                // no valid vip servers found
                sPendingRefreshVipServers = false;
                sPendingRefreshServersAgain = false;
                run();
                return;
            }

        }

        // Reached once per chain of reruns, in the innermost call, since every outer call returns
        // right after its recursive call. The ping report therefore covers every pass of the
        // chain, as they share this instance.
        sRunning = false;
        sPendingRefreshVipServers = false;
        sPendingRefreshServersAgain = false;

        sendPingResult();
    }

    /**
     * True when the valid list is null, empty, or holds no server flagged as VIP.
     */
    private boolean isVipServerListEmpty() {
        if (VpnData.sValidServers == null || VpnData.sValidServers.isEmpty()) return true;
        for (VpnServer server : VpnData.sValidServers) {
            if (server.isVipServer) {
                return false;
            }
        }
        return true;
    }

    /**
     * The remote config holds a countries array; the result is true when one entry equals the
     * cached country code, ignoring case. A missing config or a JSON error gives false.
     */
    private boolean isMandatoryLoadApkServers() {
        JSONObject jsonObject = FirebaseConfigManager.getFirebaseConfigs(REMOTE_KEY_MANDATORY_APK_SERVERS_CONFIG);
        if (jsonObject != null) {
            try {
                String country = StatUtils.getCachedCountryCode(mContext);
                JSONArray jsonArray = jsonObject.getJSONArray("countries");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int index = 0; index < jsonArray.length(); index++) {
                        String target = jsonArray.getString(index);
                        if (!TextUtils.isEmpty(target) && target.equalsIgnoreCase(country)) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
        return false;
    }

    /**
     * Both the last ping time and the last API list time must fall on today's date, and a user
     * must be activated.
     */
    private static boolean isRefreshed(Context context) {
        return DateUtils.isToday(VpnSharePref.getPingServerTime(context))
                && DateUtils.isToday(VpnSharePref.getCheckApiServerListTime(context))
                && VpnData.sUser != null;
    }

    /**
     * Example: a task constructed at time t but not started gives true at t+9 s and false at t+11
     * s, unless a pass has set sRunning meanwhile.
     */
    public static boolean isRunning() {
        return sRunning || System.currentTimeMillis() - sInstantiatedTimestamp.get() < 10000;
    }

    /**
     * Returns true when the API yields a user, which is stored in VpnData and saved in both
     * branches; when a remain query is needed, QueryRemainTask runs synchronously on this thread
     * before returning. AuthorizeException passes up to run.
     */
    private boolean activateFromApi() throws AuthorizeException {
        VpnUser vpnUser = VpnUtils.activateFromApi(mContext);
        if (vpnUser != null) {
            VpnData.sUser = vpnUser;
            boolean queryRemain = VpnUtils.isQueryRemain(mContext);
            if (!queryRemain) {
                VpnData.saveUser(mContext, vpnUser, false);
            } else {
                VpnData.saveUser(mContext, vpnUser, false);
                QueryRemainTask queryRemainTask = new QueryRemainTask(mContext, vpnUser);
                queryRemainTask.run();
            }
            return true;
        }
        return false;
    }

    /**
     * Broadcasts and logs STEP_ACTIVATE, then STEP_ACTIVATE_SUCCESS or STEP_ACTIVATE_ERROR. A
     * failure does not stop run; getServers then skips the API because VpnData.sUser is still
     * null.
     */
    private void activateUser() throws AuthorizeException {
        setStep(STEP.STEP_ACTIVATE);
        sendStat(STEP.STEP_ACTIVATE, null, null);
        STEP step = STEP.STEP_ACTIVATE_ERROR;
        if (activateFromApi()) {
            step = STEP.STEP_ACTIVATE_SUCCESS;
        }
        setStep(step);
        sendStat(step, null, null);
    }

    /**
     * Pings the candidates in batches, marks those left with ports as valid, replaces
     * VpnData.sValidServers with them sorted, saves them and adds the outcome to the ping report.
     * Returns null only for null or empty input, which processServers reports as a cancelled ping.
     */
    private List<VpnServer> pingServers(List<VpnServer> allServers) {
        if (allServers == null || allServers.size() == 0) {
            return null;
        }

        // For VIP users, free servers whose key repeats one already chosen; they are not pinged
        // but take their results from a tested server in the same area afterwards.
        List<VpnServer> oldServers = new ArrayList<>();
        List<VpnServer> serverList;
        int maxPingCount;
        // VIP users test every VIP server but only the first free server per key; other users test
        // the whole list as given.
        if (VpnData.isVipUser()) {
            serverList = new ArrayList<>();
            List<String> keyList = new ArrayList<>();
            for (VpnServer vpnServer : allServers) {
                if (vpnServer.isVipServer) {
                    serverList.add(vpnServer);
                } else {
                    String key = VpnUtils.getServerKey(vpnServer);
                    if (!keyList.contains(key)) {
                        keyList.add(key);
                        serverList.add(vpnServer);
                    } else {
                        oldServers.add(vpnServer);
                    }
                }
            }

            // VIP servers first, and within each group a higher load value comes first.
            Collections.sort(serverList, new Comparator<VpnServer>() {
                @Override
                public int compare(VpnServer server1, VpnServer server2) {
                    if (server1.isVipServer == server2.isVipServer) {
                        if (server1.load > server2.load) {
                            return -1;
                        } else if (server1.load < server2.load) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else if (server1.isVipServer) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });

            // Batch size follows the candidate count: 41 candidates give batches of 25, while 40
            // give batches of 20.
            maxPingCount = serverList.size() > 40 ? 25 : 20;
        } else {
            serverList = allServers;
            maxPingCount = 30;
        }

        // Example for a non-VIP list of 70: batches cover 0 to 30, 30 to 60 and 60 to 70, and the
        // first two are merged into the valid list as they finish.
        for (int index = 0; index < serverList.size(); index += maxPingCount) {
            int end = index + maxPingCount;
            if (end > serverList.size()) {
                end = serverList.size();
            }
            Logger.warn("VPN", "Ping test from " + index + " to " + end);

            TestPing test = new TestPing();
            // Each batch gets its own TestPing over a subList view of serverList, so results land
            // on the shared VpnServer objects.
            test.setServer(serverList.subList(index, end));
            test.startTest();

            // Every batch but the last is merged into VpnData.sValidServers at once, so partial
            // results are visible early; the last batch is covered by the full replacement further
            // down.
            if (end < serverList.size()) {
                if (index == 0) {
                    // Before the first merge, delays already in the valid list are raised by 500,
                    // so old entries weigh differently from fresh ones.
                    adjustValidServersManually();
                }
                // publish the batch results while more batches remain
                updateValidServers(new ArrayList<>(serverList.subList(index, end)));
            }
            Logger.warn("VPN", "Ping channels:" + test.getTotalChannels() + ", failed:" + test.getFailedChannels());
        }

        // Each skipped duplicate copies ports and delay from the first tested server in the same
        // area, then is appended so it is judged with the rest.
        if (!oldServers.isEmpty()) {
            for (VpnServer server1 : oldServers) {
                for (VpnServer server2 : serverList) {
                    if (server1.isSameArea(server2)) {
                        server1.setPorts(server2.getTotalPorts());
                        server1.delay = server2.delay;
                        break;
                    }
                }
            }
            serverList.addAll(oldServers);
        }

        List<VpnServer> servers = new ArrayList<>();
        JSONArray failed = new JSONArray();
        JSONArray success = new JSONArray();

        int vipServerCount = 0;
        for (VpnServer server : serverList) {
            // A server is valid when it still has at least one port after testing; only valid
            // servers count towards the VIP total.
            if (server.getTotalPorts() != null && server.getTotalPorts().size() > 0) {
                servers.add(server);
                if (server.isVipServer) {
                    vipServerCount++;
                }

                JSONObject jSuccess = new JSONObject();
                try {
                    jSuccess.put("host", server.host);
                    jSuccess.put("latency", server.delay);
                    success.put(jSuccess);
                } catch (JSONException e) {
                }
            } else {
                failed.put(server.host);
            }
        }
        Logger.warn("VPN", "Ping test finished, valid:" + success.length() + "(vip:" + vipServerCount + "), invalid:" + failed.length());

        // Country, app type and network go into the report only when it is first created; the
        // valid and invalid lists are overwritten by each call.
        try {
            if (mPingResultJson == null) {
                mPingResultJson = new JSONObject();
                mPingResultJson.put("country", StatUtils.getCachedCountryCode(mContext));
                mPingResultJson.put("app_type", VpnUtils.getAppType(mContext));
                mPingResultJson.put("network", VpnUtils.getNetWorkType(mContext));
            }
            mPingResultJson.put("valid", success);
            mPingResultJson.put("invalid", failed);
        } catch (Exception e) {
            mPingResultJson = null;
        }

        // The failed hosts are written only on the first pass of each calendar day;
        // removeFailedServers reads this file on later passes to set those hosts aside.
        long lastMillis = VpnUtils.getLongPrefs(mContext, PREF_KEY_SERVER_FAILED_TIME);
        if (!DateUtils.isToday(lastMillis)) {
            VpnUtils.setPrefs(mContext, PREF_KEY_SERVER_FAILED_TIME, System.currentTimeMillis());
            String path = VpnUtils.getLocalFilename(mContext, "server_failed.json");
            try {
                FileUtils.writeFile(path, failed.toString(), "UTF-8");
            } catch (Throwable e) {
            }
        }

        // Sorted by VpnServer's natural order; the assignment replaces the list, dropping the
        // interim merges, and the result is saved to storage.
        Collections.sort(servers);
        VpnData.sValidServers = servers;

        VpnUtils.saveValidServers(mContext, VpnData.sValidServers);
        // Version code and ping time are stored only when OpenVPN is the current protocol, and the
        // time only with at least one valid server, so isRefreshed stays false after a pass where
        // all failed.
        if (TextUtils.equals(VpnAgent.getInstance(mContext).getProtocol(), "ov")) {
            VpnSharePref.setValidServersVersionCode(mContext, StatUtils.getVersionCode(mContext));
            if (servers.size() > 0) {
                VpnSharePref.setPingServerTime(mContext, System.currentTimeMillis());
            }
        }
        return servers;
    }

    /**
     * IPsec counterpart of pingServers: TCP pings in batches of 50, valid meaning a delay above
     * zero. Example: 120 servers are tested as 0 to 50, 50 to 100 and 100 to 120, with the first
     * two merged early.
     */
    private void pingServersIPsec(List<VpnServer> allServers) {
        if (allServers == null || allServers.isEmpty()) {
            return;
        }

        setStep(STEP.STEP_PING_SERVER_IPSEC);
        sendStat(STEP.STEP_PING_SERVER_IPSEC, "count", String.valueOf(allServers.size()));

        for (int index = 0; index < allServers.size(); index += 50) {
            int end = index + 50;
            if (end > allServers.size()) {
                end = allServers.size();
            }

            TestTcpPing ping = new TestTcpPing();
            ping.setServer(allServers.subList(index, end));
            ping.startTest();

            if (end < allServers.size()) {
                updateValidServersIPsec(new ArrayList<>(allServers.subList(index, end)));
            }
        }

        // Valid and failed hosts go into separate report arrays, as in pingServers.
        List<VpnServer> servers = new ArrayList<>();
        JSONArray failed = new JSONArray();
        JSONArray success = new JSONArray();

        for (VpnServer server : allServers) {
            if (server.delay > 0) {
                servers.add(server);

                JSONObject jSuccess = new JSONObject();
                try {
                    jSuccess.put("host", server.host);
                    jSuccess.put("latency", server.delay);
                    success.put(jSuccess);
                } catch (JSONException e) {
                }
            } else {
                failed.put(server.host);
            }
        }
        // Sorted before being published and saved, matching the order updateValidServersIPsec
        // keeps.
        Collections.sort(servers);

        // Uses its own daily timestamp and file, so the OpenVPN and IPsec failed lists are
        // rewritten independently.
        long lastMillis = VpnUtils.getLongPrefs(mContext, PREF_KEY_SERVER_FAILED_TIME_IPSEC);
        if (!DateUtils.isToday(lastMillis)) {
            VpnUtils.setPrefs(mContext, PREF_KEY_SERVER_FAILED_TIME_IPSEC, System.currentTimeMillis());
            String path = VpnUtils.getLocalFilename(mContext, "server_failed_ipsec.json");
            try {
                FileUtils.writeFile(path, failed.toString(), "UTF-8");
            } catch (Throwable e) {
            }
        }

        try {
            if (mPingResultJson == null) {
                mPingResultJson = new JSONObject();
                mPingResultJson.put("country", StatUtils.getCachedCountryCode(mContext));
                mPingResultJson.put("app_type", VpnUtils.getAppType(mContext));
                mPingResultJson.put("network", VpnUtils.getNetWorkType(mContext));
            }
            mPingResultJson.put("valid_ipsec", success);
            mPingResultJson.put("invalid_ipsec", failed);
        } catch (Exception e) {
            mPingResultJson = null;
        }

        // Replaces the IPsec valid list even when empty, which clears earlier results.
        VpnData.sValidServersIPsec = servers;
        VpnUtils.saveValidServersIPsec(mContext, VpnData.sValidServersIPsec);

        if (servers.isEmpty()) {
            setStep(STEP.STEP_PING_SERVER_ERROR_IPSEC);
            sendStat(STEP.STEP_PING_SERVER_ERROR_IPSEC, "count", String.valueOf(0));
        } else {
            setStep(STEP.STEP_PING_SERVER_SUCCESS_IPSEC);
            sendStat(STEP.STEP_PING_SERVER_SUCCESS_IPSEC, "count", String.valueOf(servers.size()));
        }

        // Version code and ping time are written here only when IPsec is the current protocol,
        // mirroring pingServers.
        if (TextUtils.equals(VpnAgent.getInstance(mContext).getProtocol(), "ipsec")) {
            VpnSharePref.setValidServersVersionCode(mContext, StatUtils.getVersionCode(mContext));
            if (servers.size() > 0) {
                VpnSharePref.setPingServerTime(mContext, System.currentTimeMillis());
            }
        }
    }

    @Override
    public int getPriority() {
        // Executor ordering follows the declaration order of the Priority enum.
        return mPriority.ordinal();
    }

    /**
     * Tries sources in order: API, cache file, apk asset, remote config; the first non-null list
     * wins. Each success is broadcast and logged, and an empty or missing result ends in
     * STEP_GET_SERVER_FAILED.
     */
    private List<VpnServer> getServers() throws AuthorizeException {
        setStep(STEP.STEP_GET_SERVER);
        sendStat(STEP.STEP_GET_SERVER, null, null);
        boolean onlineServers = false;
        List<VpnServer> servers = null;
        // The API is only asked when a user is activated; AuthorizeException from it passes
        // straight up to run.
        if (VpnData.sUser != null) {
            servers = getServersFromApi(VpnData.sUser);
            if (servers != null) {
                onlineServers = true;
                // API lists get scores from stored connection records, and records of hosts no
                // longer listed are deleted.
                processApiServers(servers);
                setStep(STEP.STEP_GET_SERVER_FROM_API);
                sendStat(STEP.STEP_GET_SERVER_FROM_API, "count", String.valueOf(servers.size()));
            }
        }

        if (servers == null) {
            servers = getServersFromCache();
            if (servers != null) {
                setStep(STEP.STEP_GET_SERVER_FROM_CACHE);
                sendStat(STEP.STEP_GET_SERVER_FROM_CACHE, "count", String.valueOf(servers.size()));
            }
        }

        if (servers == null) {
            // The apk and remote config lists count as offline, which stops backup saving later in
            // this pass.
            mOfflineServerList = true;
            servers = getServersFromApk();
            if (servers != null) {
                setStep(STEP.STEP_GET_SERVER_FROM_APK);
                sendStat(STEP.STEP_GET_SERVER_FROM_APK, "count", String.valueOf(servers.size()));
            }
        }

        if (servers == null) {
            mOfflineServerList = true;
            servers = getServersOnline();
            if (servers != null) {
                setStep(STEP.STEP_GET_SERVER_ONLINE);
                sendStat(STEP.STEP_GET_SERVER_ONLINE, "count", String.valueOf(servers.size()));
            }
        }

        if (servers == null || servers.isEmpty()) {
            setStep(STEP.STEP_GET_SERVER_FAILED);
            sendStat(STEP.STEP_GET_SERVER_FAILED, "count", String.valueOf(0));
        } else {
            // Lists from other sources also get scores from stored connection records, but no
            // record is deleted.
            if (!onlineServers) {
                StatRoomDatabase database = StatRoomDatabase.getInstance(mContext);
                if (database != null) {
                    try {
                        List<Conn> conns = database.connDao().getAllConns();
                        if (conns != null && !conns.isEmpty()) {
                            for (Conn conn : conns) {
                                for (VpnServer server : servers) {
                                    if (TextUtils.equals(conn.mServerIP, server.host)) {
                                        server.scoreRecord = conn.mScore;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Stores the areas of whichever list was found, whatever its source.
            VpnUtils.saveServerAreas(mContext, servers);
            setStep(STEP.STEP_GET_SERVER_SUCCESS);
            sendStat(STEP.STEP_GET_SERVER_SUCCESS, "count", String.valueOf(servers.size()));
        }
        return servers;
    }

    /**
     * Sends the user id, country and SIM operator code to the API, parses the reply and writes the
     * raw reply to server_offline.ser for getServersFromCache. Returns null for an empty reply, an
     * empty list or any error except AuthorizeException.
     */
    private List<VpnServer> getServersFromApi(VpnUser user) throws AuthorizeException {
        try {
            JSONObject param = new JSONObject();
            param.put("user_id", user.userId);

            // A number below 10,000,000, drawn from a generator seeded with the current time, is
            // passed as a string to generateMicroServiceHeaders.
            Random random = new Random(System.currentTimeMillis());
            String countryCode = StatUtils.getCountryCode(mContext);
            param.put("country", countryCode);
            if ("IR".equalsIgnoreCase(countryCode) && VpnData.isVipUser()) {
                // iran vip user
                param.put("imsi", "43211");
            } else {
                // The SIM operator code is added only when the telephony service exists and
                // returns a non-empty value; otherwise no imsi field is sent.
                TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    String mccmnc = manager.getSimOperator();
                    if (!TextUtils.isEmpty(mccmnc)) {
                        param.put("imsi", mccmnc);
                    }
                }
            }

            String num = String.valueOf(random.nextInt(10000000));
            Map<String, String> headers = VpnUtils.generateMicroServiceHeaders(mContext, num);
            String response = VpnApiServiceDelegate.getApiServerList(mContext, headers, param.toString());
            if (TextUtils.isEmpty(response)) {
                return null;
            }

            JSONObject jsonObject = new JSONObject(response);
            // The user group is stored even when the reply has none, replacing any earlier value.
            String userGroup = jsonObject.optString(KEY_USER_GROUP, null);
            VpnSharePref.setUserGroup(mContext, userGroup);
            List<VpnServer> servers = parseServerList(jsonObject);
            if (servers == null || servers.size() == 0) {
                return null;
            }

            // The whole reply is written rather than the parsed list, so the cache reader parses
            // the same structure, config and ext included.
            String filePath = VpnUtils.getLocalFilename(mContext, "server_offline.ser");
            // When the stored flag is true, as it is by default, the file is encrypted and the
            // flag stays true. Only a stored false is reconsidered: a rooted device or a mandatory
            // flag in the encrypt config switches back to encryption.
            boolean encryption = true;
            if (!VpnUtils.getPrefs(mContext).getBoolean(PREF_KEY_CACHED_SERVER_ENCRYPTION, true)) {
                JSONObject configJson = VpnUtils.getEncryptConfig(mContext);
                encryption = CommonUtils.isRooted(mContext) || (configJson != null && configJson.optBoolean(KEY_CACHED_SERVER_MANDATORY, false));
            }

            if (encryption) {
                FileUtils.writeEncryptedFile(filePath, jsonObject.toString(), "UTF-8", VpnUtils.getAppSignature(mContext));
            } else {
                FileUtils.writeFile(filePath, jsonObject.toString(), "UTF-8");
            }

            // The version code is compared by getServersFromCache after app updates; the list time
            // is one of the two dates isRefreshed checks.
            VpnSharePref.setCachedServerVerCode(mContext, StatUtils.getVersionCode(mContext));
            VpnSharePref.setCheckApiServerListTime(mContext, System.currentTimeMillis());
            VpnUtils.getPrefs(mContext).edit().putBoolean(PREF_KEY_CACHED_SERVER_ENCRYPTION, encryption).apply();

            return servers;
        } catch (AuthorizeException e) {
            throw e;
        } catch (Exception e) {
            // A failure whose message ends in 500 marks the API as broken down in VpnAgent; every
            // other failure just returns null so the next source is tried.
            if (e.getMessage() != null && e.getMessage().endsWith("500")) {
                VpnAgent.getInstance(mContext).setApiBreakdown(true);
            }
            return null;
        }
    }

    /**
     * The asset is decrypted with the app signature; any failure, or a null or empty list, gives
     * null so getServers moves on.
     */
    private List<VpnServer> getServersFromApk() {
        String server_json = null;
        try {
            server_json = VpnUtils.decryptContentFromAsset(mContext, "server_offline.ser", VpnUtils.getAppSignature(mContext));
            if (server_json == null) {
                return null;
            }
            List<VpnServer> servers = parseServerList(new JSONObject(server_json));
            if (servers == null || servers.size() == 0) {
                return null;
            }
            return servers;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads server_offline.ser, decrypting it when the preference says it was written encrypted,
     * and parses it. Any failure returns null, which in the retest path restarts run as a full
     * pass.
     */
    private List<VpnServer> getServersFromCache() {
        try {
            int lastVaildVcode = VpnSharePref.getCachedServerVerCode(mContext);
            int vcode = StatUtils.getVersionCode(mContext);
            // Example: a cache written under version code 100 while the app now reports 101 gives
            // null when the user's country is in the mandatory list, so getServers falls through
            // to the apk asset.
            if (vcode > lastVaildVcode && isMandatoryLoadApkServers()) {
                // a newer app version must use the servers bundled in the apk
                return null;
            }

            String path = VpnUtils.getLocalFilename(mContext, "server_offline.ser");
            if (!new File(path).exists()) {
                return null;
            }

            // The preference key is handed to readDecryptedFile only on a device that is not
            // rooted with an encrypt config whose mandatory flag is false; otherwise null is
            // passed.
            JSONObject configJson = VpnUtils.getEncryptConfig(mContext);
            String configKey = !CommonUtils.isRooted(mContext) && configJson != null
                    && !configJson.optBoolean(KEY_CACHED_SERVER_MANDATORY, false) ? PREF_KEY_CACHED_SERVER_ENCRYPTION : null;

            String contentJson;
            // A missing preference counts as encrypted, matching the default getServersFromApi
            // writes with.
            if (VpnUtils.getPrefs(mContext).getBoolean(PREF_KEY_CACHED_SERVER_ENCRYPTION, true)) {
                contentJson = FileUtils.readDecryptedFile(mContext, path, "UTF-8", VpnUtils.getAppSignature(mContext), configKey);
            } else {
                contentJson = FileUtils.readFile(path, "UTF-8");
            }

            if (!TextUtils.isEmpty(contentJson)) {
                List<VpnServer> servers = parseServerList(new JSONObject(contentJson));
                if (servers == null || servers.size() == 0) {
                    return null;
                }
                return servers;
            } else {
                return null;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Parses the server list held in remote config; a missing config, a parse error or an empty
     * list gives null.
     */
    private List<VpnServer> getServersOnline() {
        List<VpnServer> serverList;
        JSONObject jsonObject = FirebaseConfigManager.getFirebaseConfigs(REMOTE_KEY_ONLINE_SERVERS);
        if (jsonObject != null) {
            try {
                serverList = parseServerList(jsonObject);
                if (serverList == null || serverList.size() == 0) {
                    return null;
                }
                return serverList;
            } catch (Exception e) {
                serverList = null;
            }
        } else {
            serverList = null;
        }
        return serverList;
    }

    /**
     * Applies the config block first, then parses free, VIP and custom servers into one list in
     * that order. A missing servers array throws JSONException, which each caller treats as the
     * source being unavailable.
     */
    private List<VpnServer> parseServerList(JSONObject json) throws JSONException {
        if (json.has(KEY_CONFIG)) {
            mConfigJson = json.getJSONObject(KEY_CONFIG);

            // Only the first connect_priority element is used, and only when the protocol is
            // chosen automatically; values other than the two service types are ignored.
            if (mConfigJson.has(KEY_CONNECT_PRIORITY)) {
                JSONArray jPriority = mConfigJson.getJSONArray(KEY_CONNECT_PRIORITY);
                if (jPriority != null && jPriority.length() != 0) {
                    int priority = jPriority.getInt(0);
                    if (VpnAgent.getInstance(mContext).isAutoProtocol()) {
                        if (priority == SERVICE_TYPE_IPSEC) {
                            VpnAgent.getInstance(mContext).setProtocol("ipsec", VpnData.isVipUser());
                        } else if (priority == SERVICE_TYPE_OV) {
                            VpnAgent.getInstance(mContext).setProtocol("ov", VpnData.isVipUser());
                        }
                    }
                }
            }

            // Handled before the server arrays so the IPsec check in the JSONArray overload sees
            // the values just stored.
            if (mConfigJson.has(KEY_CONFIG_IPSEC)) {
                JSONObject jIpsec = mConfigJson.getJSONObject(KEY_CONFIG_IPSEC);
                String eap_user = jIpsec.getString(KEY_EAP_USER);
                String eap_passwd = jIpsec.getString(KEY_EAP_PASSWORD);
                VpnUtils.setPrefs(mContext, "eap_user", eap_user);
                VpnUtils.setPrefs(mContext, "eap_passwd", eap_passwd);
            }
        }

        JSONArray jsonServers = json.getJSONArray(KEY_SERVERS);
        List<VpnServer> vpnServerList = parseServerList(jsonServers, ServerType.FREE);
        // VIP servers are appended after the free ones and flagged through their ServerType.
        if (json.has(KEY_VIP_SERVER)) {
            JSONArray jsonVipServers = json.getJSONArray(KEY_VIP_SERVER);
            vpnServerList.addAll(parseServerList(jsonVipServers, ServerType.VIP));
        }

        String flagString = null;
        // Only the first ext element is read: its tag is kept only when it also has a non-empty
        // servers array, whose entries are added as CUSTOM servers.
        if (json.has(KEY_EXT)) {
            JSONArray jsonArray = json.optJSONArray(KEY_EXT);
            if (jsonArray != null && jsonArray.length() > 0) {
                JSONObject jsonObject = jsonArray.optJSONObject(0);
                if (jsonObject != null) {
                    flagString = jsonObject.optString(KEY_SERVER_TAG);
                    if (!TextUtils.isEmpty(flagString)) {
                        if (jsonObject.has(KEY_SERVERS)) {
                            JSONArray jsonServer = jsonObject.optJSONArray(KEY_SERVERS);
                            if (jsonServer != null && jsonServer.length() > 0) {
                                vpnServerList.addAll(parseServerList(jsonServer, ServerType.CUSTOM));
                            } else {
                                flagString = null;
                            }
                        } else {
                            flagString = null;
                        }
                    }
                }
            }
        }
        // Written on every parse, so a list without a usable ext entry replaces the tab stored by
        // an earlier one.
        VpnSharePref.setCustomServerTab(mContext, flagString);
        return vpnServerList;
    }

    /**
     * Builds one VpnServer per entry with country, host, load and city, then adds ports by service
     * type. Country and host are required, so an entry without them fails the whole list.
     */
    private List<VpnServer> parseServerList(JSONArray jsonArray, ServerType serverType) throws JSONException {
        List<VpnServer> serverList = new ArrayList<>();
        if (jsonArray.length() == 0) {
            return serverList;
        }

        // Worked out once per array: IPsec entries are dropped when IPsec is banned or either
        // stored EAP value is empty.
        boolean banIPsec = VpnAgent.getInstance(mContext).isIPsecBanned()
                || TextUtils.isEmpty(VpnUtils.getStringPrefs(mContext, "eap_user"))
                || TextUtils.isEmpty(VpnUtils.getStringPrefs(mContext, "eap_passwd"));

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonServer = jsonArray.getJSONObject(i);
            VpnServer vpnServer = new VpnServer(jsonServer.getString(KEY_COUNTRY));
            vpnServer.host = jsonServer.getString(KEY_HOST);
            vpnServer.load = jsonServer.optInt(KEY_LOAD);
            // CUSTOM servers also count as VIP for filtering and sorting.
            vpnServer.isVipServer = serverType != ServerType.FREE;
            vpnServer.serverType = serverType;
            vpnServer.area = jsonServer.optString(KEY_CITY);

            // OpenVPN ports come from the server's own config, else from the openvpn block of the
            // shared config, else from the shared config itself.
            int serviceType = jsonServer.optInt(KEY_SERVICE_TYPE, SERVICE_TYPE_OV);
            if (serviceType == SERVICE_TYPE_OV) {
                vpnServer.protocol = "ov";
                if (jsonServer.has(KEY_CONFIG)) {
                    addOpenVpnServerPorts(vpnServer, jsonServer.getJSONObject(KEY_CONFIG));
                } else if (mConfigJson.has(KEY_CONFIG_OPENVPN)) {
                    addOpenVpnServerPorts(vpnServer, mConfigJson.getJSONObject(KEY_CONFIG_OPENVPN));
                } else {
                    addOpenVpnServerPorts(vpnServer, mConfigJson);
                }
                serverList.add(vpnServer);
            } else if (serviceType == SERVICE_TYPE_IPSEC) {
                // Entries with any other service type are skipped without error.
                if (banIPsec) continue;
                vpnServer.protocol = "ipsec";
                // IPsec servers get a single tcp port 80 built from their own host.
                vpnServer.addPort(new DefaultPort(vpnServer.host, "tcp", 80));
                serverList.add(vpnServer);
            }
        }
        return serverList;
    }

    /**
     * Collects plain ports from ports and marked ports from prior_ports, tcp before udp in each,
     * and adds them all at once. optInt turns an entry that is not a number into port 0.
     */
    private void addOpenVpnServerPorts(VpnServer vpnServer, JSONObject configJson) {
        List<Port> ports = new ArrayList<>();
        if (configJson.has(KEY_PORTS)) {
            JSONObject jsonPort = configJson.optJSONObject(KEY_PORTS);
            JSONArray jsonTcp = jsonPort.optJSONArray(KEY_TCP);
            if (jsonTcp != null) {
                for (int index = 0; index < jsonTcp.length(); index++) {
                    ports.add(new DefaultPort(vpnServer.host, "tcp", jsonTcp.optInt(index)));
                }
            }

            JSONArray jsonUdp = jsonPort.optJSONArray(KEY_UDP);
            if (jsonUdp != null) {
                for (int index = 0; index < jsonUdp.length(); index++) {
                    ports.add(new DefaultPort(vpnServer.host, "udp", jsonUdp.optInt(index)));
                }
            }
        }

        // Each prior port carries the obscure-key string of its block as a prefix.
        if (configJson.has(KEY_PRIOR_PORTS)) {
            JSONObject jsonPort = configJson.optJSONObject(KEY_PRIOR_PORTS);
            String prefix = jsonPort.optString(KEY_OBSCURE_KEY);
            JSONArray jsonTcp = jsonPort.optJSONArray(KEY_TCP);
            if (jsonTcp != null) {
                for (int index = 0; index < jsonTcp.length(); index++) {
                    ports.add(new PriorPort(prefix, vpnServer.host, "tcp", jsonTcp.optInt(index)));
                }
            }

            JSONArray jsonUdp = jsonPort.optJSONArray(KEY_UDP);
            if (jsonUdp != null) {
                for (int index = 0; index < jsonUdp.length(); index++) {
                    ports.add(new PriorPort(prefix, vpnServer.host, "udp", jsonUdp.optInt(index)));
                }
            }
        }
        vpnServer.addPorts(ports);
    }

    /**
     * Submitted only when some ping ran and a user is activated; it runs later on the executor.
     */
    private void sendPingResult() {
        if (mPingResultJson != null && VpnData.sUser != null) {
            NetworkExecutor.getInstance().submit(new SendPingResultTask(mContext, mPingResultJson));
        }
    }

    // keeps one free and one vip server per city and writes the list to external storage
    private void generateOnlineServers(JSONObject json) {
        try {
            JSONObject result = new JSONObject();
            List<String> keys = new ArrayList<>();
            JSONArray jsonServers = json.getJSONArray(KEY_SERVERS);
            JSONArray servers = new JSONArray();
            for (int i = 0; i < jsonServers.length(); i++) {
                JSONObject jsonServer = jsonServers.getJSONObject(i);
                String key = jsonServer.getString(KEY_COUNTRY) + ":" + jsonServer.optString(KEY_CITY) + ":free";
                if (!keys.contains(key)) {
                    keys.add(key);
                    servers.put(jsonServer);
                }
            }
            result.put(KEY_SERVERS, servers);
            if (json.has(KEY_CONFIG)) {
                result.put(KEY_CONFIG, json.getJSONObject(KEY_CONFIG));
            }

            keys.clear();
            if (json.has(KEY_VIP_SERVER)) {
                JSONArray jsonVipServers = json.getJSONArray(KEY_VIP_SERVER);
                JSONArray vipServers = new JSONArray();
                for (int i = 0; i < jsonVipServers.length(); i++) {
                    JSONObject jsonServer = jsonVipServers.getJSONObject(i);
                    String key = jsonServer.getString(KEY_COUNTRY) + ":" + jsonServer.optString(KEY_CITY) + ":vip";
                    if (!keys.contains(key)) {
                        keys.add(key);
                        vipServers.put(jsonServer);
                    }
                }
                result.put(KEY_VIP_SERVER, vipServers);
            }
            FileUtils.writeFile(Environment.getExternalStorageDirectory().getPath() + "/servers.json",
                    result.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private JSONObject resetLoad(JSONObject jsonObject) {
        resetLoad(jsonObject.optJSONArray(KEY_SERVERS));
        resetLoad(jsonObject.optJSONArray(KEY_VIP_SERVER));
        return jsonObject;
    }

    private void resetLoad(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.optJSONObject(i);
            if (object != null) {
                try {
                    object.put(KEY_LOAD, 500);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Retries after a ConcurrentModificationException with 40 ms pauses: attempts one to five
     * sleep and retry, and a failure on the sixth attempt is logged and given up. An interrupt
     * during the sleep reaches run's catch.
     */
    private void saveBackupServers() throws InterruptedException {
        int count = 0;
        do {
            ++count;
            try {
                VpnUtils.saveBackupServers(mContext);
                break;
            } catch (ConcurrentModificationException e) {
                if (count <= 5) {
                    Thread.sleep(40);
                    continue;
                }
                Crashlytics.logException(e);
                break;
            }
        } while (true);
    }

    /**
     * Works on a copy, so the caller's list is untouched. Failed hosts are set aside, up to three
     * servers per key are taken, and failed ones are added back only when the pick is short; VIP
     * users then get VIP servers in front.
     */
    private List<VpnServer> filterServers(List<VpnServer> servers, String protocol) {
        servers = new ArrayList<>(servers);
        // filter failed servers
        final List<VpnServer> failedServers = removeFailedServers(servers, protocol);
        // get servers from different area and country
        List<VpnServer> filterServers = new ArrayList<>(getIdleServers(servers, protocol, MAX_COUNT_PER_COUNTRY, false));
        // Example: 4 picks and 30 failed servers give 34 candidates, cut to the first 20; with 12
        // picks the failed ones are not added and no cap applies.
        if (filterServers.size() < MIN_COUNT_SERVER_TO_TEST) {
            filterServers.addAll(failedServers);
            if (filterServers.size() > MAX_COUNT_SERVER_TO_TEST) {
                filterServers = filterServers.subList(0, MAX_COUNT_SERVER_TO_TEST);
            }
        }
        if (VpnData.isVipUser()) {
            // VIP picks are added after the cap, so they never count towards it.
            filterServers.addAll(0, getIdleServers(servers, protocol, MAX_COUNT_PER_COUNTRY, true));
        }
        // Duplicates by host are removed through a HashMap, so the later entry wins and the order
        // of the list is not kept.
        servers = getUniqueServers(filterServers);
        return servers;
    }

    /**
     * Groups servers of one protocol and one VIP flag by server key and takes at most maxCount
     * from each group; key groups come out in HashMap order.
     */
    private List<VpnServer> getIdleServers(List<VpnServer> all, String protocol, int maxCount, boolean vipServer) {
        Map<String, List<VpnServer>> serverMap = new HashMap<>();
        for (VpnServer server : all) {
            if (server.isVipServer == vipServer && TextUtils.equals(server.protocol, protocol)) {
                String key = VpnUtils.getServerKey(server);
                if (!serverMap.containsKey(key)) {
                    serverMap.put(key, new ArrayList<VpnServer>());
                }
                serverMap.get(key).add(server);
            }
        }

        // Orders by load with the higher value first.
        Comparator<VpnServer> loadComparator = new Comparator<VpnServer>() {
            @Override
            public int compare(VpnServer s1, VpnServer s2) {
                if (s1.load > s2.load) {
                    return -1;
                } else if (s1.load < s2.load) {
                    return 1;
                }
                return 0;
            }
        };

        List<VpnServer> filterServers = new ArrayList<>();
        // IPsec groups are sorted by load alone and cut to maxCount, without the port or score
        // checks used for OpenVPN.
        if (TextUtils.equals(protocol, "ipsec")) {
            for (List<VpnServer> servers : serverMap.values()) {
                Collections.sort(servers, loadComparator);
                filterServers.addAll(servers.subList(0, Math.min(maxCount, servers.size())));
            }
        } else {
            Comparator<VpnServer> connWinsRate = new Comparator<VpnServer>() {
                @Override
                public int compare(VpnServer s1, VpnServer s2) {
                    if (s1.scoreRecord > s2.scoreRecord) {
                        return -1;
                    } else if (s1.scoreRecord < s2.scoreRecord) {
                        return 1;
                    }
                    return 0;
                }
            };

            for (List<VpnServer> servers : serverMap.values()) {
                List<VpnServer> highScore = new ArrayList<>();
                List<VpnServer> lowScore = new ArrayList<>();
                for (VpnServer server : servers) {
                    // OpenVPN servers without ports are never picked.
                    if (server.getTotalPorts() == null || server.getTotalPorts().isEmpty()) {
                        continue;
                    }
                    // A score of 4 or more counts as high.
                    if (server.scoreRecord >= 4) {
                        highScore.add(server);
                    } else {
                        lowScore.add(server);
                    }
                }

                // Example with maxCount 3 and high scores 9, 5, 4, 4: the 9 is taken first, two of
                // the rest are taken by load, and the last goes to the backup map; newIndex
                // reaches 3, so no low-score server is added.
                int newIndex = 0;
                if (!highScore.isEmpty()) {
                    Collections.sort(highScore, connWinsRate);
                    filterServers.add(highScore.remove(0));
                    newIndex = 1;

                    if (!highScore.isEmpty()) {
                        Collections.sort(highScore, loadComparator);
                        List<VpnServer> serverList = highScore.subList(0, Math.min(maxCount - 1, highScore.size()));
                        filterServers.addAll(serverList);
                        newIndex += serverList.size();

                        // With an online list, high-score servers beyond the pick are stored under
                        // their group key, the sort having already ordered this tail of the list.
                        if (!mOfflineServerList && highScore.size() > serverList.size()) {
                            List<VpnServer> localList = highScore.subList(serverList.size(), highScore.size());
                            Collections.sort(localList, loadComparator);
                            VpnData.sBackupServerMaps.put(VpnUtils.getServerKey(localList.get(0)), localList);
                        }
                    }
                }

                // Remaining slots go to low-score servers by load. Example: one high-score server
                // leaves two slots, so the two first by load are added.
                if (newIndex < maxCount && !lowScore.isEmpty()) {
                    Collections.sort(lowScore, loadComparator);
                    filterServers.addAll(lowScore.subList(0, Math.min(maxCount - newIndex, lowScore.size())));
                }
            }
        }
        return filterServers;
    }

    /**
     * Reads the failed-host file of the protocol, removes matching servers from the given list and
     * returns them. A missing file gives an empty list; a read or parse error returns whatever was
     * collected.
     */
    private List<VpnServer> removeFailedServers(List<VpnServer> servers, String protocol) {
        List<VpnServer> failedServers = new ArrayList<>();
        try {
            String name;
            if (TextUtils.equals(protocol, "ipsec")) {
                name = "server_failed_ipsec.json";
            } else {
                name = "server_failed.json";
            }

            String filePath = VpnUtils.getLocalFilename(mContext, name);
            if (!new File(filePath).exists()) {
                return failedServers;
            }

            JSONArray jsonArray = new JSONArray(FileUtils.readFile(filePath, "UTF-8"));
            Set<String> ips = new HashSet<>();
            for (int index = 0; index < jsonArray.length(); index++) {
                ips.add(jsonArray.getString(index));
            }

            Iterator<VpnServer> iterator = servers.iterator();
            while (iterator.hasNext()) {
                VpnServer server = iterator.next();
                if (ips.contains(server.host)) {
                    failedServers.add(server);
                    iterator.remove();
                }
            }
        } catch (Throwable e) {
        }
        return failedServers;
    }

    /**
     * Broadcasts the candidate count, pings, then broadcasts a cancel for null, an error for zero
     * valid servers or success with the count.
     */
    private void processServers(List<VpnServer> servers) {
        int count = servers.size();
        setStep(STEP.STEP_PING_SERVER);
        sendStat(STEP.STEP_PING_SERVER, "count", String.valueOf(count));
        List<VpnServer> validServers = pingServers(servers);
        if (validServers == null) {
            setStep(STEP.STEP_PING_SERVER_CANCEL);
            sendStat(STEP.STEP_PING_SERVER_CANCEL, null, null);
        } else {
            STEP step;
            if (validServers.size() > 0) {
                step = STEP.STEP_PING_SERVER_SUCCESS;
            } else {
                step = STEP.STEP_PING_SERVER_ERROR;
            }
            setStep(step);
            sendStat(step, "count", String.valueOf(validServers.size()));
        }
    }

    /**
     * Copies each stored connection score to the server with the same host and deletes records
     * whose host is not in the API list. A missing database, a query error or no records leaves
     * the servers unchanged.
     */
    private void processApiServers(List<VpnServer> servers) {
        if (servers == null || servers.isEmpty()) {
            return;
        }
        StatRoomDatabase database = StatRoomDatabase.getInstance(mContext);
        if (database == null) {
            return;
        }
        List<Conn> conns;
        try {
            conns = database.connDao().getAllConns();
        } catch (Exception e) {
            return;
        }
        if (conns == null || conns.isEmpty()) {
            return;
        }

        // copy recorded scores and drop records of servers no longer listed
        List<Conn> staleConns = new ArrayList<>();
        for (Conn conn : conns) {
            boolean found = false;
            for (VpnServer server : servers) {
                if (TextUtils.equals(conn.mServerIP, server.host)) {
                    found = true;
                    server.scoreRecord = conn.mScore;
                    break;
                }
            }
            if (!found) {
                staleConns.add(conn);
            }
        }
        if (!staleConns.isEmpty()) {
            try {
                database.connDao().deleteConns(staleConns.toArray(new Conn[0]));
            } catch (Exception e) {
            }
        }
    }

    private List<VpnServer> getUniqueServers(List<VpnServer> servers) {
        // remove duplicated servers
        Map<String, VpnServer> serverHashSet = new HashMap<>();
        for (VpnServer server : servers) {
            serverHashSet.put(server.host, server);
        }
        return new ArrayList<>(serverHashSet.values());
    }

    /**
     * Merges one tested batch into a copy of VpnData.sValidServers: servers with ports replace an
     * entry with the same host or are appended, then the copy is sorted and published. An empty
     * current list is left alone, so the first pass on a device publishes only at the end.
     */
    private void updateValidServers(List<VpnServer> pingedServers) {
        List<VpnServer> validServers = new ArrayList<>(VpnData.sValidServers);
        if (validServers.isEmpty()) return;
        for (VpnServer server : pingedServers) {
            if (server.getTotalPorts() == null || server.getTotalPorts().isEmpty()) continue;
            boolean exists = false;
            for (int index = 0; index < validServers.size(); index++) {
                VpnServer vpnServer = validServers.get(index);
                if (TextUtils.equals(server.host, vpnServer.host)) {
                    exists = true;
                    validServers.set(index, server);
                    break;
                }
            }
            if (!exists) {
                validServers.add(server);
            }
        }
        Collections.sort(validServers);
        VpnData.sValidServers = validServers;
    }

    /**
     * Same merge for IPsec, except every tested server is merged whatever its delay.
     */
    private void updateValidServersIPsec(List<VpnServer> pingedServers) {
        List<VpnServer> validServers = new ArrayList<>(VpnData.sValidServersIPsec);
        if (validServers.isEmpty()) return;
        for (VpnServer server : pingedServers) {
            boolean exists = false;
            for (int index = 0; index < validServers.size(); index++) {
                VpnServer vpnServer = validServers.get(index);
                if (TextUtils.equals(server.host, vpnServer.host)) {
                    exists = true;
                    validServers.set(index, server);
                    break;
                }
            }
            if (!exists) {
                validServers.add(server);
            }
        }
        Collections.sort(validServers);
        VpnData.sValidServersIPsec = validServers;
    }

    /**
     * Changes the shared VpnServer objects in place; servers with zero or negative delay keep it.
     */
    private void adjustValidServersManually() {
        for (VpnServer server : VpnData.sValidServers) {
            if (server.delay > 0) {
                server.delay += 500;
            }
        }
    }

    /**
     * Stores the step for getCurrentStep and broadcasts it locally on the action from VpnHelper,
     * carrying the STEP enum as a serializable extra.
     */
    private void setStep(STEP step) {
        sStep = step;
        Intent intent = new Intent(VpnHelper.getActivateStatusAction(mContext));
        intent.putExtra("step", step);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public static STEP getCurrentStep() {
        return sStep;
    }

    /**
     * Logs the step with Wi-Fi state, country and seconds since construction, plus the optional
     * key and value when both are set. Example: a step 130 s after construction is neither sent to
     * Analytics nor logged.
     */
    private void sendStat(STEP step, String key, String value) {
        if (step == null) return;
        int sec = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
        if (sec < 0 || sec > 120) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("is_wifi", VpnUtils.isWifiConnected(mContext) ? "yes" : "no");
        map.put("country", StatUtils.getCachedCountryCode(mContext));
        map.put("sec_used", String.valueOf(sec));

        if (key != null && value != null) {
            map.put(key, value);
        }
        Analytics.logEvent(mContext, step.mStepInfo, map);
        Logger.warn("VPN", "Activate step:" + step.mStepInfo + ", key:" + key + ", value:" + value);
    }
}
