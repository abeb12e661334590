/*
 * Implements the provider contract on AGConnect remote config and uses the library's shared
 * instance for defaults, reads and fetches. Fetch results go to HmsFetchSuccessListener and
 * HmsFetchFailureListener. The time of the last successful fetch comes from KvStore, under the key
 * that the success listener writes.
 */
package app.remoteconfig;

import util.KvStore;

import app.util.Logger;

import android.content.Context;
import android.text.TextUtils;

import com.mellevel.spkv.SpKV;
import com.huawei.agconnect.remoteconfig.AGConnectConfig;

public class HmsRemoteConfigProvider implements RemoteConfigProvider {

    @Override
    public void init(final Context context) {
        // Delegates to RemoteConfigHelper.initProvider, whose body is empty.
        RemoteConfigHelper.initProvider(this, context);
    }

    @Override
    public long getFetchTimeMillis() {
        SpKV mmkv = KvStore.getInstance(null);
        // Returns 0 when the store instance is unavailable.
        return mmkv != null ? mmkv.getLong("hms_last_fetch_timestamp") : 0L;
    }

    @Override
    public void applyDefaultConfig(int xmlRes) {
        // Zero or negative resource ids are logged and skipped.
        if (xmlRes <= 0) {
            Logger.warn("HmsRemoteConfig", "applyDefaultConfig: resourceId unavailable");
            return;
        }

        AGConnectConfig config = AGConnectConfig.getInstance();
        config.applyDefault(xmlRes);
    }

    @Override
    public boolean getBoolean(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }

        AGConnectConfig config = AGConnectConfig.getInstance();
        boolean val = config.getValueAsBoolean(key);
        Logger.debug("HmsRemoteConfig", "getBoolean %s : " + val, key);
        return val;
    }

    @Override
    public long getIntervalInSeconds() {
        return RemoteConfigHelper.getDefaultFetchInterval(this);
    }

    @Override
    public void fetchRemoteConfig(final Context context,
                                  long intervalInSeconds,
                                  final FetchCallback callback) {
        Logger.debug("HmsRemoteConfig", "fetchRemoteConfig intervalSeconds: " + intervalInSeconds);

        // A negative interval falls back to the default: 3 seconds with debug logging, otherwise
        // 7200 seconds.
        if (intervalInSeconds < 0) {
            intervalInSeconds = getIntervalInSeconds();
        }

        final AGConnectConfig config = AGConnectConfig.getInstance();
        // The outcome arrives later through the two listeners, and the callback is invoked by
        // whichever of them runs.
        config.fetch(intervalInSeconds)
                .addOnSuccessListener(new HmsFetchSuccessListener(config, context, callback))
                .addOnFailureListener(new HmsFetchFailureListener(callback));
    }

    @Override
    public String getString(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        AGConnectConfig config = AGConnectConfig.getInstance();
        String value = config.getValueAsString(key);
        Logger.info("HmsRemoteConfig", "getString: " + key + " = " + value);
        return value;
    }
}
