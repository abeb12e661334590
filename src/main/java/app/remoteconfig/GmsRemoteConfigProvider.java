package app.remoteconfig;

import util.KvStore;

import util.Logger;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Map;
import java.util.Set;

/**
 * Remote config backed by FirebaseRemoteConfig. Every call goes through getInstance(), so this
 * class holds no state of its own.
 */
public class GmsRemoteConfigProvider implements RemoteConfigProvider {

    @Override
    public void init(final Context context) {
        // A null context is logged and skipped rather than thrown, so init never fails the caller.
        if (context == null) {
            Logger.w("GmsRemoteConfig", "init: context is null");
            return;
        }

        com.google.firebase.f_2.r(context);
    }

    @Override
    public long getFetchTimeMillis() {
        return FirebaseRemoteConfig.getInstance().getInfo().getFetchTimeMillis();
    }

    @Override
    public void applyDefaultConfig(int xmlRes) {
        // Resource ids are positive. Zero or below means the caller has no defaults resource, so
        // nothing is applied.
        if (xmlRes <= 0) {
            Logger.w("GmsRemoteConfig", "applyDefaultConfig: resourceId unavailable");
            return;
        }

        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.u(xmlRes);
    }

    @Override
    public boolean getBoolean(String key) {
        // Null or empty keys return false without touching the SDK.
        if (TextUtils.isEmpty(key)) {
            return false;
        }

        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        boolean val = config.getBoolean(key);
        Logger.d("GmsRemoteConfig", "getBoolean %s : " + val, key);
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
        Logger.d("GmsRemoteConfig", "fetchRemoteConfig intervalSeconds: " + intervalInSeconds);

        // A negative interval means the default: 3 seconds when debug logging is on, 7200
        // otherwise.
        if (intervalInSeconds < 0) {
            intervalInSeconds = getIntervalInSeconds();
        }
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        M2.k_2 remoteConfigSettings =
                new M2.k_2.b_2().e(intervalInSeconds).c();
        config.s(remoteConfigSettings);
        // On success, each non-null entry whose a() result is non-empty is copied into KvStore
        // under its own key, so getStoredValue can read it without the SDK. Skipped entries leave
        // any older stored value in place. The callback runs only after the copy.
        config.i().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Logger.d("GmsRemoteConfig", "fetchRemoteConfig onComplete: Success");
                Logger.v("TAG-BlockTestManager", "Cache all configs");
                //缓存app所有key值
                Map<String, M2.l_2> valueMap = config.getAll();
                Set<String> valueSet = valueMap.keySet();
                for (String key : valueSet) {
                    M2.l_2 value = valueMap.get(key);
                    if (value != null) {
                        String baseJson = value.a();
                        if (!TextUtils.isEmpty(baseJson)) {
                            KvStore.getInstance(context).putString(key, baseJson);
                        }
                    }
                }

                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                Logger.d("GmsRemoteConfig", "fetchRemoteConfig onComplete: Failure");
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    @Override
    public String getString(String key) {
        // Empty keys give null, not an empty string.
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String value = config.getString(key);
        Logger.i("GmsRemoteConfig", "getString: " + key + " = " + value);
        return value;
    }
}
