package app.proxy;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import analytics.Analytics;
import app.api.ServerListApi;
import app.remoteconfig.RemoteConfigManager;
import app.serverlist.ProfileFetchTask;
import app.util.DeviceUtils;
import app.util.JsonUtil;
import app.util.Logger;
import co.mellevel.lib.model.VpnServer;
import vip.AuthInfo;

/**
 * The app's helpers around the server list and the backend: the loaded list and its area keys,
 * the protocols and plugins this build can use, the request headers, and activating the user.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";
    /**
     * The product code sent to the backend ("app_type"); AccountStore reads 100..199 as Android.
     */
    private static final int APP_TYPE = 150;

    /**
     * The full list of the last load, all protocols and tiers.
     */
    private static volatile List<VpnServer> serverList = new ArrayList<>();
    private static volatile String requestNonce;

    public static String getFilePath(Context context, String name) {
        return new File(context.getFilesDir(), name).getPath();
    }

    public static int getAppType(Context context) {
        return APP_TYPE;
    }

    // The server list.

    /**
     * Keeps the loaded list and records which protocols it has.
     */
    public static void setServerList(Context context, List<VpnServer> servers) {
        serverList = new ArrayList<>(servers);
        boolean ov = false, ipsec = false, ssr = false, issr = false, wg = false;
        for (VpnServer server : servers) {
            ov |= "ov".equals(server.protocol);
            ipsec |= "ipsec".equals(server.protocol);
            ssr |= "ssr".equals(server.protocol);
            issr |= "issr".equals(server.protocol);
            wg |= "wg".equals(server.protocol);
        }
        Prefs.setHasOvServers(context, ov);
        Prefs.setHasIpsecServers(context, ipsec);
        Prefs.setHasSsrServers(context, ssr);
        Prefs.setHasIssrServers(context, issr);
        Prefs.setHasWgServers(context, wg);
    }

    /**
     * Brings the per-protocol lists of the current mode in line with the loaded list before it is
     * pinged: servers that are still listed keep their last ping, new ones are added unpinged, and
     * servers no longer listed are dropped. Iterating the list can throw
     * ConcurrentModificationException while another thread changes it.
     */
    public static void refreshServerCache(Context context) {
        boolean vip = UserState.hasVipRecord(context);
        List<VpnServer> all = serverList;
        if (vip) {
            UserState.vipOvServers = merge(UserState.vipOvServers, all, "ov");
            UserState.vipIpsecServers = merge(UserState.vipIpsecServers, all, "ipsec");
            UserState.vipSsrServers = merge(UserState.vipSsrServers, all, "ssr");
            UserState.vipIssrServers = merge(UserState.vipIssrServers, all, "issr");
            UserState.vipWgServers = merge(UserState.vipWgServers, all, "wg");
        } else {
            UserState.ovServers = merge(UserState.ovServers, all, "ov");
            UserState.ipsecServers = merge(UserState.ipsecServers, all, "ipsec");
            UserState.ssrServers = merge(UserState.ssrServers, all, "ssr");
            UserState.issrServers = merge(UserState.issrServers, all, "issr");
            UserState.wgServers = merge(UserState.wgServers, all, "wg");
        }
    }

    private static List<VpnServer> merge(List<VpnServer> cached, List<VpnServer> all, String protocol) {
        Map<String, VpnServer> old = new HashMap<>();
        for (VpnServer server : cached) {
            old.put(server.host + "/" + server.serverType, server);
        }
        List<VpnServer> result = new ArrayList<>();
        for (VpnServer server : all) {
            if (!protocol.equals(server.protocol)) {
                continue;
            }
            VpnServer pinged = old.get(server.host + "/" + server.serverType);
            result.add(pinged != null ? pinged : server);
        }
        Collections.sort(result);
        return result;
    }

    /**
     * The area keys of the loaded list, in list order: "CC" or "CC:area", with ":vip" added for VIP
     * servers.
     */
    public static List<String> getCountryCodes(Context context) {
        Set<String> keys = new LinkedHashSet<>();
        for (VpnServer server : serverList) {
            keys.add(getAreaKey(server));
        }
        return new ArrayList<>(keys);
    }

    public static String getAreaKey(VpnServer server) {
        StringBuilder key = new StringBuilder(server.flag == null ? "" : server.flag.toUpperCase(Locale.US));
        if (!TextUtils.isEmpty(server.area)) {
            key.append(':').append(server.area);
        }
        if (server.isVipServer) {
            key.append(":vip");
        }
        return key.toString();
    }

    /**
     * The English name of a two-letter country code; the code itself when the name is unknown.
     */
    public static String getCountryName(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        String name = new Locale("", code.toUpperCase(Locale.US)).getDisplayCountry(Locale.ENGLISH);
        return TextUtils.isEmpty(name) ? code : name;
    }

    /**
     * A server of a special group ("ext"): its area is "city@#tag".
     */
    public static boolean isOptimizedServer(VpnServer server) {
        return server != null && server.area != null && server.area.contains("@#");
    }

    /**
     * Servers already tried in this list's lifetime sort after the others.
     */
    public static boolean isLowPriority(VpnServer server) {
        return server != null && UserState.usedServers.contains(server.host);
    }

    // What this build can use, with remote switches ("app_switch").

    private static boolean isEnabled(String name, boolean defaultValue) {
        JSONObject json = RemoteConfigManager.getInstance().getOnlineJson("app_switch");
        return json == null ? defaultValue : json.optBoolean(name, defaultValue);
    }

    public static boolean isOpenVpnEnabled(Context context) {
        return isEnabled("openvpn", true);
    }

    public static boolean isIpsecEnabled(Context context) {
        return isEnabled("ipsec", true);
    }

    public static boolean isSsrEnabled(Context context) {
        return isEnabled("ssr", true);
    }

    public static boolean isWireGuardEnabled(Context context) {
        return isEnabled("wireguard", true);
    }

    public static boolean isSimpleObfsEnabled(Context context) {
        return isEnabled("simple_obfs", false);
    }

    public static boolean isVestEnabled(Context context) {
        return isEnabled("vest", false);
    }

    public static boolean isXrayEnabled(Context context) {
        return isEnabled("xray", false);
    }

    public static boolean isAnalyticsEnabled(Context context) {
        return isEnabled("analytics", true);
    }

    /**
     * Whether ads are matched by the connected server's host rather than its country flag.
     */
    public static boolean shouldUseHost() {
        return isEnabled("ad_use_server_host", false);
    }

    /**
     * Plugin option prefixes and the plugin each stands for: "prefix=plugin;prefix2=plugin2".
     */
    public static String getPluginPrefixes(Context context) {
        JSONObject json = RemoteConfigManager.getInstance().getOnlineJson("app_switch");
        return json == null ? "" : json.optString("plugin_prefixes", "");
    }

    /**
     * Service types of the server list: 3 OpenVPN, 4 IPsec, 16 SSR, 512 iSSR, 128 WireGuard.
     */
    public static boolean isProtocolSupported(Context context, int serviceType) {
        switch (serviceType) {
            case 3:
                return isOpenVpnEnabled(context);
            case 4:
                return isIpsecEnabled(context);
            case 16:
            case 512:
                return isSsrEnabled(context);
            case 128:
                return isWireGuardEnabled(context);
            default:
                return false;
        }
    }

    /**
     * A connection that has run for a minute, with the bytes received so far.
     */
    public static void reportLongConnect(Context context, long bytesIn) {
        if (isAnalyticsEnabled(context)) {
            Analytics.logEvent(context, "long_connect", "bytes_in", String.valueOf(bytesIn));
        }
    }

    // Request headers.

    /**
     * The nonce of the next request; a random one is used when none is set.
     */
    public static void setRequestNonce(Context context, String nonce) {
        requestNonce = nonce;
    }

    public static Map<String, String> buildHeaders(Context context, String nonce) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-App-Package", context.getPackageName());
        headers.put("X-App-Version", String.valueOf(DeviceUtils.getVersionCode(context)));
        headers.put("X-App-Channel", DeviceUtils.getChannel(context));
        headers.put("X-App-Type", String.valueOf(APP_TYPE));
        headers.put("X-Device-Id", ConfigLock.getAppUuid(context));
        headers.put("X-Device-Country", DeviceUtils.getCountry(context));
        headers.put("X-Request-Nonce", nonce);
        return headers;
    }

    public static Map<String, String> getCommonHeaders(Context context) {
        String nonce = requestNonce;
        requestNonce = null;
        if (TextUtils.isEmpty(nonce)) {
            nonce = String.valueOf(new Random().nextInt(10000000));
        }
        return buildHeaders(context, nonce);
    }

    public static Map<String, String> getHeadersWithToken(Context context, String token) {
        Map<String, String> headers = getCommonHeaders(context);
        headers.put("X-Auth-Token", token);
        return headers;
    }

    // The user.

    /**
     * Registers this device with the backend (or, for a known user, renews it) and returns the
     * user; null when the backend cannot be reached or answers nothing usable.
     */
    public static AuthInfo activate(Context context) throws Exception {
        JSONObject body = new JSONObject();
        body.put("device_id", ConfigLock.getAppUuid(context));
        body.put("country", DeviceUtils.getCountry(context));
        body.put("channel", DeviceUtils.getChannel(context));
        body.put("version_code", DeviceUtils.getVersionCode(context));
        body.put("os_lang", Locale.getDefault().toString());
        AuthInfo user = UserState.currentUser;
        if (user != null && user.userId > 0) {
            body.put("user_id", user.userId);
            body.put("token", user.token);
        }
        String response = ServerListApi.activate(context, body.toString());
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        AuthInfo result = JsonUtil.fromJson(response, AuthInfo.class);
        if (result == null || result.userId <= 0) {
            Logger.warn(TAG, "activation answered no user");
            return null;
        }
        Prefs.putLong(context, "user_refresh_time", System.currentTimeMillis());
        return result;
    }

    /**
     * After activation, the profile is fetched at once for a user who is signed in to an account.
     */
    public static boolean shouldFetchProfile(Context context) {
        return UserState.isLoggedIn();
    }

    /**
     * The user is renewed once a day.
     */
    public static boolean shouldRefreshUser(Context context) {
        long last = Prefs.getLong(context, "user_refresh_time");
        long now = System.currentTimeMillis();
        return last > now || now - last > 24 * 60 * 60 * 1000L;
    }

    public static void refreshUser(Context context) {
        new ProfileFetchTask(context, UserState.currentUser).run();
        Prefs.putLong(context, "user_refresh_time", System.currentTimeMillis());
    }

    /**
     * The backend refused the user (HTTP 461): the user is dropped, so that the next load
     * activates again and fetches a fresh list.
     */
    public static void onAuthorizeFailed(Context context) {
        Logger.warn(TAG, "authorize failed, user dropped");
        UserState.saveUser(context, null, false);
        Prefs.setServerListUpdateTime(context, 0L);
    }
}
