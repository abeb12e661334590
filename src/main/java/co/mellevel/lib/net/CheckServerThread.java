/*
 * Fetches the VPN server list on a background thread, then trims it, pings the servers and saves
 * the ones that answered. The list comes from the API first, then a cached file, then remote
 * config, then a bundled asset. run() drives the sequence: getServers picks a source, parseServers
 * and parseServerList turn the JSON into VpnServer objects with their ports, filterServers caps
 * common servers and rebuilds the visible list, and pingServers tests them in batches and stores
 * the valid list. State is shared through static VpnData fields and preference timestamps that
 * decide whether the next start() runs. Progress is reported as analytics events and as broadcast
 * step codes 103, 104, 120 and 121.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;

import co.mellevel.lib.helper.AppHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.openvpn.OpenVpnService;
import analytics.Analytics;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import app.proxy.FileUtils;
import co.mellevel.lib.utils.ThreadPoolManager;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnPrefUtil;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckServerThread extends Thread {
    private static final boolean DEBUG = false;
    /**
     * Minimum gap between partial pings. start() skips a run within 300000 ms of the last saved
     * partial ping time unless pingServer is set.
     */
    public static final long PING_SERVER_INTERVAL = 300000L;  //5min
    /**
     * Cap on common servers kept per flag:area key in filterServers; a fourth server with the same
     * key is dropped.
     */
    private static final int MAX_COUNT_PER_COUNTRY = 3;
    /**
     * Batch size in pingServers: each TestPing gets at most this many servers, so 120 servers
     * become batches of 50, 50 and 20.
     */
    private static final int MAX_TEST_SERVER_COUNT = 50;  //每次子线程ping的数量

    private String TAG = getClass().getSimpleName();
    private Context context;
    private long startTime;
    /**
     * Default port config for servers whose own JSON has no "config" object. parseServerList sets
     * it from the payload or from remote config, and the three-argument parseServerList reads it.
     */
    private JSONObject configJson;
    /**
     * Static, so one flag covers every instance: start() returns quietly while another thread is
     * still working, and run() clears the flag at its end.
     */
    private static volatile boolean running;
    /**
     * When true, forces a full ping: it bypasses the interval check in start() and makes pingAll()
     * return true.
     */
    private boolean pingServer;

    public CheckServerThread(Context context) {
        // Only the application context is kept, so the thread holds no reference to the component
        // that created it.
        this.context = context.getApplicationContext();
    }


    /**
     * Returns this so the flag can be chained before start().
     */
    public CheckServerThread enablePingServer(boolean pingServer) {
        this.pingServer = pingServer;
        return this;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void start() {
        // A stored time of 0 or less means no partial ping was ever saved, and the interval check
        // is then skipped.
        long lastTime = VpnSharePref.getInstance().getPartPingServerTime();
        boolean tooClose = System.currentTimeMillis() - lastTime < PING_SERVER_INTERVAL;

        // Example: with the last partial ping two minutes ago and pingServer false, this returns
        // without starting the thread.
        if (!pingServer && lastTime > 0 && tooClose) {
            return;
        }

        // The static flag is checked and set before super.start(), so a second call returns
        // without launching while a run is active.
        if (!running) {
            running = true;
            super.start();
        }
    }

    @Override
    public void run() {
        // Reasserts the flag set in start(); it stays true until the last line of this method.
        running = true;
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // startTime anchors the seconds reported by sendStat and is passed to the API request in
        // getServers.
        startTime = System.currentTimeMillis();

        sendStat("vpn_2_get_server_list_start");
        sendStep(103);

        // Stored globally even when null, and checkAddDefaultServers treats a null list as nothing
        // to rescue from.
        VpnData.allServers = getServers();

        if (VpnData.allServers != null) {
            sendStat("vpn_2_get_server_list_succ", "count", String.valueOf(VpnData.allServers.size()));
        } else {
            sendStat("vpn_2_get_server_list_fail");
        }

        if (VpnData.allServers != null) {
            VpnUtils.saveVpnCountries(context, VpnData.allServers);
            VpnUtils.saveServerAreas(context, VpnData.allServers);

            try {
                // The helper sorts before filterServers applies its cap, so the sort order decides
                // which three servers per flag:area key survive and get pinged.
                List<VpnServer> servers = filterServers(HelperFactory.getAppHelper().sortServers(VpnData.allServers));
                pingServers(servers);
            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Step 104 is broadcast whether or not a list was obtained.
        sendStep(104);

        running = false;
    }

    /**
     * Returns the first non-null list from API, cache file, remote config and bundled asset, in
     * that order. An illegal user short-circuits with null.
     */
    private List<VpnServer> getServers() {

        // A user marked ILLEGAL_USER_ID gets no list, and the saved valid list is replaced by an
        // empty one, so no earlier server stays selectable.
        if (VpnData.user != null && VpnData.user.mVpnId == VpnUser.ILLEGAL_USER_ID) {
            sendStat("vpn_2_get_server_list_error", "reason", "Auth Exception");
            VpnUtils.saveValidServers(context, new ArrayList<VpnServer>());
            return null;
        }

        try {
            AppHelper helper = HelperFactory.getAppHelper();
            String url = UrlGenerator.getUrl(UrlGenerator.Method.SERVERS_LIST_OPT);
            JSONObject result = helper.getServersFromApi(context, url, startTime);

            List<VpnServer> servers = parseServers(result);
            // Before the API list is returned, the previously valid servers get their loads
            // refreshed from it.
            servers = updateServerLoad(servers);

            if (servers != null) {
                sendStat("vpn_2_get_server_list_from_api");
                return servers;
            }
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }

        // Reached when the API path yields null or the helper lookup throws.
        List<VpnServer> servers = getServersFromCache();

        if (servers != null) {
            sendStat("vpn_2_get_server_list_from_cache");
            return servers;
        }

        servers = getServersFromFirebase();
        if (servers != null) {
            sendStat("vpn_2_get_server_list_from_firebase");
            return servers;
        }

        servers = getServersFromApk();
        if (servers != null) {
            sendStat("vpn_2_get_server_list_from_apk");
            return servers;
        }

        return null;
    }

    private List<VpnServer> getServersFromFirebase() {
        try {
            AppHelper helper = HelperFactory.getAppHelper();
            JSONObject jsonObject = FirebaseConfigManager.getOnlineJson(
                    helper.getFirebaseServerListConfigKey(), false);

            return parseServers(jsonObject);
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    private List<VpnServer> getServersFromCache() {
        // A cache written by an older app version is ignored: current code 120 with cached code
        // 118 returns null, while an equal or newer cached code lets the file be read.
        int cacheServerVerCode = VpnSharePref.getInstance().getCacheServerVerCode();
        int curVerCode = VpnUtils.getVersionCode(context);
        // 缓存文件版本破旧时，不使用
        if (curVerCode > cacheServerVerCode) {
            return null;
        }

        String filename = VpnUtils.getLocalFilename(context, "server_list_opt.json");
        File file = new File(filename);

        if (!file.exists()) {
            return null;
        }

        try {
            String json = FileUtils.readFile(filename, "UTF-8");
            return parseServers(new JSONObject(json));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    private List<VpnServer> getServersFromApk() {
        // Last fallback: the same file name bundled as an asset.
        String json = VpnUtils.getContentFromAsset(context, "server_list_opt.json");

        if (json == null) {
            return null;
        }

        try {
            return parseServers(new JSONObject(json));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies each fetched server's load onto the VpnData.validServers entry with the same host, so
     * the saved valid list shows fresh loads without a new ping. The fetched list is returned
     * unchanged.
     */
    private List<VpnServer> updateServerLoad(List<VpnServer> servers) {
        if (VpnData.validServers == null || servers == null) {
            return servers;
        }

        for (VpnServer s1 : VpnData.validServers) {
            for (VpnServer s2 : servers) {
                if (s1.host.equals(s2.host)) {
                    s1.load = s2.load;
                }
            }
        }

        return servers;
    }

    /**
     * 解析ServerList
     */
    private List<VpnServer> parseServers(JSONObject result) {
        if (result == null) {
            return null;
        }

        // Picks the payload section by upper-cased country code, for example "us" reads key "US".
        // An empty country, or no section for it, falls back to "DEFAULT".
        String country = VpnUtils.getCountry(context);

        JSONObject jsonServers = result.optJSONObject(!TextUtils.isEmpty(country) ? country.toUpperCase(Locale.US) : "DEFAULT");

        if (jsonServers == null) {
            jsonServers = result.optJSONObject("DEFAULT");
        }

        // Parse errors are swallowed and turned into null, which makes getServers move to the next
        // source.
        try {
            return parseServerList(jsonServers);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    private List<VpnServer> parseServerList(JSONObject result) throws JSONException {
        if (result == null) {
            return null;
        }

        // A payload-level config replaces the stored default. Otherwise the value from an earlier
        // parse on this instance is kept, and remote "common_config.json" is fetched only if none
        // has been seen.
        if (result.has("config")) {
            configJson = result.getJSONObject("config");
        }

        if (configJson == null) {
            configJson = FirebaseConfigManager.getOnlineJson("common_config.json");
        }

        JSONArray mtuArray = result.optJSONArray("all_mtus");
        if (mtuArray != null && mtuArray.length() != 0) {
            StringBuilder mtuListBuilder = new StringBuilder();
            // The MTUs are written in reverse order with a trailing comma: [1500, 1400, 1300]
            // becomes "1300,1400,1500,".
            for (int i = mtuArray.length() - 1; i >= 0; i--) {
                int mtu = mtuArray.optInt(i);
                mtuListBuilder.append(mtu).append(",");
            }
            VpnPrefUtil.applyString(context, "all_mtus", mtuListBuilder.toString());
            // The first listed MTU becomes valid_mtu only when VpnUtils.isMtuOvertime(context, 2)
            // reports the saved one as overtime; the save time is reset along with it.
            if (VpnUtils.isMtuOvertime(context, 2)) {
                VpnPrefUtil.applyInt(context, "valid_mtu", mtuArray.optInt(0));
                VpnPrefUtil.applyLong(context, "save_valid_mtu_millis", System.currentTimeMillis());
            }
        } else {
            // -1 marks that this payload offered no MTU list.
            VpnPrefUtil.applyInt(context, "valid_mtu", -1);

        }

        // The "servers" key is required: a missing key throws JSONException, which parseServers
        // turns into null.
        List<VpnServer> list = parseServerList(result.getJSONArray("servers"), false);

        if (result.has("vip_servers")) {
            // VIP servers are appended after the common ones with isVipServer set.
            list.addAll(parseServerList(result.getJSONArray("vip_servers"), true));
        }


        // The shared tag list is emptied on each parse and refilled from the "ext" section, if
        // the payload has one.
        if (result.has("ext")) {
            // The tag list is rebuilt in step with the payload: each "ext" tag is recorded, and
            // its servers are parsed as VIP servers carrying that tag.
            VpnData.sServerTagList.clear();
            JSONArray exts = result.getJSONArray("ext");
            if (exts == null) {
                return list;
            }
            int len = exts.length();
            for (int i = 0; i < len; ++i) {
                JSONObject obj = exts.getJSONObject(i);
                String tag = obj.getString("tag");
                VpnData.sServerTagList.add(tag);
                list.addAll(parseServerList(obj.getJSONArray("servers"), true, tag));
            }
        } else {
            VpnData.sServerTagList.clear();
        }

        // Persists the tag list only after it has been rebuilt above.
        VpnUtils.saveServersTag(context);

        return list;
    }

    private ArrayList<VpnServer> parseServerList(JSONArray jsonArray, boolean isVipServer) throws JSONException {
        return parseServerList(jsonArray, isVipServer, "");
    }

    /**
     * Builds one VpnServer per entry. "country" and "host" are required and throw if absent, while
     * mtu and control-channel-mtu default to -1 and city defaults to an empty string.
     */
    private ArrayList<VpnServer> parseServerList(JSONArray jsonArray, boolean isVipServer, String tag) throws JSONException {
        ArrayList<VpnServer> serverList = new ArrayList<>();

        if (jsonArray.length() == 0) {
            return serverList;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonServer = jsonArray.getJSONObject(i);
            VpnServer server = new VpnServer(jsonServer.getString("country"));
            server.host = jsonServer.getString("host");
            // Reads "load" when present, otherwise "server_load"; {"server_load": 30} gives 30,
            // and neither key gives 0.
            server.load = jsonServer.optInt(jsonServer.has("load") ? "load" : "server_load");
            server.area = jsonServer.optString("city", "");
            server.mtu = jsonServer.optInt("mtu", -1);
            server.controlChannelMtu = jsonServer.optInt("control-channel-mtu", -1);

            server.isVipServer = isVipServer;
            server.tag = tag;

            if (jsonServer.has("is_recommend")) {
                server.isRecommend = jsonServer.getInt("is_recommend");
            }

            // This local shadows the field: a per-server config wins, otherwise the shared default
            // is used.
            JSONObject configJson = null;
            if (jsonServer.has("config")) {
                configJson = jsonServer.getJSONObject("config");
            }

            if (configJson == null) {
                configJson = this.configJson;
            }

            addServerPorts(server, configJson);
            serverList.add(server);
        }

        return serverList;
    }


    /**
     * Builds the server's PriorPort list from "prior_ports" under "openvpn", or under the config
     * itself when there is no "openvpn" key. Without "prior_ports" the server gets an empty port
     * list.
     */
    private void addServerPorts(VpnServer server, JSONObject config) {
        List<Port> ports = new ArrayList<>();

        JSONObject openvpn = config.has("openvpn") ?
                config.optJSONObject("openvpn") : config;

        if (openvpn.has("prior_ports")) {

            JSONObject priorPorts = openvpn.optJSONObject("prior_ports");
            // Common servers read obscure_dynamic and VIP servers read vip_obscure_dynamic. A
            // missing or unreadable value leaves 0.
            int obscure = 0;

            if (!server.isVipServer && priorPorts.has("obscure_dynamic")) {
                try {
                    obscure = priorPorts.getInt("obscure_dynamic");
                } catch (JSONException e) {
                    // ignore
                }
            } else if (server.isVipServer && priorPorts.has("vip_obscure_dynamic")) {
                try {
                    obscure = priorPorts.getInt("vip_obscure_dynamic");
                } catch (JSONException e) {
                    // ignore
                }
            }

            String obscureKey = priorPorts.optString("obscure-key");
            // With obscure equal to 1 the key becomes specific to the host, for example key k on
            // host h becomes k_h.
            if (obscure == 1) {
                obscureKey = obscureKey + "_" + server.host;
            }
            // optInt gives 0 when the key is absent.
            int controlChannelMtu = priorPorts.optInt("control-channel-mtu");

            JSONArray tcpPorts = priorPorts.optJSONArray("tcp");

            if (tcpPorts != null) {
                for (int i = 0; i < tcpPorts.length(); i++) {
                    int port = tcpPorts.optInt(i);
                    ports.add(new PriorPort(obscureKey, controlChannelMtu, server.host, "tcp", port));
                }
            }

            JSONArray udpPorts = priorPorts.optJSONArray("udp");

            if (udpPorts != null) {
                // UDP ports take the server's own control-channel MTU only when both its mtu and
                // controlChannelMtu are positive. TCP ports, built above, always keep the
                // prior_ports value.
                if (server.mtu > 0 && server.controlChannelMtu > 0) {
                    controlChannelMtu = server.controlChannelMtu;
                }
                for (int i = 0; i < udpPorts.length(); i++) {
                    int port = udpPorts.optInt(i);
                    ports.add(new PriorPort(obscureKey, controlChannelMtu, server.host, "udp", port));
                }
            }
        }

        server.addPorts(ports);
    }

    /**
     * Splits VIP servers from common ones and keeps at most three common servers per flag:area
     * key, in input order. Returns the list to ping and rebuilds VpnData.visibleServers.
     */
    private List<VpnServer> filterServers(List<VpnServer> serverList) {
        List<VpnServer> vipServers = new ArrayList<>();
        Map<String, List<VpnServer>> commonServers = new HashMap<>();

        List<VpnServer> sortedServers = new ArrayList<>();
        VpnData.visibleServers.clear();
        for (VpnServer server : serverList) {
            if (server.isVipServer) {
                vipServers.add(server);
            } else {
                // Servers in the same area and with the same flag share a key, so a fourth such
                // server appears neither in the ping list nor in the visible list.
                String key = server.flag + ":" + server.area;
                if (!commonServers.containsKey(key)) {
                    commonServers.put(key, new ArrayList<VpnServer>());
                }

                List<VpnServer> list = commonServers.get(key);
                if (list.size() < MAX_COUNT_PER_COUNTRY) {
                    list.add(server);
                }
            }
        }

        // VIP users get VIP servers pinged. Other users see them listed only when the helper
        // supports VIP, and those servers are never pinged.
        if (VpnData.isVipUser()) {
            sortedServers.addAll(vipServers);
        } else {
            try {
                if (HelperFactory.getAppHelper().supportVip()) {
                    VpnData.visibleServers.addAll(vipServers);
                }

            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
            }
        }

        // HashMap iteration order decides the order of the groups, not the input order.
        for (List<VpnServer> servers : commonServers.values()) {
            sortedServers.addAll(servers);
        }

        VpnData.visibleServers.addAll(sortedServers);

        return sortedServers;
    }

    /**
     * A false result means a partial run: servers already valid reuse their stored results and
     * only the others are pinged.
     */
    private boolean pingAll() {
        // 用户指定测试服务器、
        // validServers 为空或者
        // 今天还未测速时
        // 则ping全部服务器
        return pingServer
                || VpnData.validServers == null
                || VpnData.validServers.size() == 0
                || !VpnUtils.isToday(VpnSharePref.getInstance().getPingServerTime());
    }

    /**
     * Pings the filtered list in batches, merges in the servers that skipped pinging, keeps those
     * with ports as the valid list, and records the ping times only on a real success.
     */
    private void pingServers(List<VpnServer> serverList) {
        if (serverList == null || serverList.size() == 0) {
            return;
        }

        if (!VpnUtils.isNetworkConnected(context)) { // 无网络，不进行ping
            return;
        }

        // hasSpeedNode marks a partial run, so the daily ping time checked by pingAll() is not
        // updated afterwards.
        boolean pingAll = pingAll();
        List<VpnServer> backupServers = null;
        List<List<VpnServer>> pairList = null;

        boolean hasSpeedNode = false;

        // 只ping并顺便刷新有效服务器的延迟
        if (!pingAll) {
            pairList = filterPingServer(serverList, false);
            if (pairList != null) {
                serverList = pairList.get(0);
            }
            hasSpeedNode = true;
        } else {
            // pingAll时，VIP用户的普通服务器每个地区只测一个
            if (VpnData.isVipUser()) {
                // For VIP users this pings every VIP server and the first common server per
                // flag:area, and defers the rest.
                pairList = filterPingServer(serverList, true);
                if (pairList != null) {
                    serverList = pairList.get(0);
                }
            }
        }

        // If filtering left nothing to ping, no stats are sent and nothing is saved.
        if (serverList == null || serverList.size() == 0) {
            return;
        }
        sendStat("vpn_3_ping_server_list_start");

        for (int i = 0; i < serverList.size(); ) {
            int end = i + MAX_TEST_SERVER_COUNT;
            if (end > serverList.size()) {
                end = serverList.size();
            }
            final TestPing tp = new TestPing();
            // The sublists hold the same VpnServer objects as serverList, so ping results set on
            // them are read back from serverList below.
            tp.setServer(serverList.subList(i, end));
            tp.startTest();
            i = end;
        }

        // Deferred servers are appended after the pinged ones. For VIP users each takes delay and
        // ports from a pinged server in the same area whose delay is not -1, and the last such
        // match wins.
        if (pairList != null && !pairList.get(1).isEmpty()) {
            backupServers = pairList.get(1);
            if (VpnData.isVipUser()) {
                // 若用户为VIP，同地区已测服务器测速成功（ping值不为-1）时，将其延迟和端口赋给未测速的服务器
                for (VpnServer backupServer : backupServers) {
                    for (VpnServer server : serverList) {
                        if (backupServer.isSameArea(server)
                                && server.getDelay() != -1) {
                            backupServer.setDelay(server.getDelay());
                            backupServer.setPorts(server.getTotalPorts());
                        }
                    }
                }
            }
            serverList.addAll(backupServers);
        }

        List<VpnServer> validServers = new ArrayList<>();
        JSONArray arrValid = new JSONArray();
        JSONArray arrInvalid = new JSONArray();
        HashSet<String> sInvalidHostSet = new HashSet<>();
        // A server counts as valid only when its port list is non-empty. The others are reported
        // by host and kept in VpnData.sInvalidHostSet.
        for (VpnServer server : serverList) {
            if (server.getTotalPorts() == null || server.getTotalPorts().size() <= 0) {
                arrInvalid.put(server.host);
                sInvalidHostSet.add(server.host);
                continue;
            }

            validServers.add(server);
            arrValid.put(server.host);
        }
        VpnData.sInvalidHostSet = sInvalidHostSet;
        sendPingResult(arrValid, arrInvalid);

        // Runs before saving, so rescue servers are stored as the valid list when nothing passed.
        boolean isUseRescueNodes = checkAddDefaultServers(validServers);

        VpnUtils.saveValidServers(context, validServers);

        // Ping times are saved only for a real success. Rescue nodes or an empty result send step
        // 121 instead, and the next start() is then not throttled.
        if (!isUseRescueNodes && validServers.size() > 0) {
            sendStat("vpn_3_ping_server_list_succ");
            sendStep(120);

            // Only a full run updates the daily time checked by pingAll(); both kinds of run
            // update the partial time checked by start().
            if (!hasSpeedNode) {
                VpnSharePref.getInstance().setPingServerTime(System.currentTimeMillis());
            }
            VpnSharePref.getInstance().setPartPingServerTime(System.currentTimeMillis());
        } else {
            sendStep(121);
            sendStat("vpn_3_ping_server_list_fail");
        }
    }

    /**
     * When no server passed, adds random servers from VpnData.allServers with a fixed delay of 100
     * and load of 50, and returns true. Returns false when some server is already valid or there
     * is no list.
     */
    private boolean checkAddDefaultServers(List<VpnServer> validServers) {
        if (validServers.size() != 0) {
            return false;
        }

        if (VpnData.allServers == null || VpnData.allServers.size() == 0) {
            return false;
        }

        int allServerSize = VpnData.allServers.size();

        JSONObject firebaseJson = FirebaseConfigManager.getOnlineJson("app_config");
        // A missing config, or a rescue_count of zero, gives 4. The result is then capped by the
        // list size, for example 10 with 6 servers becomes 6.
        int rescueCount = firebaseJson == null ? 4 : firebaseJson.optInt("rescue_count");
        rescueCount = rescueCount == 0 ? 4 : rescueCount;

        rescueCount = Math.min(rescueCount, allServerSize);

        List<Integer> randomList = new ArrayList<>();
        Random random = new Random();
        // Indexes are drawn until rescueCount distinct ones are seen. A picked server without
        // ports is counted but not added, so fewer servers may be added and true is still
        // returned.
        while (randomList.size() < rescueCount) {
            int nextInt = random.nextInt(allServerSize);
            if (!randomList.contains(nextInt)) {
                randomList.add(nextInt);

                VpnServer server = VpnData.allServers.get(nextInt);
                if (server.getTotalPorts() == null || server.getTotalPorts().size() <= 0) {
                    continue;
                }
                server.setDelay(100);
                server.load = 50;
                validServers.add(server);
            }
        }

        return true;
    }

    /**
     * 将服务器分为需要测速的列表（第一项）和无需测速的列表（第二项）
     */
    private List<List<VpnServer>> filterPingServer(List<VpnServer> serverList, boolean isVip) {
        // Index 0 of the result is the list to ping and index 1 the servers that skip pinging.
        // With isVip true and a non-VIP user, every server is skipped from both lists.
        List<VpnServer> needTestServers = new ArrayList<>();
        List<VpnServer> needRetestServers = new ArrayList<>();
        List<VpnServer> validServers = VpnData.validServers;
        List<String> filterKeys = new ArrayList<>();
        boolean isVipUser = VpnData.isVipUser();
        for (VpnServer server : serverList) {
            boolean isValidServer = false;
            if (isVip && isVipUser) {
                if (server.isVipServer) {
                    // 若向测试Vip服务器，保证每个服务器都参与测速
                    needTestServers.add(server);
                } else {
                    String key = server.flag + ":" + server.area;
                    if (!filterKeys.contains(key)) {
                        needTestServers.add(server);
                        filterKeys.add(key);
                    } else {
                        // 不是VIP服务器，且当前地区已有服务器参与测速，则保存到重测列表
                        needRetestServers.add(server);
                    }
                }
            } else {
                if (isVip) {
                    continue;
                }

                // Only reached in a partial run, where pingAll() has already ensured
                // VpnData.validServers is non-empty.
                for (VpnServer vServer : validServers) {
                    if (server.host.equals(vServer.host)) {
                        // 当前服务器属于有效列表，直接刷新延迟时间/避免测试服务器信息后续测速不准确
                        server.setDelay(vServer.getDelay());
                        server.setPorts(vServer.getTotalPorts());
                        needRetestServers.add(server);
                        isValidServer = true;
                        break;
                    }
                }

                if (isValidServer) {
                    continue;
                }

                if (isVipUser) {
                    // 若用户为VIP，非VIP服务器每个地区只测一个，其余加入到重测列表
                    if (server.isVipServer) {
                        needTestServers.add(server);
                    } else {
                        String key = server.flag + ":" + server.area;
                        if (!filterKeys.contains(key)) {
                            needTestServers.add(server);
                            filterKeys.add(key);
                        } else {
                            // 不是VIP服务器，且当前地区已有服务器参与测速，则保存到重测列表
                            needRetestServers.add(server);
                        }
                    }
                } else {
                    // Non-VIP users in a partial run ping every server that is not already valid.
                    needTestServers.add(server);
                }
            }
        }

        List<List<VpnServer>> result = new ArrayList<>();
        result.add(needTestServers);
        result.add(needRetestServers);
        return result;
    }

    private void sendStat(String tag) {
        sendStat(tag, null, null);
    }

    private void sendStat(String tag, String key, String value) {
        // Seconds since startTime. A negative value or more than 120 logs only a timeout event
        // carrying the tag, for example 130 s logs "vpn_4_connect_fail_timeout" instead of the
        // tag's own event.
        int interval = (int) ((System.currentTimeMillis() - startTime) / 1000);
        if (interval < 0 || interval > 120) {
            Analytics.logEvent(context, "vpn_4_connect_fail_timeout", tag);
        }else {
            Map<String, String> properties = new HashMap<>();
            properties.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
            properties.put("is_wifi", VpnUtils.isWifiConnected(context) ? "yes" : "no");
            properties.put("country", VpnUtils.getCountryCode(context));
            // The extra property is added only when both key and value are given.
            if (key != null && value != null) {
                properties.put(key, value);
            }
            properties.put("seconds", String.valueOf(interval));
            Analytics.logEvent(context, tag, properties);
        }
    }

    private void sendStep(int step) {
        // Broadcasts the step code on the action from VpnHelper, so listeners can follow progress
        // such as 103 at start and 120 or 121 after pinging.
        Intent intent = new Intent(VpnHelper.getActivateStatusAction());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }

    /**
     * The JSON is built on this thread and posted from a pool task. Failures when posting are
     * ignored, so reporting never changes the ping outcome.
     */
    private void sendPingResult(final JSONArray arrViaid, final JSONArray arrInvalid) {
        final JSONObject json = new JSONObject();
        try {
            json.put("country", VpnUtils.getCountryCode(context));
            json.put("network", VpnUtils.getNetworkCode(context));
            json.put("valid", arrViaid);
            json.put("invalid", arrInvalid);
        } catch (JSONException e) {
            //ignore
        }
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpsClient httpClient = HttpsClient.getInstance();
                    String url = UrlGenerator.getUrl(UrlGenerator.Method.SERVER_PING);
                    httpClient.post(url, json);
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }
}
