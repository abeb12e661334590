/*
 * Fetches the VPN server list from the API, caches it, and scores servers by how fast and how
 * loaded they are. doGetServers writes the raw response to a local file and records the update
 * time in VpnSharePref. getScore reads that time back, so a stale list makes servers look more
 * loaded. The class also supplies endpoint paths and parses activation responses. It builds the
 * connection report JSON from the global VpnData user and judges VIP and subscription status from
 * VipInfo expiry times. Code gets the single shared instance through getInstance.
 */
package co.mellevel.lib.helper;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.stat.ProductTypeManager;
import analytics.Analytics;
import app.proxy.FileUtils;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 机器人app的具体实现
 */
public class RobotHelper implements AppHelper {

    /**
     * Two hours in milliseconds: the time over which the load correction grows from none to full.
     */
    public static final int MAX_DIFF_TIME = 120 * 60 * 1000;
    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a half-built instance.
     */
    private static volatile RobotHelper sRobotHelper = null;
    /**
     * Treated as full load. Reported loads that are negative, or at or above this value, are
     * pinned to it.
     */
    public static int MAX_LOAD = 100;
    /**
     * A corrected delay at or above this value gives the lowest score, 1.
     */
    public static final int MAX_SCORE = 3000;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static RobotHelper getInstance() {
        if (sRobotHelper == null) {
            synchronized (RobotHelper.class) {
                if (sRobotHelper == null) {
                    sRobotHelper = new RobotHelper();
                }
            }
        }

        return sRobotHelper;
    }

    /**
     * Source of the random speed jitter in serverCorrectedDelay.
     */
    private Random mRandom = new Random();

    /**
     * Only the first attempt uses the caller's url. Each retry rebuilds the SERVERS_LIST_OPT url
     * after moving to the next normal host. With getNorServerSize() of 3, at most three requests
     * are made before returning null.
     */
    @Override
    public JSONObject getServersFromApi(Context context, String url, long startTimestamp) {
        VpnSharePref share = VpnSharePref.getInstance();
        // Returns null without any network call when no account or password is stored.
        if (TextUtils.isEmpty(share.getVpnAccount()) ||
                TextUtils.isEmpty(share.getVpnPwd())) {
            return null;
        }

        int times = 0;
        JSONObject serverRoot;
        do {
            serverRoot = doGetServers(context, url, startTimestamp);

            if (serverRoot == null) {
                times++;
                // With a host list of size 0 or 1, the first failure ends the loop.
                if (times >= UrlGenerator.getNorServerSize()) {
                    return null;
                }
                UrlGenerator.moveNextServer();
                url = UrlGenerator.getUrl(UrlGenerator.Method.SERVERS_LIST_OPT);
            }
        } while (serverRoot == null);

        return serverRoot;
    }

    /**
     * Posts the user and app details with a nonce-based auth header. On a non-empty response it
     * caches the body, records version and time, and clears the API breakdown flag. It returns the
     * parsed JSON, or null on any failure.
     */
    public JSONObject doGetServers(Context context, String url, long startTime) {
        VpnSharePref share = VpnSharePref.getInstance();
        try {
            // The same nonce goes in the body and into the header token, so the two must match.
            String nonce = String.valueOf(new Random().nextInt(10000000));
            String country = VpnUtils.getCountry(context);
            // Any country value that is not exactly two characters is sent as "default".
            if (country == null || country.length() != 2) {
                country = "default";
            }
            JSONObject param = new JSONObject();
            param.put("app_type", ProductTypeManager.getAppType());
            // With no user loaded, the literal string "null" is sent as user_id.
            param.put("user_id", VpnData.user == null ? "null" : VpnData.user.mVpnId);
            param.put("user_name", share.getVpnAccount());
            param.put("user_passwd", share.getVpnPwd());
            param.put("country", country);
            param.put("app_package_name", context.getPackageName());
            param.put("app_ver_code", String.valueOf(VpnUtils.getVersionCode(context)));
            param.put("app_ver_name", VpnUtils.getVersionName(context));
            param.put("nonce", nonce);

            String token = VpnUtils.generateHeaderToken(context, nonce);
            // A token of "-" is treated as unavailable, and the request is skipped.
            if ("-".equals(token)) {
                return null;
            }

            Map<String, String> header = new HashMap<>();
            header.put("X-Auth-Token", token);
            header.put("Accept-Encoding", "gzip");
            String content = HttpsClient.getInstance().post(url, header, param);

            // An empty or whitespace-only body counts as failure, and nothing is cached.
            if (TextUtils.isEmpty(content.trim())) {
                return null;
            }

            // The body is written and the update time set before parsing. So if the JSON is
            // invalid, the cache and timestamp are still updated before the exception is caught
            // below.
            String path = VpnUtils.getLocalFilename(context, "server_list_opt.json");
            FileUtils.writeFile(path, content, "UTF-8");

            share.setCacheServerVerCode(VpnUtils.getVersionCode(context));
            share.setServerUpdateTime(System.currentTimeMillis());
            VpnAgent.getInstance().setApiBreakdown(false);
            JSONObject json = new JSONObject(content);
            return json;
        } catch (AuthException e) {
            StatUtil.sendStat(context, "vpn_2_get_server_list_error", "reason", "Auth Exception", startTime);
            VpnUtils.saveValidServers(context, new ArrayList<>());
        } catch (Throwable e) {
            String error = e.getMessage();
            // Only a message ending in "500", such as one reporting HTTP 500, marks the API as
            // broken down. Other errors are only logged.
            if (error != null && error.endsWith("500")) {
                VpnAgent.getInstance().setApiBreakdown(true);
            }

            Map<String, String> param = new HashMap<>();
            param.put("exception", error);
            param.put("country", VpnUtils.getCountryCode(context));
            param.put("url", url);
            Analytics.logEvent(context, "vpn_x_server_api_exception", param);
        }

        return null;
    }

    @Override
    public String getRequestServersMethod() {
        return "/abc/v1/servers_list/";
    }

    @Override
    public String getActivateUrl() {
        return "/abc/v1/activate/";
    }

    @Override
    public String getConnectRecordMethod() {
        return "/abc/v1/reports/conn/";
    }

    @Override
    public String getPingServerMethod() {
        return "/abc/v1/reports/ping/";
    }

    @Override
    public String getRemainUrl() {
        return "/abc/v1/user/status/";
    }

    /**
     * Same name as the local cache file that doGetServers writes.
     */
    @Override
    public String getFirebaseServerListConfigKey() {
        return "server_list_opt.json";
    }

    /**
     * user_id fills both the real and the VPN id. A missing user_id or token key throws
     * JSONException.
     */
    @Override
    public VpnUser parseActivateUser(JSONObject json) throws JSONException {
        VpnUser user = new VpnUser();
        user.mRealId = json.getInt("user_id");
        user.mVpnId = json.getInt("user_id");
        user.userToken = json.getString("token");
        return user;
    }

    @Override
    public boolean supportVip() {
        return true;
    }

    /**
     * Score is MAX_SCORE minus the corrected delay, with a floor of 1. A server with no speed has
     * a delay of at least 5000 under the default MAX_LOAD, so it scores 1.
     */
    @Override
    public int getScore(int load, int speed) {
        int correctRt = serverCorrectedDelay(load, speed);
        return correctRt < MAX_SCORE ? MAX_SCORE - correctRt : 1;
    }

    // Share of MAX_DIFF_TIME elapsed since the last server list update, capped at 1
    private float loadCorrectionFactor() {
        long lastUpdate = VpnSharePref.getInstance().getServerUpdateTime();
        long diff = System.currentTimeMillis() - lastUpdate;

        // A negative stored time is treated as fully stale.
        if (lastUpdate < 0 || diff > MAX_DIFF_TIME) {
            return 1.0f;
        }

        return diff / (float) MAX_DIFF_TIME;
    }

    // Moves the reported load towards MAX_LOAD the older the server list is
    private int loadCorrectionFactor(int load) {
        if (load < 0 || load >= MAX_LOAD) {
            return MAX_LOAD;
        }

        // Example: load 40 with the list updated 30 minutes ago gives a factor of 0.25, so 40 + 60
        // × 0.25 = 55.
        return (int) (load + (MAX_LOAD - load) * loadCorrectionFactor());
    }

    /**
     * Example: corrected load 55 and speed 300. Jitter is nextInt(30), say 10, giving 310. The
     * load factor is 1.55, and 310 × 1.55 × 1.55 ≈ 744, so the score is 2256.
     */
    private int serverCorrectedDelay(int load, int speed) {
        load = loadCorrectionFactor(load);
        if (speed <= 0) {
            return load + 5000;
        }

        // The bound is speed/10 for speeds above 200 and 20 otherwise, which keeps nextInt's bound
        // positive.
        double deviation = mRandom.nextInt(Math.max(speed / 10, 20));
        int deviatedSpeed = (int) (speed + deviation);

        // Runs from 1.0 at no load to 2.0 at MAX_LOAD. Squaring it means a fully loaded server's
        // delay counts four times.
        float loadFactor = (float) (1 + (load / (float) MAX_LOAD));
        return (int) (deviatedSpeed * loadFactor * loadFactor);
    }

    /**
     * Id and token come from the global VpnData.user, not the user argument. portIndex indexes
     * server.getTotalPorts(). Any exception is caught, so the returned JSON holds only the fields
     * put before the failure.
     */
    @Override
    public JSONObject buildSummitInfo(Context context, VpnUser user, VpnServer server, int portIndex) {
        JSONObject json = new JSONObject();
        try {
            Port serverPort = (Port) server.getTotalPorts().get(portIndex);
            json.put("app_type", VpnUtils.getMetaInt(context, "app_type"));
            json.put("user_id", VpnData.user.mVpnId);
            json.put("token", VpnData.user.userToken);
            json.put("user_country", VpnUtils.getCountryCode(context));
            json.put("host", server.host);
            json.put("port", serverPort.port);
            json.put("protocol", serverPort.proto);
            json.put("app_pkg_name", context.getPackageName());
            json.put("version", VpnUtils.getVersionName(context));
            json.put("network_type", VpnUtils.getNetWorkType(context));
            json.put("network_name", VpnUtils.getNetworkCode(context));
            json.put("sys_lang", Locale.getDefault().toString());
            json.put("is_recommend", server.isRecommend());
            json.put("is_vip", VpnData.isVipUser());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Shuffles the given list in place, seeded with the current time, and returns that same list.
     */
    @Override
    public List<VpnServer> sortServers(List<VpnServer> servers) {
        Collections.shuffle(servers, new Random(System.currentTimeMillis()));
        return servers;
    }

    /**
     * Remaining time makes the user VIP at once. Otherwise an auto-renewing plan gets a two-day
     * grace period measured on the device clock, while a non-renewing plan is compared against the
     * UTC time from VpnUtils.
     */
    @Override
    public boolean isVip(VipInfo info) {
        if (info.getRemainTime() > 0) {
            return true;
        }

        if (info.isAutoRenewing()) {
            return (info.getExpireTime() + 2 * 24 * 3600 * 1000L) > System.currentTimeMillis();
        } else {
            return info.getExpireTime() > VpnUtils.getCurrentUTCTimeMills();
        }
    }

    /**
     * Same expiry rules as isVip, but remaining time is ignored.
     */
    @Override
    public boolean isSubUser(VipInfo info) {
        if (info.isAutoRenewing()) {
            return (info.getExpireTime() + 2 * 24 * 3600 * 1000L) > System.currentTimeMillis();
        } else {
            return info.getExpireTime() > VpnUtils.getCurrentUTCTimeMills();
        }
    }

    @Override
    public boolean isMTUTest() {
        return false;
    }

    /**
     * Returns false while a server check thread is running or when credentials are missing.
     */
    public static boolean needCheckServers() {
        if (CheckServerThread.isRunning()) {
            return false;
        }

        VpnSharePref share = VpnSharePref.getInstance();
        if (TextUtils.isEmpty(share.getVpnAccount()) || TextUtils.isEmpty(share.getVpnPwd())) {
            return false;
        }

        return true;
    }
}
