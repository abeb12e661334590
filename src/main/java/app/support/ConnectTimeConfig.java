/*
 * Loads the connect-time settings once from remote config into a static ConnectConfigBean, picking
 * a debug file when AppPrefStore's debug flag is on, and lets callers read the settings or toggle
 * their enabled flag.
 */
package app.support;

import app.remoteconfig.RemoteConfigManager;

import app.util.JsonUtil;
import app.util.Logger;

import android.content.Context;

import co.mellevel.lib.ad.util.ConnectConfigBean;

import free.vpn.unblock.proxy.freenetvpn.view.ConnectTimeView;

public abstract class ConnectTimeConfig {

    private static ConnectConfigBean config;

    public static ConnectConfigBean getConfig() {
        return config;
    }

    public static void load(Context context) {
        // A loaded config is kept for the life of the process; if parsing leaves it null, the next
        // call fetches again.
        if (config != null) {
            return;
        }

        String configFileName = "connect_time_config.json";
        if (AppPrefStore.isDebugMode(context)) {
            configFileName = "debug_connect_time_config.json";
        }

        RemoteConfigManager configManager = RemoteConfigManager.getInstance();
        String config = configManager.getOnlineConfig(context, configFileName, false);
        Logger.debug(ConnectTimeView.TAG, "firebaseConfig:" + config);

        // Qualified with the class name because the local string named config shadows the static
        // field.
        ConnectTimeConfig.config = JsonUtil.fromJson(config, ConnectConfigBean.class);
    }

    /**
     * Changes isEnable (an integer flag, 1 on) only when a config is loaded.
     */
    public static void setEnabled(Boolean isEnable) {
        if (config == null) {
            return;
        }

        config.isEnable = isEnable ? 1 : 0;
    }
}
