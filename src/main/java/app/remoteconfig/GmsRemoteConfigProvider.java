/*
 * Implements the provider contract on Firebase Remote Config and keeps no fields of its own; each
 * method calls the library directly. Reads first check for an empty key and otherwise ask the
 * library's shared instance. A fetch sets the requested minimum interval, runs fetch-and-activate,
 * and on success copies every non-empty value as a string into KvStore under its own key before
 * telling the callback. RemoteConfigManager.getStoredValue later reads those copies.
 */
package app.remoteconfig;

import util.KvStore;

import app.util.Logger;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.Map;
import java.util.Set;

public class GmsRemoteConfigProvider implements RemoteConfigProvider {

    @Override
    public void init(final Context context) {
        // A null context is only logged, and no initialization is attempted.
        if (context == null) {
            Logger.warn("GmsRemoteConfig", "init: context is null");
            return;
        }

        com.google.firebase.FirebaseApp.initializeApp(context);
    }

    @Override
    public long getFetchTimeMillis() {
        return FirebaseRemoteConfig.getInstance().getInfo().getFetchTimeMillis();
    }

    @Override
    public void applyDefaultConfig(int xmlRes) {
        // Resource ids of zero or below are rejected before they reach the library; the defaults
        // are applied asynchronously and nothing waits for them.
        if (xmlRes <= 0) {
            Logger.warn("GmsRemoteConfig", "applyDefaultConfig: resourceId unavailable");
            return;
        }

        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setDefaultsAsync(xmlRes);
    }

    @Override
    public boolean getBoolean(String key) {
        // An empty or null key returns false without querying the library.
        if (TextUtils.isEmpty(key)) {
            return false;
        }

        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        boolean val = config.getBoolean(key);
        Logger.debug("GmsRemoteConfig", "getBoolean %s : " + val, key);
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
        Logger.debug("GmsRemoteConfig", "fetchRemoteConfig intervalSeconds: " + intervalInSeconds);

        // Any negative interval means use the default: 3 seconds when debug logging is on,
        // otherwise 7200 seconds (two hours).
        if (intervalInSeconds < 0) {
            intervalInSeconds = getIntervalInSeconds();
        }
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings remoteConfigSettings =
                new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(intervalInSeconds).build();
        config.setConfigSettingsAsync(remoteConfigSettings);
        // Results are handled asynchronously, when the combined fetch-and-activate task completes.
        config.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Logger.debug("GmsRemoteConfig", "fetchRemoteConfig onComplete: Success");
                Logger.trace("TAG-BlockTestManager", "Cache all configs");
                //缓存app所有key值
                Map<String, FirebaseRemoteConfigValue> valueMap = config.getAll();
                Set<String> valueSet = valueMap.keySet();
                // Each value is cached in its string form; a key whose value is an empty string is
                // not written, so KvStore keeps whatever it held before.
                for (String key : valueSet) {
                    FirebaseRemoteConfigValue value = valueMap.get(key);
                    if (value != null) {
                        String baseJson = value.asString();
                        if (!TextUtils.isEmpty(baseJson)) {
                            KvStore.getInstance(context).putString(key, baseJson);
                        }
                    }
                }

                // The callback fires only after every putString call has been made, so a reader
                // reacting to onSuccess finds the new copies.
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                Logger.debug("GmsRemoteConfig", "fetchRemoteConfig onComplete: Failure");
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    @Override
    public String getString(String key) {
        // An empty key yields null here, where getBoolean yields false.
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String value = config.getString(key);
        Logger.info("GmsRemoteConfig", "getString: " + key + " = " + value);
        return value;
    }
}
