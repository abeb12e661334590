/*
 * Loads proxy definitions from an encrypted built-in asset and from a remote config string, then
 * expands them into ProxyNode entries in ProxyRegistry's Do53 and DoH lists. The flow is
 * loadProxies, then the two loaders, then getCountryProxyJson to pick a country section, then
 * dealProxyJson, dealServerArray and dealProxyNode. Only version 1 structures produce nodes.
 * DGA-based entries are expanded into one node per generated key.
 */
package co.mellevel.lib.proxy.core;

import app.util.DeviceUtils;
import app.util.Logger;
import dga.DgaKeyGenerator;
import app.proxy.AesDecryptor;
import app.proxy.ConfigLock;
import app.proxy.FileUtils;
import app.remoteconfig.RemoteConfigManager;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.stat.ProductTypeManager;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProxyUtil {

    private static final String TAG = "TAG_ProxyUtil";
    /**
     * True only when the DGA string has at least four '#' parts and the app type is Pro.
     */
    private static boolean isV2DgaRule(int partCount) {
        ProductTypeManager.AppType type = ProductTypeManager.getAppType();

        return partCount >= 4 && type == ProductTypeManager.AppType.Pro;
    }

    public static JSONObject loadBuiltInProxy(Context context) {
        // The asset is decrypted with the local cipher key; an empty result makes this return
        // null.
        String builtInProxyString = FileUtils.readEncryptedAsset(context, "proxy.builtin", NativeUtils.getLocalCipherKey(context));
        if (TextUtils.isEmpty(builtInProxyString)) {
            Logger.warn(TAG, "builtInProxyString is empty!");
            return null;
        }

        Logger.debug(TAG, "builtInJson: " + builtInProxyString);
        try {
            JSONObject builtInJson = new JSONObject(builtInProxyString);
            //兼容旧版内置格式V0
            if (builtInJson.optInt("version") == 0) {
                builtInJson.put("version", 1);
                Logger.error(TAG, "Check your builtin config version!!!");

            }
            return ProxyUtil.getCountryProxyJson(context, builtInJson);
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * 按国家码取相应区域的代理列表，没有则取 DEFAULT
     */
    private static JSONObject getCountryProxyJson(Context context, JSONObject json) {
        // For version 1, returns the section for the device country, or "DEFAULT" when that
        // country is absent, and copies the version into the section because dealProxyJson checks
        // it there. Any other version returns the whole object with its version written back, 0 if
        // missing, which dealProxyJson then rejects.
        Logger.info(TAG, "--->getProxyJson==>json: " + json);
        if (json == null) return null;
        int version = json.optInt("version");
        try {
            if (version == 1) {
                String country = DeviceUtils.getCountry(context);
                JSONObject proxyJson = json.optJSONObject(country);
                if (proxyJson == null) {
                    proxyJson = json.optJSONObject("DEFAULT");
                }
                if (proxyJson != null) {
                    proxyJson.put("version", version);
                }

                Logger.debug(TAG, "--->getProxyJson: country=" + country + "||proxyJson=" + proxyJson);
                return proxyJson;
            } else {
                json.put("version", version);
                return json;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Written by each dealProxyJson call and read only there.
     */
    private static int version = 0;

    private static void dealServerArray(Context context, JSONArray serverArray, int proxySource, boolean vip) {
        if (serverArray == null || serverArray.length() <= 0) return;
        for (int i = 0; i < serverArray.length(); i++) {
            Object serverArrayItem = serverArray.opt(i);
            dealProxyNode(context, serverArrayItem, proxySource, vip);
        }
    }

    /**
     * Reads the "proxy_server_config" remote string and parses it as plain JSON first. If that
     * fails, it decrypts the string with the local key and parses again. It returns null when the
     * string, key or decrypted text is empty or when parsing fails; the version is not checked
     * here.
     */
    private static JSONObject loadFirebaseProxyJson(Context context){
        Logger.info(TAG, "firebaseProxyJson: ");
        JSONObject firebaseJson = null;
        String configString = RemoteConfigManager.getInstance().getOnlineString("proxy_server_config");
        if (TextUtils.isEmpty(configString)) return null;

        // 先按明文解析，失败再解密
        Logger.debug(TAG, "configString: " + configString);
        try {
            firebaseJson = new JSONObject(configString);
        } catch (Exception ignored) {
        }
        if (firebaseJson != null) {
            Logger.debug(TAG, "Firebase proxy json of v%d structure=%s", firebaseJson.optInt("version"), firebaseJson);
            return firebaseJson;
        }

        String cipherKey = NativeUtils.getLocalCipherKey(context);
        if (TextUtils.isEmpty(cipherKey)) return null;

        configString = AesDecryptor.decrypt(configString, cipherKey);
        Logger.debug(TAG, "decrypt configString: " + configString);
        if (TextUtils.isEmpty(configString)) return null;

        try {
            firebaseJson = new JSONObject(configString);
        } catch (Exception ignored) {
        }
        if (firebaseJson != null){
            Logger.debug(TAG, "Firebase proxy decrypt 2 json of v%d structure=%s", firebaseJson.optInt("version"), firebaseJson);
            return firebaseJson;
        }

        return null;
    }
    /**
     * 加载内置和 firebase 的代理配置
     */
    public static void loadProxies(Context context) {
        // 1 内置ip V1/V0
        JSONObject builtInJson = loadBuiltInProxy(context);
        // Built-in nodes are added first with source 0. A remote node equal to a built-in one is
        // then skipped, so the built-in copy is kept.
        ProxyUtil.dealProxyJson(context, builtInJson, 0);

        // 2 firebase
        JSONObject firebaseJson = loadFirebaseProxyJson(context);
        // Country selection is applied here for the remote config; loadBuiltInProxy has already
        // applied it for the built-in one.
        ProxyUtil.dealProxyJson(context, getCountryProxyJson(context, firebaseJson), 1);
    }

    public static void dealProxyJson(Context context, JSONObject json, int proxySource){
        if (json == null || json.length() <= 0) {
            Logger.error(TAG, "dealProxyJson: source[%s] proxy empty, SKIP...", proxySource);
            return;
        }

        version = json.optInt("version");
        if (version != 1) {
            Logger.error(TAG, "dealProxyJson: only support V1 proxy structure, SKIP...");
            return;
        }

        // Entries under "server" become non-VIP nodes and entries under "vip" become VIP nodes.
        dealServerArray(context, json.optJSONArray("server"), proxySource, false);
        dealServerArray(context, json.optJSONArray("vip"), proxySource, true);
    }

    private static void dealProxyNode(Context context, Object serverItem, int proxySource, boolean vip) {
        if (serverItem instanceof JSONObject) {
            JSONObject serverJson = (JSONObject) serverItem;
            serverJson.optString("addr");
            String api = serverJson.optString("api");
            Object ini = serverJson.opt("ini");
            String getIniForUse;
            // An ini array yields one random element, or "" when the array is empty; otherwise the
            // value is used as a string.
            if (ini instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) ini;
                getIniForUse = jsonArray.length() > 1 ? jsonArray.optString(new Random().nextInt(jsonArray.length()))
                        : jsonArray.length() > 0 ? jsonArray.optString(0) : "";
            } else
                getIniForUse = (String) ini;

            JSONArray ports = serverJson.optJSONArray("ports");
            int port = -1;
            // One port is picked at random from "ports"; if the key is absent or empty, the port
            // stays -1.
            if (ports != null && ports.length() > 0) {
                port = ports.optInt(new Random().nextInt(ports.length()));
            }

            try {
                api = String.format(Locale.US, api, 2);
            } catch (Exception e) {
                DeviceUtils.reportException(e);
            }
            String cert = serverJson.optString("cert");
            String dga = serverJson.optString("dga");
            boolean pingEnable = serverJson.optBoolean("ping_enable", true);
            JSONArray types = serverJson.optJSONArray("types");

            // Entries without a DGA string or a non-empty "types" array produce no node.
            if (TextUtils.isEmpty(dga) || types == null || types.length() <= 0) {
                return;
            }

            // Parts split on '#': part 0 is the index list, or the maximum index under V2; part 1
            // is the key; part 2, if present, replaces the 367 default; part 3 is the minimum
            // index under V2.
            String[] array = dga.split("#");
            if (array.length < 2) {
                Logger.error(TAG, "DGA must has 2 parts at least, SKIP...\u3010" + dga + "\u3011");
                return;
            }

            String dayIndex = array[0];
            String originKey = array[1];
            int eigenValue = 367;
            if (isV2DgaRule(array.length)) {
                Logger.info(TAG, "V2→分片规则");

                int maxIndex = Integer.parseInt(dayIndex);
                // Masking the sign bit keeps the hash non-negative, so the modulo lands in [min,
                // max).
                int hash = ConfigLock.getDeviceId(context).hashCode() & 0x7fffffff;
                int minIndex = Integer.parseInt(array[3]);
                // This yields a single per-device index. For example, with max 10, min 4 and hash
                // 15: 15 % 6 = 3, and 3 + 4 = 7.
                dayIndex = String.valueOf(hash % (maxIndex - minIndex) + minIndex);
            } else {
                Logger.info(TAG, "V1→索引规则");
            }

            if (array.length >= 3) {
                eigenValue = Integer.parseInt(array[2]);
            }
            // Under V1, part 0 may list several indexes, e.g. "1,2,3" builds three nodes, one for
            // each generated key.
            String[] dayArray = dayIndex.split(",");
            for (String dayIndexValue : dayArray) {
                // The generated key becomes the node's dga, so equals compares nodes by DGA key
                // rather than addr unless the key is empty.
                String dgaKey = DgaKeyGenerator.generateKey(context, dayIndexValue, originKey, eigenValue);
                Logger.debug(TAG, "dealProxyNode: dgaKey=" + dgaKey);
                ProxyNode serverInfo = new ProxyNode.ProxyNodeBuilder()
                        .setCert(cert).setApi(api).setVip(vip).setProxySource(proxySource)
                        .setDga(dgaKey).setIni(getIniForUse).setPort(port)
                        .setPingEnable(pingEnable).build();
                // Types are matched as substrings of the array's JSON text, so one entry can land
                // in both lists.
                if (types.toString().contains("dns")) {
                    List realList = ProxyRegistry.do53Proxies;
                    // contains uses ProxyNode.equals, so a node already listed from an earlier
                    // entry or source is not added again.
                    if (!realList.contains(serverInfo)) {
                        realList.add(serverInfo);
                        Logger.debug(TAG, "Do53 proxy added:" + serverInfo);
                    }
                }
                if (types.toString().contains("doh")) {
                    List realList = ProxyRegistry.dohProxies;
                    if (!realList.contains(serverInfo)) {
                        realList.add(serverInfo);
                        Logger.debug(TAG, "Doh proxy added:" + serverInfo);
                    }
                }
            }
        }
    }
}
