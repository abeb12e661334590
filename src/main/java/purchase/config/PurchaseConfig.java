/*
 * Supplies the in-app purchase configuration text for iap_items_and_offers_all. It prefers the
 * remote config value and falls back to a JSON file read through FileUtils when the remote value
 * is empty.
 */
package purchase.config;

import app.remoteconfig.RemoteConfigManager;

import app.util.Logger;

import app.util.DeviceUtils;

import app.proxy.FileUtils;

import android.content.Context;
import android.text.TextUtils;

public abstract class PurchaseConfig {
    // 获取配置文件内容
    private static String getLocalConfigFile(Context context, String configKey) {
        Logger.debug("PurchaseConfig", "getLocalConfigFile: " + configKey);
        // Returns null for a null context or an empty key. Otherwise the path gets a config/
        // prefix and a .json suffix when they are missing, with hms_ placed before the key on
        // Huawei devices. For example, iap_items_and_offers_all becomes
        // config/hms_iap_items_and_offers_all.json on those devices and
        // config/iap_items_and_offers_all.json elsewhere.
        if (context == null || TextUtils.isEmpty(configKey)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        if (!configKey.startsWith("config/")) {
            sb.append("config/");
        }

        if (DeviceUtils.isHuaweiDevice(context)) {
            sb.append("hms_");
        }
        sb.append(configKey);
        if (!configKey.endsWith(".json")) {
            sb.append(".json");
        }

        Logger.info("PurchaseConfig", "getLocalConfigFile: " + sb.toString());
        return FileUtils.readFile(context, sb.toString());
    }

    // 获取内购配置，远程配置为空时使用本地配置文件
    public static String getConfig(Context context) {
        String ret;
        ret = getCachedConfig();
        // TextUtils.isEmpty treats both null and an empty string as a missing remote value.
        if (TextUtils.isEmpty(ret)) {
            // 从本地配置文件读取，HMS设备使用hms_前缀的文件
            ret = getDefaultConfig(context);
        }
        return ret;
    }

    // 仅获取本地配置文件
    public static String getDefaultConfig(Context context) {
        // 读取配置文件
        return getLocalConfigFile(context, "iap_items_and_offers_all");
    }

    public static String getCachedConfig() {
        // 从远程配置读取
        return RemoteConfigManager.getInstance().getOnlineConfigOptional("iap_items_and_offers_all", false);
    }
}
