package co.mellevel.lib.wireguard;

import app.remoteconfig.RemoteConfigManager;

import android.content.Context;

import org.json.JSONObject;

/**
 * Fetches a server's WireGuard peer config ({"errno": 0, "peerconf": {...}}) from the remote
 * config, where the "wg_conf" object holds one entry per host.
 */
public class ConfigFetcher {

    public static String fetchConfig(Context context, String host) {
        RemoteConfigManager manager = RemoteConfigManager.getInstance();
        manager.setContext(context);
        JSONObject all = manager.getOnlineJson("wg_conf");
        JSONObject conf = all == null ? null : all.optJSONObject(host);
        return conf == null ? null : conf.toString();
    }
}
