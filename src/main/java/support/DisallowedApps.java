package support;

import android.content.Context;
import android.text.TextUtils;

import app.proxy.ConfigLock;
import app.remoteconfig.RemoteConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Apps that the remote config keeps out of the VPN for some protocols (remote config
 * "vpn_disallowed_apps": {"enable": bool, "protocols": [..], "apps": [..]}), on top of the apps
 * the user left out.
 */
public class DisallowedApps {

    private static final DisallowedApps instance = new DisallowedApps();

    public static DisallowedApps getInstance() {
        return instance;
    }

    private JSONObject config() {
        return RemoteConfigManager.getInstance().getOnlineJson("vpn_disallowed_apps");
    }

    public boolean isEnabled() {
        JSONObject json = config();
        return json != null && json.optBoolean("enable");
    }

    public boolean isForProtocol(String protocol) {
        JSONObject json = config();
        JSONArray protocols = json == null ? null : json.optJSONArray("protocols");
        if (protocols == null) {
            return false;
        }
        for (int i = 0; i < protocols.length(); i++) {
            if (TextUtils.equals(protocols.optString(i), protocol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The user's apps and the config's apps.
     */
    public Set<String> getAppSet(Context context) {
        Set<String> apps = new HashSet<>(ConfigLock.getDisallowedApps(context));
        JSONObject json = config();
        JSONArray array = json == null ? null : json.optJSONArray("apps");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String pkg = array.optString(i);
                if (!TextUtils.isEmpty(pkg)) {
                    apps.add(pkg);
                }
            }
        }
        return apps;
    }
}
