/*
 * Singleton front end for remote configuration. It picks a provider once, when first needed,
 * starts fetches with analytics events and timing, and records whether a fetch finished and
 * whether it succeeded. Reads go online first: when neither isChinaDevice nor isSpecialRegion
 * holds, values come from the KvStore copies that providers write after a successful fetch;
 * otherwise they come from the provider directly. If the result is empty or cannot be parsed,
 * callers can fall back to a bundled JSON asset, which is cached in offlineJson by name. Most
 * methods read the context field, which only refetchConfig, setContext and updateOnlineConfig set.
 */
package app.remoteconfig;

import analytics.Analytics;

import services.GmsAvailability;
import services.HmsAvailability;

import settings.SettingsStore;

import app.util.DeviceUtils;
import util.KvStore;
import app.util.Logger;

import co.mellevel.lib.block_test.BlockTestManager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigManager {

    /**
     * Chosen lazily by getProvider and not replaced afterwards.
     */
    private RemoteConfigProvider provider;
    private Context context;
    /**
     * Cache of bundled asset contents keyed by asset name without .json. Values are strings from
     * getOfflineConfig or JSONObjects from getOfflineJson.
     */
    private JSONObject offlineJson = new JSONObject();
    /**
     * Volatile so that threads polling isFetchSuccess and isActionFinished see writes made by the
     * fetch callback; nothing in this class sets them back to false.
     */
    private volatile boolean fetchSuccess = false;
    private volatile boolean actionFinished = false;

    private static volatile RemoteConfigManager instance;

    private RemoteConfigManager() {
    }

    /**
     * Double-checked locking: the volatile field together with the second null check inside the
     * lock lets only one instance be created.
     */
    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            synchronized (RemoteConfigManager.class) {// 同步锁
                if (instance == null) {
                    instance = new RemoteConfigManager();
                }
            }
        }

        return instance;
    }

    /**
     * Returns true only on the first call for this preference file, and only when the package has
     * not been updated since install. The flag is written before the install check, so later calls
     * return false even if that check threw.
     */
    private boolean isNewInstall(Context context) {
        try {
            if (PrefsHelper.getInstance(context).getBoolean("has_fetch_remote_config", false)) {
                return false;
            } else {
                PrefsHelper.getInstance(context).putBoolean("has_fetch_remote_config", true);
            }
            PackageInfo pckManager = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Equal times mean the app was installed and has not been updated since.
            return pckManager.lastUpdateTime == pckManager.firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads the whole stream as UTF-8 in 8 KB chunks and closes the reader whether or not reading
     * fails.
     */
    private String readStream(InputStream inputStream) throws IOException {
        InputStreamReader inputReader = new InputStreamReader(inputStream, "UTF-8");
        StringBuilder result = new StringBuilder();
        try {
            char[] buffer = new char[8 * 1024];
            int readCount;
            while ((readCount = inputReader.read(buffer, 0, buffer.length)) > 0) {
                result.append(buffer, 0, readCount);
            }
        } catch (EOFException e) {
            e.printStackTrace();
        } finally {
            inputReader.close();
        }

        return result.toString();
    }

    /**
     * Appends .json unless the name already contains it anywhere, so "billing" becomes
     * "billing.json".
     */
    private String addJsonSuffix(String assetName) {
        return assetName.contains(".json") ? assetName : assetName + ".json";
    }

    /**
     * Cuts at the first ".json": "a.json" and "a.json.bak" both become "a", and names without it
     * come back unchanged.
     */
    private String stripJsonSuffix(String assetName) {
        int pos = assetName.indexOf(".json");
        if (pos != -1) {
            return assetName.substring(0, pos);
        } else {
            return assetName;
        }
    }

    /**
     * Whole seconds since startTime, truncated, with anything above 30 reported as "-1": a start
     * 12,500 ms ago gives "12", and one 31,000 ms ago gives "-1".
     */
    private String formatCostTime(long startTime) {
        long secTime = (System.currentTimeMillis() - startTime) / 1000;
        return secTime <= 30 ? String.valueOf(secTime) : "-1";
    }

    //本地默认文件String
    private String readAssetFile(Context context, String fileName) {
        try {
            return readStream(context.getAssets().open(addJsonSuffix(fileName)));
        } catch (Throwable ignored) {
            Logger.error("RemoteConfigManager", "get Assets file '%s' error", fileName);
        }
        return null;
    }

    private JSONObject getCachedJson(String name) {
        // Returns null when the cached entry is a string rather than a JSONObject, because
        // optJSONObject does not convert strings.
        if (offlineJson.has(name)) {
            return offlineJson.optJSONObject(name);
        }
        return null;
    }

    private String getCachedString(String name) {
        if (offlineJson.has(name)) {
            // A JSONObject cached by getOfflineJson comes back here as its JSON text.
            return offlineJson.optString(name);
        }
        return null;
    }

    private String readDefaultAsset(String name) {
        return readAssetFile(context, name);
    }

    /**
     * Decided once, in this order: the block check, then isChinaDevice together with HMS
     * availability, then GMS availability, otherwise the no-op provider. It reads the context
     * field, so a context must already be set.
     */
    private RemoteConfigProvider getProvider() {
        if (provider == null) {
            if (BlockTestManager.isTypeBlocked(2)) {
                provider = new NoneRemoteConfigProvider();
            } else if (DeviceUtils.isChinaDevice(context) && HmsAvailability.isAvailable()) {
                provider = new HmsRemoteConfigProvider();
            } else {
                if (GmsAvailability.isAvailable()) {
                    provider = new GmsRemoteConfigProvider();
                } else {
                    provider = new NoneRemoteConfigProvider();
                }
            }
        }
        return provider;
    }

    /**
     * Passes interval 0 rather than a negative value, so the providers use 0 as the minimum
     * interval instead of their default.
     */
    public void refetchConfig(Context context) {
        if (BlockTestManager.isTypeBlocked(2)) {
            Logger.error("TAG-BlockTestManager", "Firebase config function blocked! SKIP...");
            return;
        }

        Logger.debug("RemoteConfigManager", "reFetchConfig: ");

        if (context == null) {
            Logger.error("RemoteConfigManager", "reFetchConfig: context is null");
            return;
        }

        this.context = context.getApplicationContext();

        fetchOnlineConfig(false, 0);
    }

    public void setContext(Context context) {
        Logger.debug("RemoteConfigManager", "setContext: ");

        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    /**
     * Initializes the provider, applies the XML defaults from resId, then fetches with the
     * provider's default interval. context must not be null, because getApplicationContext is
     * called on it directly.
     */
    public void updateOnlineConfig(Context context, int resId, boolean isFirstTime) {
        if (BlockTestManager.isTypeBlocked(2)) {
            Logger.error("TAG-BlockTestManager", "Firebase config function blocked! SKIP...");
            return;
        }

        Logger.debug("RemoteConfigManager", "updateOnlineConfig xml , isFirstTime : " + isFirstTime);

        this.context = context.getApplicationContext();

        getProvider().init(this.context);
        getProvider().applyDefaultConfig(resId);

        fetchOnlineConfig(isFirstTime, getProvider().getIntervalInSeconds());
    }

    /**
     * Saves the channel, the country codes and the version code to SettingsStore, logs the start
     * events, then starts the fetch. The params map is shared with both callbacks, which add
     * cost_time measured from just before the fetch call.
     */
    private void fetchOnlineConfig(final boolean isFirstTime, long intervalInSeconds) {
        SettingsStore.setString(context, "channel", DeviceUtils.getChannel(context));
        SettingsStore.setString(context, "sim_country_code", DeviceUtils.getSimCountryCode(context));
        SettingsStore.setString(context, "device_country_code", DeviceUtils.getDeviceCountryCode(context));
        // 当前版本号
        SettingsStore.setString(context, "version_code", String.valueOf(DeviceUtils.getVersionCode(context)));

        // isNewInstall sets its stored flag, so only the first fetch ever can be tagged new_first.
        boolean newUser = isNewInstall(context);
        final Map<String, String> params = new HashMap<>(4);
        if (newUser) {
            params.put("source", "new_first"); // 新安装用户
        }
        params.put("fist_time", String.valueOf(isFirstTime));
        if (isFirstTime) {
            Analytics.logEvent(context, "conf_first_remoteconfig_start");
            Logger.debug("RemoteConfigManager", "first firebase load begin");
        }
        Analytics.logEvent(context, "conf_remoteconfig_start", params);
        final long timeCost = System.currentTimeMillis();
        getProvider().fetchRemoteConfig(context, intervalInSeconds, new FetchCallback() {
            @Override
            public void onSuccess() {

                // cost_time is added after the start event was logged, so only the success and
                // failure events carry it.
                params.put("cost_time", formatCostTime(timeCost));
                Analytics.logEvent(context, "conf_remoteconfig_success", params);
                actionFinished = true;
                fetchSuccess = true;
                if (isFirstTime) {
                    Analytics.logEvent(context, "conf_first_remoteconfig_succ", params);
                    Logger.debug("RemoteConfigManager", "first firebase load success");
                } else {
                    Logger.debug("RemoteConfigManager", "firebase activate success");
                }
                // Copies the provider's exp_name value into SettingsStore after each successful
                // fetch.
                String expName = getProvider().getString("exp_name");
                SettingsStore.setString(context, "exp_name", expName);
            }

            @Override
            public void onFailure() {
                // Only actionFinished is set on failure, so fetchSuccess keeps a true value from
                // any earlier success.
                actionFinished = true;
                params.put("cost_time", formatCostTime(timeCost));
                Analytics.logEvent(context, "conf_remoteconfig_fail", params);
                if (isFirstTime) {
                    Analytics.logEvent(context, "conf_first_remoteconfig_fail", params);
                    Logger.debug("RemoteConfigManager", "first firebase load fail");
                } else {
                    Logger.debug("RemoteConfigManager", "firebase load fail");
                }
            }
        });
    }

    /**
     * android_common_billing_config.json -> android_common_billing_config
     */
    public String getStoredValue(Context context, String name) {
        // With the debug config on, the prefix is added once: "x.json" becomes "debug_x.json", stored under
        // "debug_x".
        if (Logger.useDebugConfig && !name.startsWith("debug_")) {
            name = "debug_" + name;
        }
        // Reads the copy that a provider cached in KvStore after its last successful fetch, under
        // the name without .json.
        return KvStore.getInstance(context).getString(stripJsonSuffix(name));
    }

    public boolean getBoolean(String name) {
        // Uses the same debug_ prefix rule as getStoredValue, but here the key keeps any .json
        // suffix because nothing strips it.
        if (Logger.useDebugConfig && !name.startsWith("debug_")) {
            name = "debug_" + name;
        }
        return getProvider().getBoolean(name);
    }

    public long getFetchTimeMillis() {
        return getProvider().getFetchTimeMillis();
    }

    public String getOnlineString(String name) {
        try {
            // In this case the value comes from the KvStore cache rather than the provider. Any
            // exception yields null.
            if (!DeviceUtils.isChinaDevice(context) && !DeviceUtils.isSpecialRegion(context)) {
                return getStoredValue(context, name);
            }

            if (Logger.useDebugConfig && !name.startsWith("debug_")) {
                name = "debug_" + name;
            }
            String key = stripJsonSuffix(name);

            return getProvider().getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Online only: returns null instead of falling back to the bundled asset.
     */
    public JSONObject getOnlineJson(String name) {
        return getOnlineJsonOptional(name, false);
    }

    /**
     * android_common_billing_config.json -> android_common_billing_config
     */
    public String getOfflineConfig(String name) {
        Logger.debug("RemoteConfigManager", "getOfflineConfig: " + name);

        String content = null;

        try {
            content = getCachedString(stripJsonSuffix(name));

            if (!TextUtils.isEmpty(content)) {
                return content;
            }

            content = readDefaultAsset(name);

            if (!TextUtils.isEmpty(content)) {
                try {
                    // Arrays and objects are parsed and re-serialized before caching. Malformed
                    // JSON is reported and not cached, but the raw content is still returned;
                    // other text is cached verbatim.
                    if (content.startsWith("[") && content.endsWith("]")) {
                        JSONArray array = new JSONArray(content);
                        offlineJson.put(stripJsonSuffix(name), array.toString());
                    } else if (content.startsWith("{") && content.endsWith("}")) {
                        JSONObject object = new JSONObject(content);
                        offlineJson.put(stripJsonSuffix(name), object.toString());
                    } else {
                        offlineJson.put(stripJsonSuffix(name), content);
                    }
                } catch (JSONException e) {
                    DeviceUtils.reportException(e);
                }
            }
        } catch (Exception e) {
            DeviceUtils.reportException(e);
        }

        return content;
    }

    public JSONObject getOfflineJson(String name) {
        Logger.debug("RemoteConfigManager", "getOfflineJson: " + name);

        JSONObject json = null;

        try {
            // A string cached by getOfflineConfig does not count as a hit; the asset is then read
            // again and the entry is replaced by a JSONObject.
            json = getCachedJson(stripJsonSuffix(name));
            if (json != null) {
                return json;
            }

            String jsonStr = readDefaultAsset(name);

            if (TextUtils.isEmpty(jsonStr)) {
                return null;
            }
            // A parse failure is reported and leaves json null, so nothing is cached.
            json = new JSONObject(jsonStr);
            offlineJson.put(stripJsonSuffix(name), json);
        } catch (Exception e) {
            DeviceUtils.reportException(e);
        }

        return json;
    }

    /**
     * Tries getOnlineString first; only an empty or null result leads to the asset, and only when
     * includeOfflineJson is true.
     */
    public String getOnlineConfig(Context context, String name, boolean includeOfflineJson) {
        Logger.debug("RemoteConfigManager", "getOnlineConfig , name : %s, includeOfflineJson : " + includeOfflineJson, name);

        String result = getOnlineString(name);

        if (!TextUtils.isEmpty(result)) {
            return result;
        } else {
            return includeOfflineJson ? getOfflineConfig(name) : null;
        }
    }

    public String getOnlineConfigOptional(String name, boolean includeOfflineJson) {
        return getOnlineConfig(context, name, includeOfflineJson);
    }

    public JSONObject getOnlineJsonWithOffline(String name) {
        return getOnlineJsonOptional(name, true);
    }

    /**
     * An empty name yields null. An online value that is not a JSON object, such as an array,
     * fails to parse and is treated like a missing one.
     */
    public JSONObject getOnlineJsonOptional(String name, boolean includeOfflineJson) {
        Logger.debug("RemoteConfigManager", "getOnlineJson: " + name);

        if (TextUtils.isEmpty(name)) {
            return null;
        }

        JSONObject result = null, configResult;

        String configResultString = getOnlineString(name);
        if (!TextUtils.isEmpty(configResultString)) {
            try {
                configResult = new JSONObject(configResultString);
                result = configResult;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result != null ? result : includeOfflineJson ? getOfflineJson(name) : null;
    }

    /**
     * True once any fetch callback has run, whatever its outcome.
     */
    public boolean isActionFinished() {
        Logger.debug("RemoteConfigManager", "isActionFinished: " + actionFinished);
        return actionFinished;
    }

    public boolean isFetchSuccess() {
        Logger.debug("RemoteConfigManager", "isFetchSuccess: " + fetchSuccess);
        return fetchSuccess;
    }
}
