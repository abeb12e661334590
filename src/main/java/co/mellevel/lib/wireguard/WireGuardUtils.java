/*
 * Keeps encrypted per-host WireGuard config files in the app's files directory, named host plus
 * ".conf". refreshConfigs fetches each server's config on a background executor, at most once per
 * 30 minutes per host, stores it only if it parses with errno 0, and records the refresh time only
 * after a successful write. removeStaleConfigs deletes config files whose host is no longer among
 * the WireGuard servers, and readConfig and getPublicKey read a stored file back through the same
 * path and key.
 */
package co.mellevel.lib.wireguard;

import analytics.Analytics;

import app.util.Logger;

import app.util.JsonUtil;

import app.proxy.FileUtils;
import app.proxy.ConfigLock;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.openvpn.NativeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import co.mellevel.lib.stat.executor.TaskExecutor;

public abstract class WireGuardUtils {
    public static void removeStaleConfigs(Context context, List<VpnServer> servers) {
        // Cleanup runs only while the current protocol is "wg"; otherwise it returns and leaves
        // all files in place.
        if (!TextUtils.equals(VpnAgent.getInstance(context).getCurrentProtocol(), "wg")) {
            return;
        }

        // collect all wg servers
        List<String> ownServers = new ArrayList<>();
        for (VpnServer vpn : servers) {
            if (TextUtils.equals(vpn.protocol, "wg")) {
                ownServers.add(vpn.host);
            }
        }

        String[] fileList = context.fileList();
        Set<String> toRemove = new HashSet<>();
        for (String file : fileList) {
            if (file.endsWith(".conf")) {
                // Removes the five characters of ".conf", so "node1.conf" yields the host "node1"
                // that getConfigPath would have used.
                String name = file.substring(0, file.length() - 5);
                if (!ownServers.contains(name)) {
                    toRemove.add(name);
                }
            }
        }

        if (!toRemove.isEmpty()) {
            ConfigLock.removeConfigs(context, toRemove);
        }
    }

    public static void refreshConfigs(Context context, List<VpnServer> servers) {
        if (servers == null || servers.isEmpty()) {
            return;
        }

        for (VpnServer vpn : servers) {
            long time = ConfigLock.getLastRefreshTime(context, vpn.host);
            long now = System.currentTimeMillis();
            // 30 * 60 * 1000 is 1,800,000 ms; a host refreshed 10 minutes ago is skipped, and one
            // refreshed 31 minutes ago is fetched again.
            if (now - time < 30 * 60 * 1000) {
                continue; // in lock-out
            }

            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    String conf = ConfigFetcher.fetchConfig(context, vpn.host);
                    boolean checked = isConfigValid(conf);
                    if (checked) {
                        // The refresh time is stored only after a successful write, so a failed
                        // fetch or write leaves the host eligible again on the next call.
                        if (writeConfig(context, vpn.host, conf)) {
                            ConfigLock.updateRefreshTime(context, vpn.host);
                        }
                    } else {
                        Map<String, String> params = new HashMap<>();
                        params.put("host", vpn.host);
                        Analytics.logEvent(context, "wg_conf_fail", params);
                    }
                }
            });
        }
    }

    public static String getConfigPath(Context context, String name) {
        return String.format(Locale.getDefault(), "%s%s%s.conf", context.getFilesDir().getAbsolutePath(), File.separator, name);
    }

    public static String getPublicKey(Context context, String name) {
        String conf = readConfig(context, name);
        PeerConfig config = JsonUtil.fromJson(conf, PeerConfig.class);
        // Returns an empty string when the file cannot be read or parsed, or when it holds no peer
        // section.
        return (config == null || config.peerconf == null) ? "" : config.peerconf.PublicKey;
    }

    private static boolean isConfigValid(String config) {
        PeerConfig peerConfig = JsonUtil.fromJson(config, PeerConfig.class);
        // A config counts as valid only if it parses and its errno field is 0.
        return peerConfig != null && peerConfig.errno == 0;
    }

    public static String readConfig(Context context, String name) {
        try {
            // Decrypts with the same local cipher key that writeConfig uses, and returns null if
            // reading fails.
            return FileUtils.readEncrypted(getConfigPath(context, name), "UTF-8", NativeUtils.getLocalCipherKey(context));
        } catch (IOException e) {
            Logger.error("WireGuard", Log.getStackTraceString(e));
            return null;
        }
    }

    /** False when the config could not be written. */
    public static boolean writeConfig(Context context, String name, String content) {
        try {
            FileUtils.writeEncrypted(getConfigPath(context, name), content, "UTF-8", NativeUtils.getLocalCipherKey(context));
            return true;
        } catch (IOException e) {
            Logger.error("WireGuard", Log.getStackTraceString(e));
            return false;
        }
    }
}
