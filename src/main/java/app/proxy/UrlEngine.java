/*
 * Keeps a process-wide pool of API proxy nodes, fed from an encrypted built-in asset and from a
 * remote config string, and hands out one node per request path. addBackupApiServer and addProxies
 * parse entries into allProxies. processApiProxies and processProxyMap then group the nodes by api
 * key into a whole map and a best map. preparePing compares the current node list with the one
 * saved in ProxyPrefs and, when needed, runs PingProxyRunnable, whose latency-sorted winners
 * become the best list and best map. The getters walk getProxyListByPath's fallback chain and
 * rotate through its result using the shared bestIndex and bypassIndex, and most entry points
 * synchronize on the class.
 */
package app.proxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import analytics.Analytics;
import http.HttpClientFactory;
import app.network.NetworkUtils;
import app.remoteconfig.RemoteConfigManager;
import app.serverlist.ProxyProvider;
import app.util.DeviceUtils;
import app.util.Logger;
import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.model.ProxySummary;
import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.proxy.core.ProxyNode;
import co.mellevel.lib.serverguard.DnsGuardManager;
import co.mellevel.lib.stat.executor.TaskExecutor;
import services.GmsAvailability;
import proxy.summary.SummaryManager;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public abstract class UrlEngine {

    // Seeded once from the clock and shared by the shuffle in processApiProxies and by every
    // random choice of bestIndex, including the one finishPing makes through getRandom.
    private static final Random random = new Random(System.currentTimeMillis());
    // Master list of every parsed node, built-in and remote; addProxy refuses a node equal to one
    // already present, and its addresses are what preparePing compares with the saved history.
    private static final CopyOnWriteArrayList<ProxyNode> allProxies = new CopyOnWriteArrayList<>();
    // Maps an api key (an empty api becomes "common") to the nodes under it; processProxyMap only
    // ever adds to this map.
    private static final ConcurrentMap<String, List<ProxyNode>> normalProxyMap = new ConcurrentHashMap<>();
    // IPv4 strings filled by the DNS lookups after a ping round and appended to getProxyHosts'
    // output; finishPing clears it right before new lookups start.
    private static final CopyOnWriteArrayList<String> extraProxies = new CopyOnWriteArrayList<>();

    // Same shape as normalProxyMap but cleared and rebuilt from bestProxies each time, so it
    // reflects only the latest best list.
    private static final ConcurrentMap<String, List<ProxyNode>> bestProxyMap = new ConcurrentHashMap<>();
    // Fastest nodes from the last ping round, or the list restored from ProxyPrefs; when
    // non-empty, processApiProxies works on it instead of allProxies.
    private static final CopyOnWriteArrayList<ProxyNode> bestProxies = new CopyOnWriteArrayList<>();
    // Start position for the rotation in getApiProxyWithRetry and getVpnProxy; it can exceed the
    // size of the per-path list, which those loops handle by wrapping.
    private static int bestIndex = 0;
    // Start position for getBypassVpnProxy's rotation; processApiProxies resets it to zero.
    private static int bypassIndex = 0;
    // Cleared when the device country is in the remote disable list; while false, getVpnProxy and
    // getBypassVpnProxy skip their own search and processApiProxies flags no node.
    private static volatile boolean proxyAllowed = true;
    // Makes the built-in asset parse at most once per process, even though addBackupApiServer can
    // run many times.
    private static volatile boolean builtinAdded = false;
    // -1: 未知, 0: BUILTIN, 1: Firebase Cache, 2: Firebase Up to Date
    private static volatile int proxySource = -1;
    // True while a PingProxyRunnable is queued or in flight; startPing will not launch another
    // unless needRePing is set.
    private static boolean isPinging = false;
    // Goes true when a ping round finishes with results and false when the next round starts
    // sending; outside callers read it through isPingPending.
    private static boolean pingPending = false;
    // Forces startPing to launch a new round even while one is running; set by retries, list
    // changes and the interval check, and cleared as a round is launched.
    private static boolean needRePing = false;
    // Exact text of the last applied remote proxy JSON; empty means none has been applied, so
    // there are no earlier remote nodes to remove.
    private static String cachedFirebaseJson = "";

    /**
     * Firebase配置中 disable_countries 内的国家不允许使用代理
     */
    private static boolean isCountryAllowed(Context mContext) {
        // A missing "proxy_bypass_config" object, or an absent or empty "disable_countries" array,
        // leaves proxies allowed.
        JSONObject object = RemoteConfigManager.getInstance().getOnlineJson("proxy_bypass_config");
        if (object != null) {
            JSONArray array = object.optJSONArray("disable_countries");
            if (array != null && array.length() > 0) {
                String curCountry = DeviceUtils.getCountry(mContext);
                for (int i = 0; i < array.length(); i++) {
                    // The match ignores case, so "us" in the config blocks a device country of
                    // "US".
                    if (curCountry.equalsIgnoreCase(array.optString(i))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Compares two lists as sets of equal size, ignoring order; preparePing uses it to tell
    // whether the saved address list still matches the current one.
    private static boolean isSameList(List listA, List listB) {
        if (listA == null && listB == null) {
            return true;
        }
        if (listA == listB) {
            return true;
        }
        if (listA == null || listB == null) {
            return false;
        }
        if (listA.size() != listB.size()) {
            return false;
        }
        // Only membership and size are checked, so duplicates can pass: [a, a, b] and [a, b, b]
        // both have size three and contain each other, so they count as the same.
        return listA.containsAll(listB) && listB.containsAll(listA);
    }

    public static boolean isPingPending() {
        return pingPending;
    }

    // Wraps at the size of allProxies, not at the size of any per-path list; getBypassVpnProxy
    // copes with a start index past its list's end.
    public synchronized static void advanceBypassIndex() {
        if (++bypassIndex >= allProxies.size()) {
            bypassIndex = 0;
        }
    }

    public synchronized static void advanceBestIndex() {
        if (++bestIndex >= allProxies.size()) {
            bestIndex = 0;
        }
    }

    // Turns one "server" or "vip" entry into a node. An object supplies address, cert, api, ini
    // and port, while a bare string supplies only the address. Entries with an empty address are
    // dropped, and every other node goes to addProxy with ping enabled.
    private static void parseProxy(Context context, final int version, Object proxyObj, boolean isVip, int proxySource) {
        String host = "";
        String cert = "";
        String api = "";
        int ip = -1;
        String ini = "";
        if (proxyObj instanceof JSONObject) {
            JSONObject proxyJson = (JSONObject) proxyObj;
            host = proxyJson.optString("addr");
            cert = proxyJson.optString("cert");
            api = proxyJson.optString("api");
            Object iniObj = proxyJson.opt("ini");
            if (iniObj instanceof JSONArray) {
                JSONArray iniArr = (JSONArray) iniObj;
                if (iniArr.length() > 1) {
                    // When several ini values exist, one is picked at random per parse, so the
                    // same entry can yield different ini strings on different runs.
                    ini = iniArr.optString(new Random().nextInt(iniArr.length()));
                } else if (iniArr.length() > 0) {
                    ini = iniArr.optString(0);
                }
            } else {
                // A missing "ini" gives null here; any other non-string type throws
                // ClassCastException, which parseProxyJson catches, so the rest of that batch is
                // skipped.
                ini = (String) iniObj;
            }
            JSONArray portArr = proxyJson.optJSONArray("ports");
            if (portArr != null && portArr.length() > 0) {
                // One port is drawn at random from "ports"; with no array the port stays -1.
                ip = portArr.optInt(new Random().nextInt(portArr.length()));
            }

            try {
                // The api text is used as a format pattern with the argument 2, so a pattern such
                // as "v%d/user" becomes "v2/user"; if formatting throws, the error is reported and
                // api keeps its raw value.
                api = String.format(Locale.US, api, 2);
            } catch (Exception e) {
                DeviceUtils.reportException(e);
            }

            final String deSerial = proxyJson.optString("dga");
            final JSONArray deforms = proxyJson.optJSONArray("types");

            // An entry carrying both a non-empty "dga" string and a non-empty "types" array adds
            // no node.
            if (!TextUtils.isEmpty(deSerial) && deforms != null && deforms.length() > 0) {
                return;
            }
        } else if (proxyObj instanceof String) {
            host = (String) proxyObj;
            cert = "";
            api = "";
            ini = "";
            ip = -1;
        }

        // Also reached when proxyObj is neither an object nor a string, since host then stays
        // empty.
        if (TextUtils.isEmpty(host)) {
            Logger.debug("UrlEngine", "parseProxy: host empty SKIP...");
            return;
        }

        // 每个版本设定对应的默认验证方式
        if (version == 0) {
            Logger.info("UrlEngine", "parseProxy: version v0, set cert [ignore]");
            // Under version 0, the cert from the entry is replaced whatever it held.
            cert = "ignore";
        }
        Logger.info("UrlEngine", "parseProxy, version:%d >> [%s, %s]", version, host, cert);
        addProxy(host, cert, api, isVip, proxySource, ini, ip, true);
    }

    // Prepares state after the node pool changes. It picks the best list if there is one, else the
    // whole pool, rebuilds the matching map, sets each node's failed flag and resets both rotation
    // indexes.
    private static void processApiProxies() {
        ArrayList<ProxyNode> dataSource = new ArrayList<>();
        //得到所有可用的代理列表
        boolean isBest;
        if (bestProxies.isEmpty()) {
            isBest = false;
            dataSource.addAll(allProxies);
        } else {
            isBest = true;
            dataSource.addAll(bestProxies);
        }

        Logger.debug("UrlEngine", "--->processApiProxies: checking %s proxy list==>", isBest ? "best" : "whole");
        if (dataSource.isEmpty()) {
            return;
        }
        //生成map
        processProxyMap(isBest);
        // The shuffle makes the flagged nodes a fresh random pick on each run.
        Collections.shuffle(dataSource, random);
        int freeNum = 2, vipNum = 2;
        // In shuffled order, the first two VIP nodes and the first two free nodes get
        // setFailed(true) and the rest get false; e.g. five free nodes give two flagged and three
        // cleared. When proxyAllowed is false, every node is cleared.
        for (ProxyNode proxy : dataSource) {
            if (!proxyAllowed) {
                proxy.setFailed(false);
                continue;
            }
            if (proxy.isVip()) {
                if (vipNum > 0) {
                    proxy.setFailed(true);
                    vipNum--;
                } else {
                    proxy.setFailed(false);
                }
            } else {
                if (freeNum > 0) {
                    proxy.setFailed(true);
                    freeNum--;
                } else {
                    proxy.setFailed(false);
                }
            }
        }
        if (!dataSource.isEmpty()) {
            // The new start index is drawn against dataSource's size, which may differ from the
            // per-path list later used with it.
            bestIndex = random.nextInt(dataSource.size());
        }
        bypassIndex = 0;
    }

    // Groups the nodes of the best or whole list by api key into the matching map. The list
    // fetched from the map is the stored object, so appends to it show up in the map directly.
    private static void processProxyMap(boolean isBest) {
        List<ProxyNode> dataSource = isBest ? bestProxies : allProxies;
        ConcurrentMap<String, List<ProxyNode>> target = isBest ? bestProxyMap : normalProxyMap;
        if (isBest) {
            // The best map holds only the current best list.
            target.clear();
        }
        Logger.debug("UrlEngine", "--->processProxyMap:\ndeal %s proxy list\nDATA source==>%s\n%s", isBest ? "best" : "whole", dataSource, target);
        for (ProxyNode proxy : dataSource) {
            Logger.debug("UrlEngine", "--->processProxyMap: CHECK..." + proxy);
            String key = proxy.getApi();
            if (TextUtils.isEmpty(key)) {
                key = "common";
            }
            // The whole map is only appended to. The contains check keeps repeated runs from adding
            // the same node twice under a key.
            List<ProxyNode> values = target.get(key) != null ? target.get(key) : new ArrayList<>();
            if (values.contains(proxy)) {
                Logger.debug("UrlEngine", "--->processProxyMap: contained, SKIP...");
            } else {
                // 正常情况下，是不应该出现 string api，非string api 下是空api 的情况，收集特定信息，用于验证
                if (TextUtils.isEmpty(proxy.getApi()) || proxy.getApi().equals(key)) {
                    values.add(proxy);
                    Logger.debug("UrlEngine", "--->processProxyMap: add");
                } else {
                    String warning = key + "#" + proxy.getAddrWithPort() + "|" + proxy.getApi();
                    Analytics.logEvent(UserState.appContext, "illegal_proxy_map", "msg", warning);
                }
            }

            // Writing the list back registers a list newly created for this key.
            if (isBest) {
                bestProxyMap.put(key, values);
            } else {
                normalProxyMap.put(key, values);
            }
        }

        // The per-key dump walks the whole map, so it is built only when debug logging is on.
        if (Logger.isLoggable(Log.DEBUG)) {
            Map<String, List<ProxyNode>> logMap = isBest ? bestProxyMap : normalProxyMap;
            StringBuilder builder = new StringBuilder();
            for (String apiKey : logMap.keySet()) {
                builder.append("\nKEY=[ ").append(apiKey).append(" ]").append("\n\tVALUE=").append(logMap.get(apiKey));
            }
            Logger.debug("UrlEngine", "--->processProxyMap:" + (isBest ? "best Map" : "whole Map") + builder);
        }
    }

    //原子操作
    private synchronized static void removeOldFirebaseProxy() {
        StringBuilder builder = new StringBuilder();
        // Iterating a CopyOnWriteArrayList walks a snapshot, so removing inside the loop does not
        // disturb the walk.
        for (ProxyNode proxy : allProxies) {
            if (1 == proxy.getProxySource()) {
                if (allProxies.remove(proxy)) {
                    builder.append(proxy.getAddrWithPort()).append(", ");
                }
            }
        }
        if (builder.length() > 0) {
            Logger.info("UrlEngine", String.format("removeOldFirebaseProxy: 【%s】", builder));
        }
    }

    //原子操作
    private synchronized static void saveBestPingList(Context context, List bestProxies) {
        if (bestProxies == null || bestProxies.isEmpty()) return;
        Logger.trace("ping_test_log_key", "save best ping list");

        Iterator logIterator = bestProxies.iterator();
        while (logIterator.hasNext()) {
            ProxyNode logNode = (ProxyNode) logIterator.next();
            Logger.trace("ping_test_log_key", "best : " + logNode.toString());
        }

        List list = bestProxies;

        StringBuilder builder = new StringBuilder();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            ProxyNode proxyNode = (ProxyNode) iterator.next();
            if (builder.length() == 0) {
                builder.append(proxyNode.getAddrWithPort());
            } else {
                builder.append("#@#").append(proxyNode.getAddrWithPort());
            }
        }
        ProxyPrefs.saveBestProxies(context, builder.toString());
        // The parameter shares the field's name, so the field is reached through the class;
        // clearing first keeps old and new winners from mixing.
        UrlEngine.bestProxies.clear();
        UrlEngine.bestProxies.addAll(bestProxies);
        Logger.trace("TAG_PingProxy", "===>Final best ping list: " + UrlEngine.bestProxies);
        processProxyMap(true);
    }

    // Stores every current address joined by "#@#", the form loadHistoryProxyNames splits when
    // preparePing later checks for changes.
    private static void saveAllProxyList(Context context) {
        Logger.trace("ping_test_log_key", "save all list data");
        List proxies = UrlEngine.allProxies;
        StringBuilder builder = new StringBuilder();
        Iterator iterator = proxies.iterator();
        while (iterator.hasNext()) {
            ProxyNode proxy = (ProxyNode) iterator.next();
            if (builder.length() == 0) {
                builder.append(proxy.getAddrWithPort());
            } else {
                builder.append("#@#").append(proxy.getAddrWithPort());
            }
        }
        ProxyPrefs.saveAllProxies(context, builder.toString());
    }

    // Launches a ping round on TaskExecutor only when none is running or a re-ping is requested.
    // The flags are set under the class lock before the runnable is handed over, so two quick
    // calls start one round unless needRePing is set again between them.
    private synchronized static void startPing(Context context) {
        if (!isPinging || needRePing) {
            isPinging = true;
            needRePing = false;
            TaskExecutor.getInstance().execute(new PingProxyRunnable(context));
        }
    }

    // These package-level accessors give PingProxyRunnable the shared lists, random source and
    // flags; the lists returned are the live static objects.
    static CopyOnWriteArrayList getExtraProxyList() {
        return extraProxies;
    }

    static CopyOnWriteArrayList getAllProxyList() {
        return allProxies;
    }

    static Random getRandom() {
        return random;
    }

    static void setPingPending(boolean isPingPending) {
        pingPending = isPingPending;
    }

    static void setBestIndex(int index) {
        bestIndex = index;
    }

    static void setPinging(boolean isPinging) {
        UrlEngine.isPinging = isPinging;
    }

    static JSONObject getFirebaseProxyJson(Context mContext) {
        return fetchFirebaseProxyJson(mContext);
    }

    static void saveBestList(Context context, List bestProxies) {
        saveBestPingList(context, bestProxies);
    }

    // Reads "version" once, then parses each "server" entry as free and each "vip" entry as VIP,
    // all tagged with the given source.
    private static void parseProxyJson(Context context, JSONObject data, int proxySource) {
        if (data == null) {
            return;
        }
        final int version = data.optInt("version");
        try {
            JSONArray serverArray = data.optJSONArray("server");
            if (serverArray != null) {
                for (int i = 0; i < serverArray.length(); i++) {
                    Object proxyObj = serverArray.get(i);
                    parseProxy(context, version, proxyObj, false, proxySource);
                }
            }
            JSONArray vipArray = data.optJSONArray("vip");
            if (vipArray != null) {
                for (int i = 0; i < vipArray.length(); i++) {
                    Object proxyObj = vipArray.get(i);
                    parseProxy(context, version, proxyObj, true, proxySource);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Refreshes the pool. Built-in nodes are added once per process, and remote nodes whenever the
    // remote JSON text differs from the last applied one. The method then reprocesses and asks for
    // a ping only if something changed.
    public synchronized static void addBackupApiServer(Context context) {
        boolean isDataChange = false;
        try {
            //1.添加builtin代理
            if (!builtinAdded) {
                builtinAdded = true;
                // The field records the latest input kind for logging; each node keeps its own
                // source tag.
                proxySource = 0;
                JSONObject builtinData = getBuiltinProxyJson(context);
                parseProxyJson(context, builtinData, 0);
                Logger.info("UrlEngine", "--->addBackupApiServer: after add proxy from BUILTIN: " + allProxies);
                isDataChange = true;
            } else {
                Logger.info("UrlEngine", "--->addBackupApiServer: BUILTIN already added, SKIP...");
            }
            //2.添加firebase代理
            JSONObject firebaseProxyJson = fetchFirebaseProxyJson(context);
            if (firebaseProxyJson != null && firebaseProxyJson.length() > 0) {
                // The comparison covers the whole JSON text, so any change, even one outside the
                // proxy entries, counts as new data.
                if (!cachedFirebaseJson.equals(firebaseProxyJson.toString())) {
                    if (!TextUtils.isEmpty(cachedFirebaseJson)) {
                        removeOldFirebaseProxy();
                    }
                    cachedFirebaseJson = firebaseProxyJson.toString();
                    // The field becomes 2 after a successful remote fetch and 1 otherwise, while
                    // the nodes parsed on the next lines are tagged 1 in both cases.
                    proxySource = RemoteConfigManager.getInstance().isFetchSuccess() ? 2 : 1;
                    JSONObject firebaseCountryJson = selectCountryProxyJson(context, firebaseProxyJson);
                    parseProxyJson(context, firebaseCountryJson, 1);
                    // Recomputed only when the remote JSON changes, since the disable list comes
                    // from remote config.
                    proxyAllowed = isCountryAllowed(context);
                    Logger.info("UrlEngine", "--->addBackupApiServer: after add proxy from FIREBASE: " + allProxies);

                    isDataChange = true;
                } else {
                    Logger.info("UrlEngine", "--->addBackupApiServer: Firebase proxy the same, SKIP...");
                }
            } else {
                Logger.info("UrlEngine", "--->addBackupApiServer: Firebase proxy empty, SKIP...");
            }
            //3.如果更新了代理数据 ==> 开启ping 操作
            if (isDataChange) {
                String logTip = proxySource == 1 ? "Firebase Cache" : proxySource == 2 ? "Firebase Up to Date" : "BUILTIN";
                Logger.trace("UrlEngine", "--->addBackupApiServer: 【%s】proxy data modified, force process ping", logTip);
                processApiProxies();
                // Set after processApiProxies so that preparePing's re-ping path runs even when
                // the saved lists still match.
                needRePing = true;
                preparePing(context);
            } else {
                Logger.info("UrlEngine", "--->addBackupApiServer: proxy do not change");
            }
        } catch (Exception e) {
            DeviceUtils.reportException(e);
        }
    }

    // Builds a node and appends it unless allProxies already holds a node equal to it under
    // ProxyNode's own equals.
    private static void addProxy(String host, String cert, String api, boolean isVip, int proxySource, String ini, int port2, boolean pingEnable) {
        ProxyNode proxy = new ProxyNode.ProxyNodeBuilder()
                .setAddr(host)
                .setCert(cert)
                .setApi(api)
                .setVip(isVip)
                .setProxySource(proxySource)
                .setIni(ini)
                .setPort(port2)
                .setPingEnable(pingEnable)
                .build();
        if (allProxies.contains(proxy)) {
            Logger.debug("UrlEngine", "SKIP add proxy: duplicated>>[%s]", proxy.toString());
            return;
        }
        allProxies.add(proxy);
        Logger.info("UrlEngine", "add proxy: [%s]", proxy.toString());
    }

    // Merges externally supplied nodes by copying their fields through addProxy, so duplicates are
    // skipped, then reprocesses and asks for a ping. An empty list does nothing, and a null list
    // throws.
    public static void addProxies(Context context, List<ProxyNode> list) {
        if (!list.isEmpty()) {
            for (ProxyNode proxy : list) {
                addProxy(proxy.getAddrWithPort(), proxy.getCert(), proxy.getApi(), proxy.isVip(), proxy.getProxySource(),
                        proxy.getIniWithPort(), proxy.getPort2(), proxy.isPingEnable()
                );
            }
            processApiProxies();
            preparePing(context);
        }
    }

    /**
     * 读取内置代理配置，并按国家选取对应的代理
     */
    public static JSONObject getBuiltinProxyJson(Context context) {
        // The asset is decrypted with the native local key; an empty result returns null.
        String builtInProxyString = FileUtils.readEncryptedAsset(context, "proxy.builtin", NativeUtils.getLocalCipherKey(context));
        if (TextUtils.isEmpty(builtInProxyString)) {
            Logger.warn("UrlEngine", "builtInProxyString is empty!");
            return null;
        }
        Logger.trace("UrlEngine", "builtInJson: " + builtInProxyString);
        try {
            JSONObject builtInJson = new JSONObject(builtInProxyString);
            int version = builtInJson.optInt("version");
            // A version 0 file is treated as version 1, so selectCountryProxyJson picks a
            // per-country block from it.
            if (version == 0) {
                builtInJson.put("version", 1);
                Logger.debug("UrlEngine", "Check your builtin config version!!!");
            }
            Logger.debug("UrlEngine", "--->builtInJson: call getProxyJson()");
            return selectCountryProxyJson(context, builtInJson);
        } catch (JSONException e) {
            //do nothing
        }
        return null;
    }

    // Plain lookup for a path, without the retry side effect.
    public static synchronized ProxyNode getApiProxy(Context context, String path) {
        return getApiProxyWithRetry(context, path, 0);
    }

    // Picks a node for a path. With retry 1 it first asks for a re-ping, then takes
    // getProxyListByPath's result and rotates from bestIndex to the first acceptable node. A list
    // with no VIP node accepts any node; otherwise the node's VIP flag must equal the user's.
    public synchronized static ProxyNode getApiProxyWithRetry(Context context, String path, int retry) {
        if (retry == 1) {
            needRePing = true;
            Logger.trace("ping_test_log_key", "getApiProxy: is a retry HTTPs, set rePing=true");
            preparePing(context);
        }
        List proxyList = getProxyListByPath(context, path);
        if (proxyList != null && !proxyList.isEmpty()) {
            boolean isFreeUser = true;
            for (ProxyNode proxy : (List<ProxyNode>) proxyList) {
                if (proxy.isVip()) {
                    // 用户状态是 VIP
                    isFreeUser = false;
                    break;
                }
            }
            // Visits len positions starting at bestIndex and maps each back into the list; e.g.
            // len 3 and bestIndex 5 give 5 → idx2 2, 6 → 6 % 3 = 0, 7 → 7 % 3 = 1, so each element
            // is seen once.
            for (int index = bestIndex, len = proxyList.size(); index < bestIndex + len; index++) {
                ProxyNode node;
                if (index >= proxyList.size()) {
                    int idx2 = index - len;
                    if (idx2 >= proxyList.size()) {
                        node = (ProxyNode) proxyList.get(index % len);
                    } else {
                        node = (ProxyNode) proxyList.get(idx2);
                    }
                } else {
                    node = (ProxyNode) proxyList.get(index);
                }
                if (isFreeUser || node.isVip() == UserState.isVip()) {
                    // Stores the normalized position so the next call starts at the same node;
                    // advanceBestIndex moves it on.
                    bestIndex = index % len;
                    return node;
                }
            }
            // Reached only when no node passed the VIP test, so the first node is returned
            // regardless.
            return (ProxyNode) proxyList.get(0);
        }
        // When there is no list for the path, a node is built with only a fixed fallback address
        // set on the builder.
        return new ProxyNode.ProxyNodeBuilder().setAddr("https://sdk.proxyapi.example/").build();
    }

    // Turns the saved "#@#" string back into nodes by matching each name to an address in
    // allProxies. Names with no current match are dropped, so the result can be shorter than what
    // was saved; null comes back when nothing is saved.
    private static List loadBestProxyList(Context context) {
        String bestNames = ProxyPrefs.getBestProxies(context);
        if (bestNames != null && !bestNames.isEmpty()) {
            String[] proxyNames = bestNames.split("#@#");
            List proxyList = new ArrayList(Arrays.asList(proxyNames));
            List result = new ArrayList();
            Iterator nameIterator = proxyList.iterator();
            while (nameIterator.hasNext()) {
                String proxyName = (String) nameIterator.next();
                Iterator proxyIterator = allProxies.iterator();
                while (proxyIterator.hasNext()) {
                    ProxyNode proxy = (ProxyNode) proxyIterator.next();
                    if (proxyName.equals(proxy.getAddrWithPort())) {
                        result.add(proxy);
                        break;
                    }
                }

            }
            return result;
        }
        return null;
    }

    // 二级备份代理
    public static JSONArray getSecondProxies(Context context) {
        // Reads "second_proxies" from the country-selected built-in JSON, giving null when the
        // asset or that block is missing.
        JSONObject proxyJson = getBuiltinProxyJson(context);
        if (proxyJson != null) {
            return proxyJson.optJSONArray("second_proxies");
        }
        return null;
    }

    // Works like getApiProxyWithRetry but prefers nodes marked bypass, rotating from bypassIndex.
    // If proxies are disallowed or no bypass node exists, it falls back to getApiProxyWithRetry
    // with the same retry value, which with retry 1 requests a re-ping a second time.
    public synchronized static ProxyNode getBypassVpnProxy(Context context, String path, int retry) {
        if (retry == 1) {
            needRePing = true;
            Logger.trace("ping_test_log_key", "getBypassVpnProxy: is a retry HTTPs, set rePing=true");
            preparePing(context);
        }
        List proxyList = getProxyListByPath(context, path);
        if (proxyList != null && !proxyList.isEmpty()) {
            if (proxyAllowed) {
                // Same wrap-around walk as in getApiProxyWithRetry, here starting from
                // bypassIndex; e.g. len 4 and bypassIndex 2 visit 2, 3, 0, 1.
                for (int index = bypassIndex, len = proxyList.size(); index < bypassIndex + len; index++) {
                    ProxyNode node;
                    if (index >= proxyList.size()) {
                        int idx2 = index - len;
                        if (idx2 >= proxyList.size()) {
                            node = (ProxyNode) proxyList.get(index % len);
                        } else {
                            node = (ProxyNode) proxyList.get(idx2);
                        }
                    } else {
                        node = (ProxyNode) proxyList.get(index);
                    }
                    if (node.isBypass()) {
                        bypassIndex = index % len;
                        return node;
                    }
                }
            }
            return getApiProxyWithRetry(context, path, retry);
        }
        return new ProxyNode.ProxyNodeBuilder().setAddr("https://sdk.proxyapi.example/").build();
    }

    // Reads the remote "proxy_server_config" string and returns it as JSON, first as plain text,
    // then after AesDecryptor.decrypt with the native key. It returns null when the string is
    // empty, no key exists or neither form parses.
    private static JSONObject fetchFirebaseProxyJson(Context mContext) {
        Logger.info("UrlEngine", "getFirebaseProxyJson: ");
        String configString = RemoteConfigManager.getInstance().getOnlineString("proxy_server_config");
        if (TextUtils.isEmpty(configString)) {
            return null;
        }
        Logger.trace("UrlEngine", "configString: " + configString);
        JSONObject json = null;
        try {
            json = new JSONObject(configString);
        } catch (Exception ex) {
            //do nothing
        }
        // 没解密尝试正常解析，能正常解析则返回
        if (json != null) {
            Logger.trace("UrlEngine", "Firebase proxy json of v%d structure=%s", json.optInt("version"), json);
            return json;
        }
        // 解析失败，若能解密则解密后解析，解析成功则返回
        String cipherKey = NativeUtils.getLocalCipherKey(mContext);
        if (TextUtils.isEmpty(cipherKey)) {
            return null;
        }
        String decryptString = AesDecryptor.decrypt(configString, cipherKey);
        Logger.trace("UrlEngine", "decrypt configString: " + decryptString);
        try {
            json = new JSONObject(decryptString);
        } catch (Exception ex2) {
            //do nothing
        }
        if (json != null) {
            Logger.trace("UrlEngine", "Firebase proxy decrypt 2 json of v%d structure=%s", json.optInt("version"), json);
            return json;
        }
        return null;
    }

    // Splits the full address list saved by saveAllProxyList; null when nothing is saved.
    private static List loadHistoryProxyNames(Context context) {
        String lastAllProxies = ProxyPrefs.getAllProxies(context);
        if (lastAllProxies != null && !lastAllProxies.isEmpty()) {
            String[] allProxyArray = lastAllProxies.split("#@#");
            return new ArrayList(Arrays.asList(allProxyArray));
        }
        return null;
    }

    // Returns IP strings for outside use. First come dotted IPv4 addresses taken from up to two
    // ready nodes of the user's kind, then the provider IP list when IP mode is 1, then the
    // DNS-resolved extras. Only the nodes whose IP was returned remain ready afterwards.
    public synchronized static List getProxyHosts(Context mContext) {
        List vipProxies = new ArrayList();
        List freeProxies = new ArrayList();
        for (ProxyNode proxy : allProxies) {
            if (proxy.isReady()) {
                if (proxy.isVip()) {
                    vipProxies.add(proxy);
                } else {
                    freeProxies.add(proxy);
                }
            }
            // Every node is cleared whether or not it was ready, so a node that yields no IPv4
            // match ends up not ready.
            proxy.setReady(false);
        }
        List hosts = new ArrayList();
        // Finds a dotted IPv4 address anywhere in the address string; a node addressed by host
        // name yields no match and is skipped.
        Pattern p = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
        // A VIP user with no ready VIP node falls through to the free nodes.
        if (UserState.isVip() && !vipProxies.isEmpty()) {
            Iterator vipIterator = vipProxies.iterator();
            while (vipIterator.hasNext()) {
                ProxyNode proxy = (ProxyNode) vipIterator.next();
                Matcher matcher = p.matcher(proxy.getAddrWithPort());
                if (matcher.find()) {
                    hosts.add(matcher.group());
                    proxy.setReady(true);
                    // Stops after two addresses; e.g. three ready free nodes with IP addresses
                    // give two hosts, and only those two stay ready.
                    if (hosts.size() == 2) {
                        break;
                    }
                }
            }
        } else if (!freeProxies.isEmpty()) {
            Iterator freeIterator = freeProxies.iterator();
            while (freeIterator.hasNext()) {
                ProxyNode freeProxy = (ProxyNode) freeIterator.next();
                Matcher matcher = p.matcher(freeProxy.getAddrWithPort());
                if (matcher.find()) {
                    hosts.add(matcher.group());
                    freeProxy.setReady(true);
                    if (hosts.size() == 2) {
                        break;
                    }
                }
            }
        }

        if (ProxyPrefs.getProxyIpMode(mContext) == 1) {
            List<String> ipList = ProxyProvider.getInstance().getIpList();
            hosts.addAll(ipList);
        }

        hosts.addAll(extraProxies);
        return hosts;
    }

    // Decides whether a ping round is needed. It compares the saved addresses with the current
    // pool and, when they match, reuses the saved best list unless it is too short, too old or a
    // re-ping was requested.
    public static synchronized void preparePing(Context context) {
        CopyOnWriteArrayList<ProxyNode> proxies = allProxies;

        Logger.trace("ping_test_log_key", "prepare pinging, proxy count=" + proxies.size());
        List localProxyList = loadHistoryProxyNames(context);

        if (localProxyList == null) {
            Logger.trace("ping_test_log_key", "History proxy list empty, SKIP...");
            // With no history, the current list is saved first so the next call has something to
            // compare against.
            saveAllProxyList(context);
            startPing(context);
        } else {
            List proxyList = new ArrayList();
            for (ProxyNode proxy : proxies) {
                proxyList.add(proxy.getAddrWithPort());
            }

            boolean theSame = isSameList(localProxyList, proxyList);

            if (theSame) {
                Logger.trace("ping_test_log_key", "localList is alike sProxyList");

                List bestProxyList = loadBestProxyList(context);
                JSONObject json = fetchFirebaseProxyJson(context);
                // A missing or zero "proxy_ping_count" means 5; the restored best list must hold
                // at least this many current nodes to be reused.
                final int pingCount = (json == null || json.optInt("proxy_ping_count") == 0) ? 5 : json.optInt("proxy_ping_count");
                boolean hasListData = bestProxyList != null && bestProxyList.size() >= pingCount;

                if (hasListData) {
                    // A missing, zero or negative interval means 7 days. The milliseconds since
                    // the last stored ping are converted to days, so 8.5 days elapsed against 7
                    // starts a new round, and a never-set timestamp of 0 always does.
                    int duration = json == null || json.optInt("proxy_ping_interval") <= 0 ? 7 : json.optInt("proxy_ping_interval");
                    long time = System.currentTimeMillis() - ProxyPrefs.getLong(context, "proxy_ping_interval", 0L);
                    float timeInDays = (float) time / 1000 / 60 / 60 / 24;
                    if (timeInDays > duration) {
                        Logger.trace("ping_test_log_key", "reping>>over interval");
                        needRePing = true;
                        // The timestamp is stamped here before the round runs; finishPing stamps
                        // it again when the round yields results.
                        ProxyPrefs.putLong(context, "proxy_ping_interval", System.currentTimeMillis());
                        startPing(context);
                    } else if (needRePing) {
                        Logger.trace("ping_test_log_key", "reping");
                        startPing(context);
                    } else {
                        Logger.trace("ping_test_log_key", "use best list : " + bestProxyList);
                        // Reusing the saved list skips pinging; the start index is drawn again so
                        // each reuse starts at a random node of the list.
                        bestProxies.clear();
                        bestProxies.addAll(bestProxyList);
                        processProxyMap(true);
                        if (!bestProxies.isEmpty()) {
                            bestIndex = random.nextInt(bestProxies.size());
                        }
                    }
                } else {
                    Logger.trace("ping_test_log_key", "best list is empty or less than pingCount");
                    // Unlike the other branches, this one does not start a round while one is
                    // running, even if needRePing is set.
                    if (!isPinging) {
                        startPing(context);
                    }
                }
            } else {
                Logger.trace("ping_test_log_key", "Proxy list changed, set rePing=true");
                // A changed pool invalidates the saved best list, so a round is forced and the new
                // address list is saved for the next comparison.
                needRePing = true;
                saveAllProxyList(context);
                startPing(context);
            }
        }
    }

    // For version 1, returns the block keyed by the device country, or "DEFAULT" when that is
    // absent, with the version copied into it; a version 1 object with neither block gives null.
    // Any other version returns the whole object.
    private static JSONObject selectCountryProxyJson(Context mContext, JSONObject proxyData) {
        Logger.info("UrlEngine", "--->getProxyJson==>json: " + proxyData);
        if (proxyData == null) return null;
        //version: 1 按国家分配代理，其他版本为通用代理
        int version = proxyData.optInt("version");
        try {
            if (version == 1) {
                JSONObject proxyJson = null;
                String country = DeviceUtils.getCountry(mContext);
                proxyJson = proxyData.optJSONObject(country);
                if (proxyJson == null) {
                    proxyJson = proxyData.optJSONObject("DEFAULT");
                }
                if (proxyJson != null) {
                    proxyJson.put("version", version);
                }
                Logger.trace("UrlEngine", "--->getProxyJson: country=" + country + "||proxyJson=" + proxyJson);
                return proxyJson;
            } else {
                // Writing the value back turns a missing version into an explicit 0, which
                // parseProxy treats as cert "ignore".
                proxyData.put("version", version);
                return proxyData;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取指定api接口对应的代理列表
     *
     * @param context mContext
     * @param path    api 路径，默认 'common'
     * @return 可用代理列表
     */
    private static List getProxyListByPath(Context context, String path) {
        // 排列顺序是 最好列表、普通列表、共用最好列表、共用普通列表
        // 筛选顺序： 1.与用户权限不符合的排除； 2.没有ping 通的排除
        boolean isEmptyPath = TextUtils.isEmpty(path);
        // An empty path is looked up as "common" but remembered as empty, which later skips the
        // common fallback because the path already is common.
        path = isEmptyPath ? "common" : path;
        Logger.trace("UrlEngine", ".\n\n--->getProxyListByPath: PATH=【" + path + "】");
        List result = new ArrayList();
        boolean isVipUser = UserState.isVip();
        // Stage one takes the path's best nodes whose VIP flag equals the user's; ping is not
        // checked for best nodes.
        List bestList = bestProxyMap.get(path);
        boolean bestInvalid = true;
        if (bestList != null) {
            for (ProxyNode proxy : (List<ProxyNode>) bestList) {
                if (proxy.isVip() == isVipUser) {
                    result.add(proxy);
                    bestInvalid = false;
                }
            }

            if (bestInvalid) {
                Logger.trace("UrlEngine", "--->getProxyListByPath: get 【%s】 bestProxyList, but all invalid(VIP status is not matched)", path);
            } else {
                Logger.trace("UrlEngine", "--->getProxyListByPath: get 【%s】 bestProxyList=%s", path, result);
            }
        } else {
            Logger.trace("UrlEngine", "--->getProxyListByPath: bestProxyList don't contains 【%s】", path);
        }
        List pingFailedList = new ArrayList();
        boolean normalInvalid = true;
        // Stage two runs only if stage one found nothing: it takes the path's normal nodes of the
        // user's kind with a ping other than -1, and sets aside those at -1.
        if (result.isEmpty()) {
            List normalList = normalProxyMap.get(path);
            if (normalList != null) {
                for (ProxyNode proxy : (List<ProxyNode>) normalList) {
                    if (proxy.isVip() == isVipUser) {
                        //当普通列表某个代理ping != -1，才添加到结果列表里
                        if (proxy.getPing() != -1) {
                            result.add(proxy);
                            normalInvalid = false;
                        } else {
                            pingFailedList.add(proxy);
                        }
                    }
                }

                if (normalInvalid) {
                    Logger.trace("UrlEngine", "--->getProxyListByPath: get 【%s】 normalProxyList, but all invalid(VIP status is not matched / ping=-1)", path);
                } else {
                    Logger.trace("UrlEngine", "--->getProxyListByPath: get 【%s】 normalProxyList=%s", path, result);
                }
            } else {
                Logger.trace("UrlEngine", "--->getProxyListByPath: normalProxyList don't contains 【%s】", path);
            }
        }
        List commonPingFailedList = new ArrayList();
        // Stage three, for a non-empty path with nothing found yet, repeats both checks on the
        // "common" key, best first, then normal; e.g. a VIP user asking for "pay" where only free
        // nodes sit under "pay" gets the VIP nodes of the common best list, if any.
        if (!isEmptyPath && result.isEmpty()) {
            //如果指定接口对应最好列表和普通列表都为空，则取common代理列表，优先最好列表，其次普通列表
            List commonList = bestProxyMap.get("common");
            if (commonList != null) {
                for (ProxyNode proxy : (List<ProxyNode>) commonList) {
                    if (proxy.isVip() == isVipUser) {
                        result.add(proxy);
                        bestInvalid = false;
                    }
                }

                if (bestInvalid) {
                    Logger.trace("UrlEngine", "--->getProxyListByPath: get COMMON bestProxyList, but all invalid(VIP status is not matched)");
                } else {
                    Logger.trace("UrlEngine", "--->getProxyListByPath: get COMMON bestProxyList=" + result);
                }
            } else {
                Logger.trace("UrlEngine", "--->getProxyListByPath: NO COMMON bestProxyList");
            }
            if (result.isEmpty()) {
                //如果最好列表为空，则取普通列表
                List commonNormalList = normalProxyMap.get("common");
                if (commonNormalList != null) {
                    for (ProxyNode proxy : (List<ProxyNode>) commonNormalList) {
                        if (proxy.isVip() == isVipUser) {
                            //当普通列表某个代理ping != -1，才添加到结果列表里
                            if (proxy.getPing() != -1) {
                                result.add(proxy);
                                normalInvalid = false;
                            } else {
                                commonPingFailedList.add(proxy);
                            }
                        }
                    }

                    if (normalInvalid) {
                        Logger.trace("UrlEngine", "--->getProxyListByPath: get COMMON normalProxyList, but all invalid(VIP status is not matched / ping=-1)");
                    } else {
                        Logger.trace("UrlEngine", "--->getProxyListByPath: get COMMON normalProxyList=" + result);
                    }
                }
            }
        }
        // Last resort when every stage came up empty.
        if (result.isEmpty()) {
            if (bestInvalid) {
                if (normalInvalid) {
                    Logger.info("UrlEngine", "--->getProxyListByPath: pathAllInvalid & normalAllInvalid, result freeProxyList");
                    // The raw common normal list, with no VIP or ping filter; it is null when no
                    // common key exists, which callers check for.
                    result = normalProxyMap.get("common");
                } else {
                    Logger.info("UrlEngine", "--->getProxyListByPath: pathAllInvalid but has normal");
                    result = commonPingFailedList;
                }
            } else {
                Logger.info("UrlEngine", "--->getProxyListByPath: has PATH proxyList");
                result = pingFailedList;
            }
        }
        Logger.info("UrlEngine", "--->getProxyListByPath: PATH[%s], resultProxyList=%s", path, result);
        return result;
    }

    public static JSONArray getFirebaseSecondProxies(Context mContext) {
        // Same as getSecondProxies but read from the remote JSON, without country selection.
        JSONObject proxyJson = fetchFirebaseProxyJson(mContext);
        if (proxyJson != null) {
            return proxyJson.optJSONArray("second_proxies");
        }
        return null;
    }

    // Works like getApiProxyWithRetry but, while proxies are allowed, skips bypass nodes. With
    // proxies disallowed or no match, it falls back to getApiProxyWithRetry, which may return a
    // bypass node.
    public synchronized static ProxyNode getVpnProxy(Context context, String path, int retry) {
        if (retry == 1) {
            needRePing = true;
            Logger.trace("ping_test_log_key", "getVpnProxy: is a retry HTTPs, set rePing=true");
            preparePing(context);
        }
        List proxyList = getProxyListByPath(context, path);
        if (proxyList != null && !proxyList.isEmpty()) {
            if (proxyAllowed) {
                boolean isFreeUser = true;
                int index = bestIndex;
                int len = proxyList.size();
                for (ProxyNode node : (List<ProxyNode>) proxyList) {
                    if (node.isVip()) {
                        isFreeUser = false;
                        break;
                    }
                }

                // Same wrap-around walk; e.g. len 2 and bestIndex 3 visit idx2 1, then 4 % 2 = 0.
                for (; index < bestIndex + len; index++) {
                    ProxyNode node;
                    if (index >= proxyList.size()) {
                        int idx2 = index - len;
                        if (idx2 >= proxyList.size()) {
                            node = (ProxyNode) proxyList.get(index % len);
                        } else {
                            node = (ProxyNode) proxyList.get(idx2);
                        }
                    } else {
                        node = (ProxyNode) proxyList.get(index);
                    }
                    if ((isFreeUser || node.isVip() == UserState.isVip()) && !node.isBypass()) {
                        bestIndex = index % len;
                        return node;
                    }
                }
            }
            return getApiProxyWithRetry(context, path, retry);
        }
        return new ProxyNode.ProxyNodeBuilder().setAddr("https://sdk.proxyapi.example/").build();
    }

    // Orders nodes by ascending ping, so finishPing's sort puts the fastest first; a null on
    // either side compares as equal.
    public static class LatencyComparator implements Comparator<ProxyNode> {

        @Override
        public int compare(ProxyNode o1, ProxyNode o2) {
            return compareByPing(o1, o2);
        }

        public int compareByPing(ProxyNode o1, ProxyNode o2) {
            if (o1 == null || o2 == null) {
                return 0;
            }

            int result = 0;
            try {
                // Pings are compared with relational operators rather than subtracted, so a large
                // gap cannot overflow the int result.
                if (o1.getPing() > o2.getPing()) {
                    result = 1;
                } else if (o1.getPing() < o2.getPing()) {
                    result = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * 代理站点Ping 值检测
     */
    private static final class PingProxyRunnable implements Runnable {
        /**
         * Holds the nodes that answered plus those skipped under data saving; finishPing ranks
         * only these.
         */
        private final CopyOnWriteArrayList<ProxyNode> successfulProxies = new CopyOnWriteArrayList<>();
        /**
         * Request tags carry an index into this list, so it must not change once run sends
         * requests.
         */
        private final ArrayList<ProxyNode> proxiesToPing = new ArrayList<>();
        /**
         * Message 1000 ends the round and runs finishPing on the main thread. It is sent with a
         * 3000 ms delay as a timeout, and again immediately once every reply is counted.
         */
        private final Handler handler = new Handler(Looper.getMainLooper(), me -> {
            if (me.what == 1000) {
                Logger.trace("TAG_PingProxy", "\n=================TIMEOUT=================\n");
                finishPing();
            }
            return false;
        });
        private final Context appContext;
        /**
         * Each reply bumps a counter, and the reply that completes the count triggers finishPing
         * early.
         */
        private final Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failCount.getAndIncrement();
                Logger.info("TAG_PingProxy", String.format(Locale.US, "Failure count=%d>>Proxy: %s||Exception: %s", failCount.get(), call.request().url().host(), e.getMessage()));
                // The tag has the form "index#sendTime", e.g. "2#1000", giving the node's position
                // and the millis at which its request was built.
                String tag = (String) call.request().tag();
                if (tag != null) {
                    String[] tags = tag.split("#");
                    int proxyIndex = Integer.parseInt(tags[0]);
                    // A failure is recorded with response code -1.
                    recordProxySummary(Long.parseLong(tags[1]), call.request().url().toString(), proxiesToPing.get(proxyIndex), -1, e.getMessage());
                }

                // proxyCount is fixed at construction, so the round ends early only when all nodes
                // answered; if building a request throws, the count stays short and the timeout
                // ends the round.
                if (failCount.get() + successCount.get() == proxyCount) {
                    handler.sendEmptyMessage(1000);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                onPingSuccess(call, response.code());
                // Closing the body releases the connection; the response content is never read.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        };
        private final AtomicInteger failCount = new AtomicInteger(0);
        private final AtomicInteger successCount = new AtomicInteger(0);
        private final int proxyCount;
        /**
         * Set in run; finishPing logs the elapsed time from it.
         */
        private long startTime;
        private final long threadId;

        /**
         * Chooses this round's nodes from the live pool. With data saving on, nodes that have ping
         * disabled skip the network and count as successes at 10 ms. Other nodes are pinged when
         * their VIP flag equals the user's.
         */
        public PingProxyRunnable(Context context) {
            appContext = context;
            ArrayList<ProxyNode> freeProxyList = new ArrayList<>();
            for (ProxyNode proxy : (CopyOnWriteArrayList<ProxyNode>) getAllProxyList()) {
                //节省流量配置开启，并且代理地址isPingEnable值为false，则不ping，直接放到结果列表里
                if (!NetworkUtils.isDataSaving(context) || proxy.isPingEnable()) {
                    if (proxy.isVip() == UserState.isVip()) {
                        proxiesToPing.add(proxy);
                    }
                    // A VIP user also collects free nodes, which are pinged only if no VIP node is
                    // left to ping.
                    if (UserState.isVip() && !proxy.isVip()) {
                        freeProxyList.add(proxy);
                    }
                } else {
                    //直接设置结果列表里
                    proxy.setPing(10);
                    Logger.trace("TAG_PingProxy", "PingProxyRunnable: proxy.ping=false, skip ping & save to result directly");
                    this.successfulProxies.add(proxy);
                }
            }
            if (this.proxiesToPing.isEmpty() && UserState.isVip()) {
                Logger.trace("TAG_PingProxy", "PingProxyRunnable: No VIP proxy to ping...GO ping Free");
                this.proxiesToPing.addAll(freeProxyList);
            }
            this.proxyCount = this.proxiesToPing.size();
            // Records the id of the thread that built the runnable, for log lines.
            this.threadId = Thread.currentThread().getId();
        }

        /**
         * Sends one request per node to its address plus the ping path and returns without
         * waiting; replies arrive through callback.
         */
        @Override
        public void run() {
            // Blocked or empty rounds clear isPinging so later startPing calls can run again.
            if (BlockTestManager.isTypeBlocked(6)) {
                Logger.trace("TAG-BlockTestManager", "Proxy function blocked! Ping SKIP...");
                setPinging(false);
                return;
            }
            if (proxiesToPing.isEmpty()) {
                Logger.debug("TAG_PingProxy", "Orz, empty list to ping, SKIP...");
                setPinging(false);
                return;
            }
            Logger.info("TAG_PingProxy", String.format(Locale.US, "--->Ping[thread:%d] %s proxy start...", threadId, proxiesToPing.get(0).isVip() ? "VIP" : "Free"));
            Request.Builder builder = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK);
            startTime = System.currentTimeMillis();
            // Pending goes false as sending starts and true only when finishPing saves a result.
            setPingPending(false);
            // The timeout is armed before any request is sent, so a round with silent nodes still
            // ends after 3 s.
            handler.sendEmptyMessageDelayed(1000, 3000);
            builder.addHeader("User-Agent", "ver=" + DeviceUtils.getVersionName(appContext) + "#country=" + DeviceUtils.getCountry(appContext));
            for (int i = 0; i < proxiesToPing.size(); i++) {
                ProxyNode proxy = proxiesToPing.get(i);
                try {
                    //设置超时也可以用call.cancel();
                    Logger.info("TAG_PingProxy", "Ping " + proxy.getAddrWithPort());
                    // One builder is reused; each iteration replaces the URL and tag before build,
                    // which yields a separate Request, so earlier requests are unaffected.
                    builder.url(proxy.getAddrWithPort() + "mms/ping/v1/ping");
                    Request request = builder.tag(i + "#" + System.currentTimeMillis()).build();
                    // The client is chosen by the node's cert setting, so each node is checked
                    // under its own verification mode.
                    Call call = HttpClientFactory.getClient(appContext, proxy.getCert()).newCall(request);
                    call.enqueue(callback);
                } catch (Exception e) {
                    Logger.debug("TAG_PingProxy", "Ping exception:" + e.getMessage());
                }
            }
        }

        /**
         * InetAddress.getByName parses an IP literal without a lookup, but for a name it may query
         * DNS.
         */
        private boolean isIpv6Address(String ipAddress) {
            try {
                InetAddress address = InetAddress.getByName(ipAddress);
                return address instanceof Inet6Address;
            } catch (UnknownHostException e) {
                return false;
            }
        }

        /**
         * Stores one outcome with the fetch time of the node's source: the remote config fetch
         * time for tag 1 when GmsAvailability reports available, the DnsGuardManager timestamp for
         * tag 2, and 0 otherwise.
         */
        private synchronized void recordProxySummary(long mTimestamp, String mUrl, ProxyNode proxy, int resp, String msg) {
            long fetchTime;
            if (proxy.getProxySource() == 1) {
                fetchTime = GmsAvailability.isAvailable() ? RemoteConfigManager.getInstance().getFetchTimeMillis() : 0;
            } else if (proxy.getProxySource() == 2) {
                fetchTime = DnsGuardManager.getInstance().getFetchedTimestamp(appContext);
            } else {
                fetchTime = 0;
            }
            SummaryManager.getInstance(appContext).addSummary(ProxySummary.ProxyData.newInstance(mTimestamp, mUrl, proxy, fetchTime, resp, msg));
        }

        /**
         * Synchronized on the runnable together with finishPing, so a success and the finish do
         * not interleave.
         */
        private synchronized void onPingSuccess(Call call, int resp) {
            successCount.getAndIncrement();
            String tag = (String) call.request().tag();
            if (tag != null) {
                String[] requestTags = tag.split("#");
                int proxyIndex = Integer.parseInt(requestTags[0]);
                long timestamp = Long.parseLong(requestTags[1]);
                ProxyNode proxy = proxiesToPing.get(proxyIndex);
                // Latency is measured from the time in the tag, including any queueing in the
                // client; e.g. tag "2#1000" answered at 1250 gives 250 ms for node 2.
                proxy.setPing(System.currentTimeMillis() - timestamp);
                Logger.info("TAG_PingProxy", String.format(Locale.US, "Successful count=%d>>Proxy: %s || delay=%d", successCount.get(), call.request().url().host(), proxy.getPing()));

                successfulProxies.add(proxy);
                recordProxySummary(timestamp, call.request().url().toString(), proxy, resp, "null");
            }
            if (failCount.get() + successCount.get() == proxyCount) {
                handler.sendEmptyMessage(1000);
            }
        }

        /**
         * Resolves the host names of the best nodes, skipping IP addresses, and adds each IPv4
         * result to extraProxies for getProxyHosts.
         */
        private void resolveDnsForList(List proxies) {
            Pattern p = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
            for (int i = 0; i < proxies.size(); i++) {
                resolveHostDns(((ProxyNode) proxies.get(i)).getAddrWithPort(), p);
            }
            Logger.info("TAG_PingProxy", "finalResultList>>" + proxies);
        }

        private void resolveHostDns(String addr, Pattern p) {
            try {
                // A malformed URL throws and is caught below, so one bad address does not stop the
                // rest.
                String hostName = (new URL(addr)).getHost();
                if (TextUtils.isEmpty(hostName)) {
                    Logger.trace("dnsParse", "error1 " + hostName);
                    return;
                }
                if (p.matcher(hostName).find()) {
                    Logger.trace("dnsParse", "not need dnsparse " + hostName);
                    return;
                }
                Logger.trace("dnsParse", "host = " + hostName);
                // Uses the default client's resolver, so the results follow that client's DNS
                // setup.
                List<InetAddress> dnsList = HttpClientFactory.getDefaultClient().dns().lookup(hostName);
                for (int i = 0; i < dnsList.size(); i++) {
                    Logger.trace("dnsParse", "dns = " + (dnsList.get(i)).getHostAddress());
                    String ip = (dnsList.get(i)).getHostAddress();
                    if (!isIpv6Address(ip)) {
                        getExtraProxyList().add(ip);
                    }
                }
                Logger.trace("dnsParse", "finished");
            } catch (Exception e) {
                Logger.debug("dnsParse", "exception: " + e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Ranks the round's results, keeps the fastest, saves them and launches DNS resolution;
         * with no results, the saved best list stays as it was.
         */
        private synchronized void finishPing() {
            // Removing any pending timeout keeps the delayed message from running a second finish
            // after an early one.
            handler.removeMessages(1000);
            Logger.info("TAG_PingProxy", String.format(Locale.US, "--->Ping proxy finished, spent %dms", System.currentTimeMillis() - startTime));
            if (successfulProxies.isEmpty()) {
                Logger.debug("TAG_PingProxy", String.format(Locale.US, "This time[thread:%d] ping result proxy list is empty, SKIP...[keep history best proxy list]", threadId));
                setPinging(false);
                return;
            }

            List list = new ArrayList(successfulProxies);
            Collections.sort(list, new LatencyComparator());
            JSONObject json = getFirebaseProxyJson(appContext);
            // The cap follows the same "proxy_ping_count" rule preparePing uses; e.g. eight
            // successes with the default 5 keep the five lowest pings.
            final int pingCount = (json == null || json.optInt("proxy_ping_count") == 0) ? 5 : json.optInt("proxy_ping_count");
            if (pingCount < list.size()) {
                list = list.subList(0, pingCount);
            }
            Logger.debug("TAG_PingProxy", String.format(Locale.US, "This time[thread:%d] ping result proxy list is %s", threadId, list));
            if (!list.isEmpty()) {
                // The start index is drawn against the trimmed list's size.
                setBestIndex(getRandom().nextInt(list.size()));
                saveBestList(appContext, list);
            }
            //保存上次检测的时间
            ProxyPrefs.putLong(appContext, "proxy_ping_interval", System.currentTimeMillis());
            setPingPending(true);
            setPinging(false);
            // Old extras are dropped before the new lookups fill the list, so getProxyHosts called
            // in between sees none.
            getExtraProxyList().clear();
            // 最好列表获取后，获取ip 列表
            final List resultList = list;
            // DNS work runs on the executor, off the main thread where this handler runs.
            TaskExecutor.getInstance().execute(() -> resolveDnsForList(resultList));
        }
    }

}
