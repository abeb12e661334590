/*
 * Persists the signed-in third-party account, the bound-device list, the OAuth token, the bind
 * limit and the last verify-code time in a SpKV store, and rebuilds them for callers. getInstance
 * must run first, because it opens the static prefs store that every other method reads and
 * writes. saveAccount writes a set of account keys and clear removes them. getAccountInfo treats a
 * missing or empty platform_uid as signed out, and SessionManager relies on that to stop its
 * session polling. Device data arrives as raw JSON through saveDevices and is parsed and sorted
 * only on each getDevices call.
 */
package app.account;

import app.util.Logger;

import app.proxy.ConfigLock;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.account.oauth.core.Device;

import com.mellevel.spkv.SpKV;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStore {
    private static AccountStore instance;
    private static SpKV prefs;

    public static int bindCountCache;
    public static int typeCache;
    public static int maxBindCountCache = 1;

    public static String deviceCache = "";
    public static String socialUidCache = "";
    public static String uidCache = "";
    public static String tokenCache = "";

    public static List devicesCache;


    /**
     * Creates the singleton and opens the store in two separate double-checked steps; context is
     * used only if SpKV has not been initialized yet.
     */
    public static AccountStore getInstance(Context context) {
        if (instance == null) {
            synchronized (AccountStore.class) {
                if (instance == null) instance = new AccountStore();
            }
        }

        if (prefs == null) {
            // Locks on ConfigLock, the same lock AppPrefStore uses when opening its store, so only
            // one thread at a time runs SpKV initialization.
            synchronized (ConfigLock.class) {
                if (prefs == null) {
                    try {
                        prefs = SpKV.open("com.inconnecting.oauth");
                    } catch (IllegalStateException e) {
                        // open throws IllegalStateException when SpKV is not yet initialized, so
                        // the store is initialized with this context and opened again.
                        SpKV.initialize(context);
                        prefs = SpKV.open("com.inconnecting.oauth");
                    }
                }
            }
        }

        return instance;
    }

    private AccountStore() {

    }

    /**
     * Removes only the account keys written by saveAccount; devices, oauth_token, max_bind_count
     * and the verify-code time survive, and getAccountInfo returns null afterwards.
     */
    public void clear() {
        prefs.edit().remove("current_bind_count")
                .remove("uid")
                .remove("platform_type")
                .remove("social_uid")
                .remove("task_id")
                .remove("platform_uid")
                .apply();
    }

    /**
     * Returns an empty list when nothing is saved; a malformed string is logged and yields the
     * devices parsed before the failure, unsorted.
     */
    public List getDevices() {
        final List<Device> devices = new ArrayList<>(8);
        String json = prefs.getString("devices", "");
        if (!"".equals(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    final Device device = new Device();
                    device.appType = item.optInt("app_type");
                    device.userId = item.optInt("user_id");
                    if (item.has("is_root")) {
                        // String.valueOf lets a JSON boolean true, a number 1 or the strings true
                        // and 1 all mark a root device.
                        final String rootDevice = String.valueOf(item.get("is_root"));
                        if ("true".equals(rootDevice) || "1".equals(rootDevice)) {
                            device.isRootDevice = true;
                        }
                    } else {
                        device.isRootDevice = false;
                    }
                    device.deviceName = item.optString("device_name");
                    String deviceModel = item.optString("device_model");
                    // Without a stored model, the name is derived from app_type ranges; for
                    // example 150 gives Android, 250 gives Chrome and 700 gives Unknown.
                    if (TextUtils.isEmpty(deviceModel)) {
                        int appType = item.optInt("app_type");
                        if (appType < 10) {
                            deviceModel = "iOS";
                        } else if (appType < 100) {
                            deviceModel = "Mac";
                        } else if (appType < 200) {
                            deviceModel = "Android";
                        } else if (appType < 400) {
                            deviceModel = "Chrome";
                        } else if (appType < 500) {
                            deviceModel = "Windows";
                        } else if (appType < 600) {
                            deviceModel = "Web";
                        } else {
                            deviceModel = "Unknown";
                        }
                    }
                    device.deviceModel = deviceModel;
                    devices.add(device);
                }

                // root device 始终排在最前面，其余按 userId 降序
                Collections.sort(devices, (o1, o2) -> {
                    boolean r1 = o1.isRootDevice;
                    boolean r2 = o2.isRootDevice;
                    if (r1 || r2) {
                        return r1 ? -1 : 1;
                    } else {
                        // For two non-root devices with userId 5 and 9, this returns 9 minus 5, a
                        // positive value, so 9 sorts first.
                        return o2.userId - o1.userId;
                    }
                });

            } catch (JSONException e) {
                Logger.error("api-oauth", "json exception");
            }
        }
        return devices;
    }

    public int getMaxBindCount() {
        return prefs.getInt("max_bind_count", 1);
    }

    public String getOauthToken() {
        return prefs.getString("oauth_token", "");
    }

    public String getSocialUid() {
        return prefs.getString("social_uid", "");
    }

    public ThirdAccount getAccountInfo() {
        // An empty or missing platform_uid means no linked account, and callers treat null as
        // signed out.
        if ("".equals(prefs.getString("platform_uid", ""))) return null;

        ThirdAccount account = new ThirdAccount();
        account.setBoundCount(prefs.getInt("current_bind_count", 0));
        account.setSocialUid(prefs.getString("uid", ""));
        // A missing platform_type reads as 4.
        account.setType(prefs.getInt("platform_type", 4));
        account.setSocialUid(prefs.getString("social_uid", ""));
        account.setTaskId(prefs.getString("task_id", ""));
        account.setAccount(prefs.getString("platform_uid", ""));
        return account;
    }

    public long getVerifyCodeTime() {
        return prefs.readLong("send_verify_code_time");
    }

    public void markVerifyCodeSent() {
        prefs.setLong("send_verify_code_time", System.currentTimeMillis());
    }

    public void saveAccount(ThirdAccount account) {
        prefs.edit()
                .putInt("current_bind_count", account.getBoundCount())
                .putString("uid", account.getSocialUid())
                .putInt("platform_type", account.getType())
                .putString("social_uid", account.getSocialUid())
                .putString("task_id", account.getTaskId())
                .putString("platform_uid", account.getAccount())
                .apply();
    }

    public void saveDevices(String devicesJson) {
        prefs.edit().putString("devices", devicesJson).apply();
    }

    public void setMaxBindCount(int count) {
        prefs.edit().putInt("max_bind_count", count).apply();
    }

    public void setOauthToken(String token) {
        prefs.edit().putString("oauth_token", token).apply();
    }
}
