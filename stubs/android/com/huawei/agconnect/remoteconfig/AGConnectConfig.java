/* Stand-in for AppGallery Connect Remote Config (not served here): only the members the app calls.
 * It returns the values it was given: the defaults the app sets, overlaid after fetch + apply by
 * the values supplied as Java system properties "remoteconfig.<key>". A fetch succeeds at once. */
package com.huawei.agconnect.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.huawei.hmf.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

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

    /** Reads a defaults XML: {@code <value key="k">v</value>} or {@code <entry><key>k</key><value>v</value></entry>}. */
    public void applyDefault(int resourceId) {
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if ("key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if ("value".equals(parser.getName())) {
                    String attr = parser.getAttributeValue(null, "key");
                    defaults.put(attr != null ? attr : key, parser.nextText());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad remote config defaults xml " + resourceId, e);
        }
    }

    public Task<ConfigValues> fetch(long intervalSeconds) {
        Map<String, String> values = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("remoteconfig.")) {
                values.put(name.substring("remoteconfig.".length()), System.getProperty(name));
            }
        }
        return new Task<>(new ConfigValues(values), null);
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
