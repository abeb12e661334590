/*
 * Builds and posts a connection log record after a VPN connection attempt. Callers fill a Builder
 * with a timestamp, server, port, session id and counters; build() derives the elapsed
 * milliseconds and a protocol label, or returns null when the inputs are unusable. run() first
 * saves changed connection counters through ConfigLock, then submit() assembles a JSON object from
 * the user, server, port, device, cached advertising IDs and VIP order data and posts it with
 * ApiPoster. Analytics events mark the start of the post and a response that parses as JSON.
 */
package app.serverlist;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import analytics.Analytics;
import app.api.ApiPoster;
import vip.AuthInfo;
import template.TemplateUtils;
import app.proxy.AppUtils;
import app.proxy.ConfigLock;
import app.proxy.Prefs;
import app.proxy.ServerConfig;
import app.proxy.UrlEngine;
import app.proxy.UserState;
import settings.SettingsStore;
import app.util.DeviceUtils;
import app.util.Logger;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * submit connection log format
 * <p>
 * user_id: 用户 ID
 * token: 用户 token
 * host: 服务器 hostname
 * city: 服务器位置名
 * svr_rec: 后端推荐的服务器分类
 * svr_load: 服务器负载，数字
 * svr_ping: 连接前，手机 ping 的结果
 * network_type: 手机使用的网络类型
 * protocol: 使用的协议
 * port: 使用的端口
 * version_name: client 版本名
 * version_code：client 版本号（数字）
 * channel_name: client 渠道包名
 * system_language: 手机系统使用的语言，格式为 "zh_CN" 或 "zh_HK" 或 "en"：
 * conn_time: 连接所用的毫秒数
 * is_vip：是否为VIP用户
 */
public class ConnectionLogTask implements Runnable, PriorityTask {
    /**
     * Counters of the previously run task, shared by every instance, so run() writes a counter to
     * ConfigLock only when it differs from the last value seen; both start at 0, so a first count
     * of 0 is never written.
     */
    private static int lastConnCount = 0;
    private static int lastDailyConnCount = 0;
    private final Context context;
    /**
     * Elapsed milliseconds as derived in Builder.build(); sent as conn_time.
     */
    private final long connTime;
    private final VpnServer server;
    private final String protocol;
    private final Port port;
    /**
     * Copied from the port at construction so formatPlugin gets the raw plugin string together
     * with its name.
     */
    private final String plugin;
    private final String pluginName;
    /**
     * Connection session id, sent as conn_sid only when non-empty.
     */
    private final String sid;
    /**
     * Lifetime and daily connection counters; values of 0 or less are left out of the log, and a
     * changed value is saved in run().
     */
    private final int connCount;
    private final int dailyConnCount;


    /**
     * Private, so instances come only from Builder.build(), which returns null before reaching
     * here when server or port is missing; port.plugin is read below, so a null port would throw
     * here.
     */
    private ConnectionLogTask(Context context, long connTime, VpnServer server, String protocol, Port port, int connCount, int dailyConnCount, String sid) {
        // Keeps the application context so a queued task does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.connTime = connTime;
        this.server = server;
        this.protocol = protocol;
        this.port = port;
        this.connCount = connCount;
        this.dailyConnCount = dailyConnCount;
        this.plugin = port.plugin;
        this.pluginName = port.pluginName;
        this.sid = sid;
    }

    /**
     * Adds order and subscription fields from ConfigLock for VIP users only; non-VIP users get no
     * extra keys. A JSONException stops the additions partway and leaves the keys already put in
     * place.
     */
    private void addVipFields(JSONObject object) {
        if (!UserState.isVip()) {
            Logger.warn("api-conn-log", "user is not VIP, skip...");
            return;
        }

        try {
            object.put("vip_category", ConfigLock.getVipCategory(context));
            object.put("remain_hours", ConfigLock.getRemainHours(context));
            object.put("product_category", ConfigLock.getProductCategory(context));
            object.put("product_id", ConfigLock.getProductId(context));
            int orderSource = ConfigLock.getOrderSource(context);
            // An order source of 0 is sent as an empty string rather than the number 0.
            if (orderSource == 0) {
                object.put("order_source", "");
            } else {
                object.put("order_source", orderSource);
            }
            object.put("order_status", ConfigLock.getOrderStatus(context));
            Logger.debug("api-conn-log", ">>submit connection log: " + object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the payload for submit(), or null when server or port is missing or any step throws;
     * submit() treats null as nothing to send.
     */
    private JSONObject buildLogObject(AuthInfo authInfo) {
        // Reports which one is missing, checking server first, through an event name such as
        // conn_log_port_null, but only when reporting is enabled.
        if (server == null || port == null) {
            if (ServerConfig.isReportEnabled(context)) {
                Analytics.logEvent(context, "conn_log_" + (server == null ? "server" : "port") + "_null");
            }
            return null;
        }

        // The Play services advertising ID is cached in ConfigLock; it is fetched only when the
        // cache is empty and stored only when the fetch gives a non-empty value, so a failed
        // lookup is tried again on the next log.
        String playId = ConfigLock.getString(context, "play_service_id_no_hex");
        if (TextUtils.isEmpty(playId)) {
            try {
                // getAdvertisingIdInfo blocks and is not allowed on the main thread; any failure
                // is swallowed and play_service_id is then left out.
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                playId = advertisingIdInfo.getId();
                if (!TextUtils.isEmpty(playId)) {
                    ConfigLock.putString(context, "play_service_id_no_hex", playId);
                }
            } catch (Exception ignored) {
            }
        }

        // Same cache-then-fetch pattern for the HMS advertising identifier, sent as device_oa_id
        // when found.
        String oaId = ConfigLock.getString(context, "oa_id_no_hex");
        if (TextUtils.isEmpty(oaId)) {
            try {
                com.huawei.hms.ads.identifier.AdvertisingIdClient.Info advertisingIdInfo = com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);
                oaId = advertisingIdInfo.getId();
                if (!TextUtils.isEmpty(oaId)) {
                    ConfigLock.putString(context, "oa_id_no_hex", oaId);
                }
            } catch (Exception ignored) {
            }
        }

        JSONObject object;
        // Any Throwable while building, such as a null authInfo when no user is signed in or a
        // null recommendType, discards the whole object, so no partial log is sent.
        try {
            object = new JSONObject();
            object.put("token", authInfo.token);
            object.put("user_id", authInfo.userId);
            object.put("is_vip", authInfo.isVip());
            object.put("user_country", DeviceUtils.getCountry(context));
            if (!TextUtils.isEmpty(UserState.userIp)) {
                object.put("user_ip", UserState.userIp);
            }
            object.put("host", server.host);
            object.put("city", server.area);
            object.put("svr_rec", server.recommendType.name());
            object.put("svr_load", server.load);
            object.put("svr_ping", port.delay);
            // Template ids are added only for the IKEv2 label, which build() assigns to servers
            // whose protocol is ipsec.
            if ("IKEv2".equals(protocol)) {
                object.put("template_id_remote", ConfigLock.getRemoteTemplateId(context, authInfo.isVip()));
                object.put("template_id_used", TemplateUtils.getUsedTemplateId(context));
            }

            object.put("protocol", protocol);
            object.put("port", port.port);
            object.put("network_type", DeviceUtils.getNetworkType(context));
            object.put("version_name", DeviceUtils.getVersionName(context));
            object.put("version_code", DeviceUtils.getVersionCode(context));
            object.put("channel_name", DeviceUtils.getChannel(context));
            // Locale.toString() gives forms such as zh_CN or en, matching the system_language
            // format described above.
            object.put("system_language", Locale.getDefault().toString());
            object.put("conn_time", connTime);
            object.put("app_type", AppUtils.getAppType(context));
            object.put("serverlist_at_ms", Prefs.getServerListAt(context));
            // Plugin fields appear only when the port carries a non-empty plugin string.
            if (!TextUtils.isEmpty(plugin)) {
                object.put("plugin_started", VpnAgent.pluginStarted);
                object.put("plugin", formatPlugin(pluginName, plugin));
            }
            if (!TextUtils.isEmpty(playId)) {
                object.put("play_service_id", playId);
            }
            if (!TextUtils.isEmpty(oaId)) {
                object.put("device_oa_id", oaId);
            }
            if (connCount > 0) {
                object.put("conn_count", connCount);
            }
            if (dailyConnCount > 0) {
                object.put("daily_conn_count", dailyConnCount);
            }
            // Also stores the installer name as a side effect; see getInstallerName.
            object.put("installer", getInstallerName());
            String user_group_a = Prefs.getUserGroup(context);
            if (!TextUtils.isEmpty(user_group_a)) {
                object.put("user_group", user_group_a);
            }

            if (!TextUtils.isEmpty(sid)) {
                object.put("conn_sid", sid);
            }

            String block_test_group = BlockTestManager.getTestName();
            if (!TextUtils.isEmpty(block_test_group)) {
                object.put("block_test_group", block_test_group);
            }

            // Records whether the server was picked automatically or by the user, as reported by
            // VpnAgent.
            object.put("select_source", VpnAgent.getInstance(context).isAutoSelect() ? "auto" : "manual");

            // VIP fields go last; addVipFields catches its own JSONException, so a failure there
            // keeps the core fields intact.
            addVipFields(object);
        } catch (Throwable ignored) {
            object = null;
        }
        return object;
    }

    /**
     * For xray, shortens the config to tag:port, where tag comes from the first array element (or
     * "empty" when it has none) and port is the raw text between the first colon and the next
     * comma after the first "port" substring; e.g. [{"tag":"proxy","port":443,"x":1}] gives
     * proxy:443. Other plugin names return the string unchanged, and a parse failure returns the
     * text "null".
     */
    public static String formatPlugin(String pluginName, String plugin) {
        if ("xray".equals(pluginName)) {
            try {
                StringBuilder builder = new StringBuilder();
                JSONArray array = new JSONArray(plugin);
                if (array.length() > 0) {
                    // If the first element is not an object, optJSONObject yields null and the
                    // resulting exception makes the method return "null".
                    JSONObject object = array.optJSONObject(0);
                    String tag = object.optString("tag", "empty");
                    builder.append(tag);
                }

                builder.append(":");
                int portIndex = plugin.indexOf("port");
                if (portIndex > -1) {
                    int begin = plugin.indexOf(":", portIndex);
                    int end = plugin.indexOf(",", portIndex);
                    // When either delimiter is missing only the tag and colon remain, e.g. proxy:.
                    if (begin > -1 && end > -1) {
                        builder.append(plugin.substring(begin + 1, end));
                    }
                }

                return builder.toString();
            } catch (Exception e) {
                return "null";
            }
        } else {
            return plugin;
        }
    }

    /**
     * Returns Base64 without line breaks of installer#packageName, using "unknown" when the
     * installer is empty, e.g. the bytes of unknown#<package>. As a side effect it stores the
     * installer name cut to 72 characters in SettingsStore; the encoded value uses the uncut name.
     */
    private String getInstallerName() {
        PackageManager pm = context.getPackageManager();
        String installerName = pm.getInstallerPackageName(context.getPackageName());
        if (TextUtils.isEmpty(installerName)) {
            installerName = "unknown";
        }

        String name = installerName;
        if (name.length() > 72) {
            name = name.substring(0, 72);
        }

        SettingsStore.setString(context, "installer", name);

        StringBuilder builder = new StringBuilder();
        builder.append(installerName).append("#");
        builder.append(context.getPackageName());
        String encoded = Base64.encodeToString(builder.toString().getBytes(), Base64.NO_WRAP);
        return encoded;
    }

    /**
     * True when the text parses as either a JSON object or a JSON array; null or empty is false.
     * The parsed values are discarded, as only parseability matters.
     */
    private boolean isValidJson(String response) {
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
        } catch (JSONException ex) {
            try {
                JSONArray jsonArray = new JSONArray(response);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Posts synchronously on the calling thread; every Throwable is swallowed so a failed post
     * never escapes run(). The success event depends only on the response parsing as JSON, not on
     * its content.
     */
    private void submit() {

        // Refreshes the API proxies before posting, as the server list does before fetching.
        UrlEngine.addBackupApiServer(context);

        try {
            JSONObject logObj = buildLogObject(UserState.currentUser);
            if (logObj != null) {
                Analytics.logEvent(context, "report_connection_log_start");
                Logger.debug("api-conn-log", "submit conn log" + logObj);
                String response = ApiPoster.postConnectionLog(context, logObj.toString());
                Logger.debug("api-conn-log", "submit conn log resp %s", response);
                if (isValidJson(response)) {
                    Analytics.logEvent(context, "report_connection_log_success");
                }
            }
        } catch (Throwable e) {
        }

    }

    @Override
    public int getPriority() {
        // The ordinal of NORMAL serves as the priority value for the executor.
        return Priority.NORMAL.ordinal();
    }

    @Override
    public void run() {
        // Counters are saved before submit(), so they are kept even when building or posting the
        // log fails.
        if (connCount != lastConnCount) {
            ConfigLock.setConnCount(context, connCount);
        }
        if (dailyConnCount != lastDailyConnCount) {
            ConfigLock.setDailyConnCount(context, dailyConnCount);
        }

        // Updated unconditionally so the next task compares against this task's values.
        lastConnCount = connCount;
        lastDailyConnCount = dailyConnCount;
        submit();
    }

    /**
     * Collects inputs for one log; build() can return null, so callers must check the result
     * before running it.
     */
    public static class Builder {
        private final Context context;
        /**
         * A start timestamp when countUp is true, otherwise a later timestamp to subtract now
         * from, in epoch milliseconds; 0 means unset.
         */
        private long time;
        private Port port;
        private VpnServer server;
        private boolean countUp;
        private int connCount;
        private int dailyConnCount;
        private String sid;

        public Builder(Context context) {
            this.context = context;
        }

        public ConnectionLogTask build() {
            // No log without a set time and a signed-in user with a non-zero id.
            if (time == 0 || UserState.currentUser == null || UserState.currentUser.userId == 0) {
                return null;
            }
            long value;
            // Count-up mode measures now minus start; results outside 0 to 60000 ms reject the
            // log, e.g. a start 75 s ago gives 75000 and build() returns null.
            if (countUp) {
                value = System.currentTimeMillis() - time;
                if (value < 0 || value > 60 * 1000) {
                    return null;
                }
            } else {
                // Here the value is time minus now, with no range check, so it can be negative.
                value = time - System.currentTimeMillis();
            }

            // When reporting is enabled, a missing server and a missing port are each reported as
            // an exception before the build is abandoned below.
            if (ServerConfig.isReportEnabled(context)) {
                if (server == null) {
                    DeviceUtils.reportException(new IllegalArgumentException("conn_log_server_null"));
                }
                if (port == null) {
                    DeviceUtils.reportException(new IllegalArgumentException("conn_log_port_null"));
                }
            }


            if (server == null || port == null) {
                return null;
            }

            // Maps server protocols ipsec, ssr, issr and wg to the labels IKEv2, ssr, issr and WG;
            // any other value falls back to the port's own proto.
            String protocol;
            if (TextUtils.equals(server.protocol, "ipsec")) {
                protocol = "IKEv2";
            } else if (TextUtils.equals(server.protocol, "ssr")) {
                protocol = "ssr";
            } else if (TextUtils.equals(server.protocol, "issr")) {
                protocol = "issr";
            } else if (TextUtils.equals(server.protocol, "wg")) {
                protocol = "WG";
            } else {
                protocol = port.proto;
            }

            return new ConnectionLogTask(context, value, server, protocol, port, connCount, dailyConnCount, sid);
        }

        public Builder setSid(String sid) {
            this.sid = sid;
            return this;
        }

        public Builder setDailyConnCount(int dailyConnCount) {
            this.dailyConnCount = dailyConnCount;
            return this;
        }

        public Builder setTime(long time) {
            this.time = time;
            return this;
        }


        public Builder setCountUp(boolean countUp) {
            this.countUp = countUp;
            return this;
        }

        public Builder setConnCount(int connCount) {
            this.connCount = connCount;
            return this;
        }


        public Builder setPort(Port port) {
            this.port = port;
            return this;
        }

        public Builder setServer(VpnServer server) {
            this.server = server;
            return this;
        }
    }

}
