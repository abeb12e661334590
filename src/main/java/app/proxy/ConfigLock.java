package app.proxy;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.mellevel.spkv.SpKV;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import co.mellevel.lib.net.ApiStatus;

/**
 * The app's persistent settings and state (one key-value store), and the lock that guards the
 * opening of the key-value stores ({@code synchronized (ConfigLock.class)}). The server list's
 * values are written by {@link Prefs} into the same store.
 */
public class ConfigLock {
    private static final String STORE_ID = "app.config";
    private static volatile SpKV store;

    static final String KEY_FREE_BANNED = "free_banned";
    static final String KEY_IAP_BANNED = "iap_banned";
    static final String KEY_VIP_BANNED = "vip_banned";
    static final String KEY_BANNED_TYPE = "banned_type";
    static final String KEY_BANNED_MESSAGE = "banned_message";
    static final String KEY_TEMPLATE_ID = "template_id";

    public static SpKV getStore(Context context) {
        if (store == null) {
            synchronized (ConfigLock.class) {
                if (store == null) {
                    try {
                        store = SpKV.open(STORE_ID);
                    } catch (IllegalStateException e) {
                        SpKV.initialize(context);
                        store = SpKV.open(STORE_ID);
                    }
                }
            }
        }
        return store;
    }

    public static String getString(Context context, String key) {
        return getStore(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        getStore(context).putString(key, value);
    }

    /**
     * A random id of this installation, made on first use.
     */
    public static synchronized String getAppUuid(Context context) {
        SpKV kv = getStore(context);
        String uuid = kv.getString("app_uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            kv.putString("app_uuid", uuid);
            kv.putLong("app_uuid_created_at", System.currentTimeMillis());
        }
        return uuid;
    }

    public static long getUuidCreateTime(Context context) {
        getAppUuid(context);
        return getStore(context).getLong("app_uuid_created_at", 0L);
    }

    /**
     * The device's Android id, or the installation id where there is none.
     */
    public static String getDeviceId(Context context) {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        return TextUtils.isEmpty(id) ? getAppUuid(context) : id;
    }

    // Ban state from the last server list.

    public static ApiStatus getFreeStatus(Context context) {
        return ApiStatus.fromValue(getStore(context).getInt(KEY_FREE_BANNED, 0));
    }

    public static ApiStatus getProStatus(Context context) {
        return ApiStatus.fromValue(getStore(context).getInt(KEY_VIP_BANNED, 0));
    }

    /**
     * Whether purchases are blocked for this user.
     */
    public static ApiStatus getBlockStatus(Context context) {
        return ApiStatus.fromValue(getStore(context).getInt(KEY_IAP_BANNED, 0));
    }

    public static int getBlockCode(Context context) {
        return getStore(context).getInt(KEY_BANNED_TYPE, 0);
    }

    public static String getBlockMessage(Context context) {
        return getStore(context).getString(KEY_BANNED_MESSAGE, "");
    }

    // VPN settings.

    /**
     * Apps that the user excluded from the VPN.
     */
    public static Set<String> getDisallowedApps(Context context) {
        return new HashSet<>(getStore(context).getStringSet("disallowed_apps", new HashSet<>()));
    }

    public static void saveDisallowedApps(Context context, Set<String> apps) {
        getStore(context).putStringSet("disallowed_apps", new HashSet<>(apps));
    }

    /**
     * Apps that always go through the VPN: no rule may exclude them.
     */
    public static Set<String> getLockedApps(Context context) {
        return new HashSet<>(getStore(context).getStringSet("locked_apps", new HashSet<>()));
    }

    public static boolean isWhiteListApplied(Context context) {
        return getStore(context).getBoolean("white_list_applied", false);
    }

    public static int getAppliedTimes(Context context) {
        return getStore(context).getInt("white_list_applied_times", 0);
    }

    /**
     * Whether traffic is blocked while the VPN is not up (kill switch).
     */
    public static boolean isBlockingEnabled(Context context) {
        return getStore(context).getBoolean("blocking_enabled", false);
    }

    public static int getRouteMode(Context context) {
        return getStore(context).getInt("route_mode", 0);
    }

    public static int getRouteFlag(Context context) {
        return getStore(context).getInt("route_flag", 0);
    }

    public static long getLastConnectTime(Context context) {
        return getStore(context).getLong("last_connect_time", 0L);
    }

    public static void setLastConnectTime(Context context, long time) {
        getStore(context).putLong("last_connect_time", time);
    }

    public static void setConnCount(Context context, int count) {
        getStore(context).putInt("conn_count", count);
    }

    public static void setDailyConnCount(Context context, int count) {
        getStore(context).putInt("daily_conn_count", count);
    }

    /**
     * The IPsec template id that the server list names for the tier.
     */
    public static String getRemoteTemplateId(Context context, boolean vip) {
        return getStore(context).getString(KEY_TEMPLATE_ID + (vip ? "_vip" : ""), "");
    }

    // WireGuard configs: one file per host, fetched at most every 30 minutes.

    public static long getLastRefreshTime(Context context, String host) {
        return getStore(context).getLong("wg_refresh_" + host, 0L);
    }

    public static void updateRefreshTime(Context context, String host) {
        getStore(context).putLong("wg_refresh_" + host, System.currentTimeMillis());
    }

    /**
     * Deletes the configs of hosts that are no longer in the list.
     */
    public static void removeConfigs(Context context, Set<String> hosts) {
        for (String host : hosts) {
            new File(context.getFilesDir(), host + ".conf").delete();
            getStore(context).remove("wg_refresh_" + host);
        }
    }

    // VIP purchase details, as the order verification stored them.

    public static String getVipCategory(Context context) {
        return getString(context, "vip_category");
    }

    public static int getRemainHours(Context context) {
        return getStore(context).getInt("remain_hours", 0);
    }

    public static String getProductCategory(Context context) {
        return getString(context, "product_category");
    }

    public static String getProductId(Context context) {
        return getString(context, "product_id");
    }

    public static int getOrderSource(Context context) {
        return getStore(context).getInt("order_source", 0);
    }

    public static String getOrderStatus(Context context) {
        return getString(context, "order_status");
    }

    public static void setVipCheckTime(Context context, long time) {
        getStore(context).putLong("vip_check_time", time);
    }

    // Rewarded VIP time: a claim is pending until the server has answered it.

    public static boolean isRewardPending(Context context) {
        return getStore(context).getBoolean("reward_pending", false);
    }

    public static void setRewardPending(Context context, boolean pending) {
        getStore(context).putBoolean("reward_pending", pending);
    }

    /**
     * Records a claim of the given minutes as pending, with the time of the request.
     */
    public static void saveRewardRequest(Context context, int minutes) {
        getStore(context).putBoolean("reward_pending", true)
                .putInt("reward_minutes", minutes)
                .putLong("reward_request_time", System.currentTimeMillis());
    }

    public static long getRewardRequestTime(Context context) {
        return getStore(context).getLong("reward_request_time", 0L);
    }

    public static int getRewardMinutes(Context context) {
        return getStore(context).getInt("reward_minutes", 0);
    }

    public static long getRewardDuration(Context context) {
        return getStore(context).getLong("reward_duration", 0L);
    }

    public static void setRewardDuration(Context context, long duration) {
        getStore(context).putLong("reward_duration", duration);
    }

    public static long getRewardStartTime(Context context) {
        return getStore(context).getLong("reward_start_time", 0L);
    }

    public static void setRewardStartTime(Context context, long time) {
        getStore(context).putLong("reward_start_time", time);
    }

    /**
     * Marks the time of the last granted reward.
     */
    public static void onRewardUpdated(Context context) {
        getStore(context).putLong("reward_updated_at", System.currentTimeMillis());
    }
}
