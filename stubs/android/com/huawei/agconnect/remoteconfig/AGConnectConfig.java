/* Stand-in for AppGallery Connect Remote Config (not served here): only the members the app calls.
 * It returns the values it was given: the defaults the app sets, overlaid after fetch + apply by
 * the values supplied as Java system properties "remoteconfig.<key>". A fetch succeeds at once. */
package com.huawei.agconnect.remoteconfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.huawei.hmf.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AGConnectConfig {
    private static final AGConnectConfig INSTANCE = new AGConnectConfig();

    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private final Map<String, String> applied = new ConcurrentHashMap<>();

    public static AGConnectConfig getInstance() {
        return INSTANCE;
    }

    /** Reads a defaults XML as the Firebase stand-in does. */
    public void applyDefault(int resourceId) {
        defaults.putAll(FirebaseRemoteConfig.readDefaults(resourceId));
    }

    public Task<ConfigValues> fetch(long intervalSeconds) {
        return new Task<>(new ConfigValues(FirebaseRemoteConfig.suppliedValues()), null);
    }

    public void apply(ConfigValues values) {
        applied.putAll(values.values);
    }

    public String getValueAsString(String key) {
        String value = applied.get(key);
        return value != null ? value : defaults.getOrDefault(key, "");
    }

    public boolean getValueAsBoolean(String key) {
        return getValueAsString(key).matches("(?i)1|true|t|yes|y|on");
    }

    public Map<String, Object> getMergedAll() {
        Map<String, Object> all = new HashMap<>(defaults);
        all.putAll(applied);
        return all;
    }
}
