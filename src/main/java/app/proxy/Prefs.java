/*
 * Static getters and setters over the key-value store that ConfigLock.getStore returns, so every
 * read and write here lands in the same store that holds ConfigLock's ban keys. Keys that were
 * never written read as 0 for numbers, "" for strings, false for protocol flags and true for auto
 * priority. IPsec settings are kept twice: under a bare key for the free tier and under the same
 * key with "_vip" appended for VIP. The tier getters read the VIP copy only while UserState
 * reports VIP and that copy is non-empty. The connect priority is stored as one comma-joined
 * string and parsed back into integers on read.
 */
package app.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.mellevel.spkv.SpKV;

import org.json.JSONArray;

import java.util.Set;

/**
 * The server list's stored state: what the last list said (ban state, user group, IPsec
 * credentials, connect priority), when it was fetched and pinged, and which protocols it had.
 * Kept in the same store as {@link ConfigLock}, which reads the ban state.
 */
public class Prefs {

    /**
     * Asks ConfigLock for the store on every call; nothing is held in a field here.
     */
    private static SpKV store(Context context) {
        return ConfigLock.getStore(context);
    }

    /**
     * Maps a base key to its tier's key: tier("ike", true) gives "ike_vip" and tier("ike", false)
     * gives "ike" unchanged. The free copy therefore sits under the bare key that tierValue falls
     * back to.
     */
    private static String tier(String key, boolean vip) {
        return vip ? key + "_vip" : key;
    }

    /**
     * A missing key reads as 0, which ServerConfig.isServerListExpired treats as never fetched and
     * ProfileFetchTask.shouldRun treats as due.
     */
    public static long getLong(Context context, String key) {
        return store(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        store(context).putLong(key, value);
    }

    // When the list was fetched, checked and pinged.

    public static long getServerListUpdateTime(Context context) {
        return getLong(context, "server_list_update_time");
    }

    public static void setServerListUpdateTime(Context context, long time) {
        putLong(context, "server_list_update_time", time);
    }

    public static long getLastCheckTime(Context context) {
        return getLong(context, "server_list_check_time");
    }

    public static void setLastCheckTime(Context context, long time) {
        putLong(context, "server_list_check_time", time);
    }

    /**
     * The app version that wrote the cached list.
     */
    public static int getServerListVersionCode(Context context) {
        return store(context).getInt("server_list_version_code", 0);
    }

    public static void setServerListVersionCode(Context context, int versionCode) {
        store(context).putInt("server_list_version_code", versionCode);
    }

    /**
     * The backend's stamp of the list ("serverlist_at_ms").
     */
    public static long getServerListAt(Context context) {
        return getLong(context, "serverlist_at_ms");
    }

    public static void setServerListAt(Context context, long time) {
        putLong(context, "serverlist_at_ms", time);
    }

    /**
     * The version of the list that a ping report refers to: its backend stamp.
     */
    public static long getServerListVersion(Context context) {
        // Reads the same stored value as getServerListAt, since there is no separate key, so
        // setting the stamp also changes this version.
        return getServerListAt(context);
    }

    /**
     * Where the list came from: "api", "cache", "default" or "firebase".
     */
    public static void setServerSource(Context context, String source) {
        store(context).putString("server_source", source);
    }

    public static void setPingVersionCode(Context context, int versionCode) {
        store(context).putInt("ping_version_code", versionCode);
    }

    public static void setPingSuccessTime(Context context, long time) {
        putLong(context, "ping_success_time", time);
    }

    public static void setVipPingTime(Context context, long time) {
        putLong(context, "vip_ping_time", time);
    }

    public static void setPingNetwork(Context context, String network) {
        store(context).putString("ping_network", network);
    }

    // Protocols that the last list had.

    public static boolean hasOvServers(Context context) {
        return store(context).getBoolean("has_ov_servers", false);
    }

    public static void setHasOvServers(Context context, boolean has) {
        store(context).putBoolean("has_ov_servers", has);
    }

    public static boolean hasIpsecServers(Context context) {
        return store(context).getBoolean("has_ipsec_servers", false);
    }

    public static void setHasIpsecServers(Context context, boolean has) {
        store(context).putBoolean("has_ipsec_servers", has);
    }

    public static boolean hasSsrServers(Context context) {
        return store(context).getBoolean("has_ssr_servers", false);
    }

    public static void setHasSsrServers(Context context, boolean has) {
        store(context).putBoolean("has_ssr_servers", has);
    }

    public static boolean hasIssrServers(Context context) {
        return store(context).getBoolean("has_issr_servers", false);
    }

    public static void setHasIssrServers(Context context, boolean has) {
        store(context).putBoolean("has_issr_servers", has);
    }

    public static boolean hasWgServers(Context context) {
        return store(context).getBoolean("has_wg_servers", false);
    }

    public static void setHasWgServers(Context context, boolean has) {
        store(context).putBoolean("has_wg_servers", has);
    }

    // What the list's response said.

    public static String getUserGroup(Context context) {
        return store(context).getString("user_group", "");
    }

    public static void setUserGroup(Context context, String group) {
        store(context).putString("user_group", group);
    }

    /**
     * The user's IP as the backend saw it; also made current in UserState.
     */
    public static void setUserIp(Context context, String ip) {
        store(context).putString("user_ip", ip);
        // Also updates the in-memory copy, so readers of UserState.userIp see the new IP at once;
        // UserState.init loads the stored value only while the field is still null.
        UserState.userIp = ip;
    }

    public static void setFreeBanned(Context context, int status) {
        // Written under ConfigLock's key constants so that ConfigLock reads back these same
        // entries.
        store(context).putInt(ConfigLock.KEY_FREE_BANNED, status);
    }

    public static void setIapBanned(Context context, int status) {
        store(context).putInt(ConfigLock.KEY_IAP_BANNED, status);
    }

    public static void setVipBanned(Context context, int status) {
        store(context).putInt(ConfigLock.KEY_VIP_BANNED, status);
    }

    public static void setBannedType(Context context, int type) {
        store(context).putInt(ConfigLock.KEY_BANNED_TYPE, type);
    }

    public static void setBannedMessage(Context context, String message) {
        store(context).putString(ConfigLock.KEY_BANNED_MESSAGE, message);
    }

    /**
     * Protocol codes in the backend's order of preference.
     */
    public static void setConnectPriority(Context context, Set<String> priorities) {
        // Joined in the set's iteration order, so the stored order is only as meaningful as the
        // Set passed in. An empty set stores "", which getConnectPriority returns as an empty
        // array.
        store(context).putString("connect_priority", TextUtils.join(",", priorities));
    }

    public static JSONArray getConnectPriority(Context context) {
        JSONArray array = new JSONArray();
        String value = store(context).getString("connect_priority", "");
        if (!TextUtils.isEmpty(value)) {
            // Any code that does not parse as an int is dropped silently, including one with
            // spaces; "2,x,5" yields [2,5].
            for (String code : value.split(",")) {
                try {
                    array.put(Integer.parseInt(code));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return array;
    }

    /**
     * False once the user has picked a protocol by hand.
     */
    public static boolean isAutoPriority(Context context) {
        // Defaults to true, so automatic priority holds until something writes false.
        return store(context).getBoolean("auto_priority", true);
    }

    // IPsec settings per tier.

    public static void setEapUser(Context context, String user, boolean vip) {
        store(context).putString(tier("eap_user", vip), user);
    }

    public static void setEapPassword(Context context, String password, boolean vip) {
        store(context).putString(tier("eap_password", vip), password);
    }

    public static void setIke(Context context, String ike, boolean vip) {
        store(context).putString(tier("ike", vip), ike);
    }

    public static void setEsp(Context context, String esp, boolean vip) {
        store(context).putString(tier("esp", vip), esp);
    }

    public static void setTemplateId(Context context, String templateId, boolean vip) {
        // Uses the key name from ConfigLock.KEY_TEMPLATE_ID, with "_vip" appended for the VIP
        // copy.
        store(context).putString(tier(ConfigLock.KEY_TEMPLATE_ID, vip), templateId);
    }

    public static void setRemoteId(Context context, String templateId, boolean vip, String remoteId) {
        // The template id is part of the key, so each template keeps its own remote id per tier.
        // For example, template "t1" for VIP is stored under "remote_id_t1_vip".
        store(context).putString(tier("remote_id_" + templateId, vip), remoteId);
    }

    /**
     * The EAP user of the user's tier (VIP falls back to the free one).
     */
    public static String getEapUser(Context context) {
        return tierValue(context, "eap_user");
    }

    public static String getEapPassword(Context context) {
        return tierValue(context, "eap_password");
    }

    public static String getIke(Context context) {
        return tierValue(context, "ike");
    }

    public static String getEsp(Context context) {
        return tierValue(context, "esp");
    }

    private static String tierValue(Context context, String key) {
        // A free user never reads the VIP copy. For VIP, an empty or missing "_vip" value falls
        // back to the bare key, so a VIP user with only free credentials still gets those. The
        // result is "" when neither copy exists.
        String value = UserState.isVip() ? store(context).getString(tier(key, true), "") : "";
        return TextUtils.isEmpty(value) ? store(context).getString(key, "") : value;
    }
}
