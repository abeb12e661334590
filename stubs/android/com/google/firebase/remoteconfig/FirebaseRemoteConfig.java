/* Stand-in for Firebase Remote Config (not served here): only the members the app calls.
 * It returns the values it was given: the defaults the app sets, overlaid on activation by the
 * values supplied as Java system properties "remoteconfig.<key>" at that time (an activation
 * replaces the values of the one before). A fetch succeeds at once. */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private final Map<String, String> active = new ConcurrentHashMap<>();
    private volatile long fetchTimeMillis = -1;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setDefaultsAsync(int resourceId) {
        defaults.putAll(readDefaults(resourceId));
    }

    /**
     * Reads a defaults XML: {@code <entry><key>k</key><value>v</value></entry>} or
     * {@code <value key="k">v</value>}. The AGConnect stand-in reads its defaults with it too.
     */
    public static Map<String, String> readDefaults(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if ("key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if ("value".equals(parser.getName())) {
                    String attr = parser.getAttributeValue(null, "key");
                    values.put(attr != null ? attr : key, parser.nextText());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad remote config defaults xml " + resourceId, e);
        }
        return values;
    }

    /** The values supplied as system properties "remoteconfig.<key>", now. */
    public static Map<String, String> suppliedValues() {
        Map<String, String> values = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("remoteconfig.")) {
                values.put(name.substring("remoteconfig.".length()), System.getProperty(name));
            }
        }
        return values;
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    }

    public Task<Boolean> fetchAndActivate() {
        active.clear();
        active.putAll(suppliedValues());
        fetchTimeMillis = System.currentTimeMillis();
        return new Task<>(true, null);
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return () -> fetchTimeMillis;
    }

    public String getString(String key) {
        String value = active.get(key);
        return value != null ? value : defaults.getOrDefault(key, "");
    }

    public boolean getBoolean(String key) {
        return getString(key).matches("(?i)1|true|t|yes|y|on");
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : defaults.keySet()) all.put(key, () -> getString(key));
        for (String key : active.keySet()) all.put(key, () -> getString(key));
        return all;
    }
}
