/*
 * Sends the account OAuth requests (sign up, sign in, sign out, session check, binding,
 * verification code, password reset and disposal) to an account server that is reached through an
 * API proxy node. Each public entry point passes an action code to executeAction, which maps the
 * code to a path, builds a Retrofit client, encrypts the JSON body with a key from native code,
 * runs the call synchronously and decodes the reply. A non-empty OAuth token found in a successful
 * reply is stored in AccountStore. An error reply fills AccountStore's static caches and is thrown
 * as an OauthException. Analytics events share one parameter map, and the request outcome is
 * recorded in the proxy summary.
 */
package co.mellevel.lib.account.oauth.net.request;

import analytics.Analytics;

import app.util.DeviceUtils;
import app.util.Logger;
import app.util.Logger;

import app.account.AccountStore;

import app.proxy.AesDecryptor;
import app.proxy.AppUtils;
import app.proxy.IpUtils;
import app.proxy.UrlEngine;

import api.BaseApiServiceDelegate;

import proxy.summary.SummaryManager;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.account.oauth.core.Device;
import co.mellevel.lib.account.oauth.core.OauthException;
import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.model.ProxySummary;
import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.proxy.core.ProxyNode;
import co.mellevel.lib.serverguard.DnsGuardManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import http.HttpClientFactory;
import http.JsonConverterFactory;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Only static members, so the class is used without instances.
 */
public abstract class OauthSignApi {

    /**
     * Returns the whole seconds since start as text, or "-1" when more than 60 seconds have
     * passed; for example, 2500 ms gives "2" and 61000 ms gives "-1".
     */
    private static String formatCostTime(long start) {
        long interval = (System.currentTimeMillis() - start) / 1000;
        if (interval <= 60) {
            return String.valueOf(interval);
        } else {
            return "-1";
        }
    }

    /**
     * Receives the parsed reply for actions 107 and 109 in place of saveOauthToken.
     */
    private static void handleVerifyResult(Context context, JSONObject jsonObject) {

    }

    /**
     * Stores max_bind_count and the OAuth token from a successful reply; a zero or absent
     * max_bind_count leaves the stored count unchanged.
     */
    private static void saveOauthToken(Context context, int action, JSONObject jsonObject) {
        int maxBindCount = jsonObject.optInt("max_bind_count");
        if (maxBindCount != 0) {
            AccountStore.getInstance(context).setMaxBindCount(maxBindCount);
        }

        // The token is read from the top-level "oauth_token" if present, else from the nested
        // "social" object, else it is empty.
        String oauthToken;
        if (jsonObject.has("oauth_token")) {
            oauthToken = jsonObject.optString("oauth_token");
        } else {
            JSONObject social = null;
            if (jsonObject.has("social")) {
                social = jsonObject.optJSONObject("social");
            }
            if (social != null) {
                oauthToken = social.optString("oauth_token");
            } else {
                oauthToken = "";
            }
        }

        // An empty token is never stored, so a reply without a token keeps the current one.
        if (!TextUtils.isEmpty(oauthToken)) {
            Logger.debug("api-oauth", "Sign action=" + action + ">>oauthToken=***");
            AccountStore.getInstance(context).setOauthToken(oauthToken);
        }
    }

    /**
     * Each public method passes a fixed action code that executeAction maps to a path and a
     * Retrofit method.
     */
    public static String signUp(Context context, String jsonData) throws OauthException {
        return executeAction(context, 100, jsonData);
    }

    public static String signIn(Context context, String jsonData) throws OauthException {
        return executeAction(context, 101, jsonData);
    }

    public static String signOut(Context context, String jsonData) throws OauthException {
        return executeAction(context, 102, jsonData);
    }

    /**
     * Code 103 has no branch of its own and falls into the final else branches, giving the status
     * path and querySignStatus.
     */
    public static String querySignStatus(Context context, String jsonData) throws OauthException {
        return executeAction(context, 103, jsonData);
    }

    /**
     * The decoded reply is discarded, and code 104 is the one action that writes no proxy summary
     * entry.
     */
    public static void checkSession(Context context) throws OauthException {
        executeAction(context, 104, "{}");
    }

    public static String unbind(Context context, String jsonData) throws OauthException {
        return executeAction(context, 105, jsonData);
    }

    public static String queryBinding(Context context, String jsonData) throws OauthException {
        return executeAction(context, 106, jsonData);
    }

    public static String sendVerifyCode(Context context, String jsonData) throws OauthException {
        return executeAction(context, 107, jsonData);
    }

    public static String validateVerifyCode(Context context, String jsonData) throws OauthException {
        return executeAction(context, 108, jsonData);
    }

    public static String resetPassword(Context context, String jsonData) throws OauthException {
        return executeAction(context, 109, jsonData);
    }

    public static String disposeAccount(Context context, String jsonData) throws OauthException {
        return executeAction(context, 111, jsonData);
    }

    /**
     * Returns the decoded reply, "" when type 6 is blocked, or null when the cipher key, request
     * digest or error body is empty. A non-2xx reply with a body, a network failure or unparsable
     * JSON becomes an OauthException. The early returns come before the try block, so they write
     * no summary entry.
     */
    private static String executeAction(Context context, int action, String requestJson) throws OauthException {

        if (BlockTestManager.isTypeBlocked(6)) {
            Logger.debug("TAG-BlockTestManager", "Proxy function blocked! OAuth API SKIP...");
            return "";
        }

        // Codes outside 100..111 are rejected before any network work.
        if (action < 100 || action > 111) {
            throw new IllegalArgumentException("Wrong Action");
        }

        // Without the native cipher key the body cannot be encoded, so the method gives up before
        // building a client.
        String apiCipherKey = NativeUtils.getApiCipherKey(context);
        if (TextUtils.isEmpty(apiCipherKey)) {
            return null;
        }

        String srcJson = requestJson.toString();
        String apiName;
        String oauthPath;
        // Both this chain and the Retrofit chain further down must list the same codes, or a code
        // would get one branch's path and another branch's call.
        if (100 == action) {
            oauthPath = "/mms/account/v2/oauth/signup";
            apiName = "sign_up";
        } else if (101 == action) {
            oauthPath = "/mms/account/v2/oauth/login";
            apiName = "sign_in";
        } else if (102 == action) {
            oauthPath = "/mms/account/v2/oauth/logout";
            apiName = "sign_out";
        } else if (104 == action) {
            oauthPath = "/mms/account/v2/oauth/session";
            apiName = "oauth_session";
        } else if (105 == action) {
            oauthPath = "/mms/account/v2/oauth/unbind";
            apiName = "unbind";
        } else if (107 == action) {
            oauthPath = "/mms/account/v2/oauth/verification/request";
            apiName = "send_verify_code";
        } else if (108 == action) {
            oauthPath = "/mms/account/v2/oauth/verification/validate";
            apiName = "validate_verify_code";
        } else if (109 == action) {
            oauthPath = "/mms/account/v2/oauth/reset_password";
            apiName = "reset_password";
        } else if (110 == action) {
            oauthPath = "/mms/account/v2/oauth/account_check";
            apiName = "check_account";
        } else if (106 == action) {
            oauthPath = "/mms/account/v2/binding";
            apiName = "query_binding";
        } else if (111 == action) {
            oauthPath = "/mms/account/v2/oauth/disposal";
            apiName = "disposal";
        } else {
            oauthPath = "/mms/account/v2/oauth/status";
            apiName = "query_oauth_status";
        }

        // This one map is shared by the api_start, api_succeed and api_fail events, so keys added
        // earlier, such as cost_time, appear in later events too.
        Map<String, String> eventParams = new HashMap<>(8);
        // The proxy node gives the base URL, the certificate type for the HTTP client and an
        // optional ini address.
        ProxyNode proxy = UrlEngine.getApiProxy(context, oauthPath);
        final String url = proxy.getAddrWithPort();
        String source = proxy.getSourceName();
        Logger.info("SignApiServiceDelegate", "Post to [%s], [%s], [certType:%s, source:%s]", proxy.getAddrWithPort(), proxy.getApi(), proxy.getCert(), source);
        // Uri.parse(...).getHost() can be null or empty, in which case no "proxy" key is reported
        // and the ini branch is skipped.
        String hostname = Uri.parse(url).getHost();
        if (!TextUtils.isEmpty(hostname)) {
            eventParams.put("proxy", hostname);
        }
        eventParams.put("proxy_ping", String.valueOf(proxy.getPing()));
        eventParams.put("proxy_source", source);

        final Retrofit retrofit;
        // The client is chosen by the proxy's certificate type before any DNS override is layered
        // on top of it.
        OkHttpClient okHttpClient = HttpClientFactory.getClient(context, proxy.getCert());
        String baseUrl = url;
        // The ini address is used only when it is set and the proxy host is an IPv4 literal.
        // Otherwise the request goes straight to the proxy URL.
        if (!TextUtils.isEmpty(proxy.getIniWithPort()) && !TextUtils.isEmpty(hostname)) {
            final String host = hostname;
            Logger.info("SignApiServiceDelegate", "hostAddress：" + host);
            boolean isIpV4 = IpUtils.isIpv4(host);
            if (isIpV4) {
                final String ini = proxy.getIniWithPort();
                Logger.info("SignApiServiceDelegate", "set baseUrl by ini：" + ini);
                // resolve the ini host name to the proxy's IPv4 address
                okHttpClient = okHttpClient.newBuilder().dns(new Dns() {
                    // Any hostname that is a substring of the ini string resolves to the proxy's
                    // IPv4 address, so the request travels to the proxy IP while keeping the ini
                    // host name. Other names use the system resolver.
                    @Override
                    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                        Logger.info("SignApiServiceDelegate", "lookup: " + hostname);
                        if (ini.contains(hostname)) {
                            Logger.info("SignApiServiceDelegate", "lookup hostAddress：" + host);
                            return Dns.SYSTEM.lookup(host);
                        } else {
                            return Dns.SYSTEM.lookup(hostname);
                        }
                    }
                }).build();
                eventParams.put("ini", ini);
                retrofit = new Retrofit.Builder()
                        .client(okHttpClient)
                        .addConverterFactory(new JsonConverterFactory())
                        .baseUrl(ini)
                        .build();
                // baseUrl follows the base actually given to Retrofit so that getRequestUrl later
                // builds the URL the call really uses.
                baseUrl = ini;
            } else {
                // An ini address with a non-IPv4 proxy host falls back to the plain proxy URL.
                Logger.warn("SignApiServiceDelegate", "ini is not empty but proxy is not valid ipv4");
                retrofit = new Retrofit.Builder()
                        .client(okHttpClient)
                        .addConverterFactory(new JsonConverterFactory())
                        .baseUrl(url)
                        .build();
            }
        } else {
            retrofit = new Retrofit.Builder()
                    .client(okHttpClient)
                    .addConverterFactory(new JsonConverterFactory())
                    .baseUrl(url)
                    .build();
        }

        eventParams.put("api_name", apiName);
        // The VPN state is sent as "1" or "0".
        eventParams.put("vpn_status", VpnAgent.getInstance(context).isConnected() ? "1" : "0");
        reportEvent(context, "api_start", eventParams);

        // A random number from 0 to 9999999 is passed to buildHeaders as a string.
        Map<String, String> headerMap = AppUtils.buildHeaders(context, String.valueOf(new Random().nextInt(10000000)));
        // The digest is taken over the plain request JSON. An empty digest stops the call after
        // api_start was already reported, so no finishing event follows.
        String signMd5 = AesDecryptor.digest(requestJson);
        if (TextUtils.isEmpty(signMd5)) {
            return null;
        }
        headerMap.put("X-Request-Digest", signMd5);
        // The stored OAuth token is sent with every action, including sign up and sign in.
        headerMap.put("X-OAuth-Token", AccountStore.getInstance(context).getOauthToken());

        // The body is encoded with the headers, the plain JSON and the cipher key, and the same
        // headers are then sent with the call.
        String requestBody = BaseApiServiceDelegate.encodeRequestBody(headerMap, requestJson, apiCipherKey);

        // start execute request
        Call<String> call;
        OauthApi expService = retrofit.create(OauthApi.class);
        if (100 == action) {
            call = expService.signUp(headerMap, requestBody);
        } else if (101 == action) {
            call = expService.signIn(headerMap, requestBody);
        } else if (102 == action) {
            call = expService.signOut(headerMap, requestBody);
        } else if (104 == action) {
            call = expService.checkSession(headerMap, requestBody);
        } else if (105 == action) {
            call = expService.unbind(headerMap, requestBody);
        } else if (107 == action) {
            call = expService.sendVerifyCode(headerMap, requestBody);
        } else if (108 == action) {
            call = expService.validateVerifyCode(headerMap, requestBody);
        } else if (109 == action) {
            call = expService.resetPassword(headerMap, requestBody);
        } else if (110 == action) {
            call = expService.checkAccount(headerMap, requestBody);
        } else if (106 == action) {
            call = expService.queryBinding(headerMap, requestBody);
        } else if (111 == action) {
            call = expService.disposal(headerMap, requestBody);
        } else {
            call = expService.querySignStatus(headerMap, requestBody);
        }

        // These start values are what the finally block records when execution stops early:
        // errorCode stays -1 if execute throws, and errorMessage stays the text "null" unless an
        // exception sets it.
        String requestUrl = null;
        String errorMessage = "null";
        String responseBody = "";
        int errorCode = -1;
        long start = System.currentTimeMillis();
        try {
            // getRequestUrl runs inside the try block so that its outcome is covered by the
            // summary in the finally block.
            requestUrl = BaseApiServiceDelegate.getRequestUrl(call, baseUrl);
            Logger.info("SignApiServiceDelegate", "%s. start request[ url: %s ] ", apiName, requestUrl);

            // A blocking call, so callers must not run this on a thread that cannot block on
            // network I/O.
            Response<String> response = call.execute();
            errorCode = response.code();
            // cost_time is set before any success or failure event is reported, so those events
            // carry it.
            eventParams.put("cost_time", formatCostTime(start));
            String contentEncoding = response.headers().get("X-Content-Encoding");
            boolean isGzipContent = "gzip".equals(contentEncoding);

            // Non-2xx: report the failure, then try to read a JSON error body from the server.
            if (!response.isSuccessful()) {

                eventParams.put("error_code", String.valueOf(errorCode));
                reportError(context, requestUrl, errorCode, eventParams);
                responseBody = readResponseBody(context, response, apiCipherKey);
                // An error reply with no readable body returns null and throws no exception.
                if (TextUtils.isEmpty(responseBody)) {
                    Logger.warn("SignApiServiceDelegate", "%s connection error. code: %d, message: %s, url: %s ", oauthPath, errorCode, response.message(), requestUrl);
                    Logger.debug("SignApiServiceDelegate", "connection error " + errorCode + "/" + response.message());
                    return null;
                }

                Logger.warn("SignApiServiceDelegate", "%s , connection error. code: %d, error: %s, url: %s", oauthPath, errorCode, responseBody, requestUrl);
                // A body that is not valid JSON throws JSONException, which the outer catch turns
                // into OauthException code 1.
                JSONObject errorJson = new JSONObject(responseBody);
                int errCode = errorJson.optInt("code");
                String errorMsg = errorJson.optString("message");
                Logger.debug("api-oauth", "Sign action=" + action + "//errorJson=" + errorJson);
                try {
                    // "errors" holds a JSON object as a string. Its fields go to AccountStore's
                    // static caches so that the caller can read them after catching the exception.
                    if (errorJson.has("errors")) {
                        String eop = errorJson.optString("errors");
                        if (!TextUtils.isEmpty(eop)) {
                            JSONObject eopJson = new JSONObject(eop);
                            AccountStore.socialUidCache = eopJson.optString("product_id");
                            AccountStore.typeCache = eopJson.optInt("platform");
                            AccountStore.bindCountCache = eopJson.optInt("level");
                            AccountStore.maxBindCountCache = eopJson.optInt("max_bind");
                            // Only error code 10204 refreshes devicesCache, and an empty or absent
                            // devices array clears it to null.
                            if (errCode == 10204) {
                                JSONArray devicesArr = eopJson.optJSONArray("devices");
                                if (devicesArr != null && devicesArr.length() > 0) {
                                    List<Device> devices = new ArrayList<>();
                                    for (int i = 0; i < devicesArr.length(); i++) {
                                        JSONObject deviceObj = devicesArr.getJSONObject(i);
                                        Device device = new Device();
                                        device.userId = deviceObj.optInt("user_id");
                                        device.appType = deviceObj.optInt("app_type");
                                        device.deviceName = deviceObj.optString("device_name");
                                        String model = deviceObj.optString("device_model");
                                        // The app type picks the model by the first upper bound it
                                        // is below; for example, 150 is not below 10 or 100 but is
                                        // below 200, so it gives "Android", and 600 or more gives
                                        // "Unknown".
                                        if (TextUtils.isEmpty(model)) {
                                            // derive the model from the app type range
                                            int appType = device.appType;
                                            if (appType < 10) {
                                                model = "iOS";
                                            } else if (appType < 100) {
                                                model = "Mac";
                                            } else if (appType < 200) {
                                                model = "Android";
                                            } else if (appType < 400) {
                                                model = "Chrome";
                                            } else if (appType < 500) {
                                                model = "Windows";
                                            } else if (appType < 600) {
                                                model = "Web";
                                            } else {
                                                model = "Unknown";
                                            }
                                        }
                                        device.deviceModel = model;
                                        devices.add(device);
                                    }
                                    AccountStore.devicesCache = devices;
                                } else {
                                    AccountStore.devicesCache = null;
                                }
                            }
                        }
                    }

                } catch (Exception ex) {
                    // A bad "errors" payload is only logged, so the OauthException below is still
                    // thrown with the server's code and message.
                    Logger.error("SignApiServiceDelegate", "executeRequest: " + ex.getMessage());
                }

                throw new OauthException(errCode, errorMsg);
            }

            // The gzip flag from X-Content-Encoding only changes the success log text.
            String resGzip = isGzipContent ? "with GZIP" : "";
            Logger.info("SignApiServiceDelegate", "%s. success %s. url: %s", apiName, resGzip, requestUrl);
            reportEvent(context, "api_succeed", eventParams);
            responseBody = readResponseBody(context, response, apiCipherKey);
            JSONObject jsonObject = new JSONObject(responseBody);
            // Actions 107 and 109 skip saveOauthToken, so their max_bind_count is not stored.
            if (action == 109 || action == 107) {
                handleVerifyResult(context, jsonObject);
            } else {
                saveOauthToken(context, action, jsonObject);
            }
            // The same token rule runs again here for every successful action, including 107 and
            // 109.
            String oauthToken;
            if (jsonObject.has("oauth_token")) {
                oauthToken = jsonObject.optString("oauth_token");
            } else {
                JSONObject social = null;
                if (jsonObject.has("social")) {
                    social = jsonObject.optJSONObject("social");
                }
                if (social != null) {
                    oauthToken = social.optString("oauth_token");
                } else {
                    oauthToken = "";
                }
            }

            if (!TextUtils.isEmpty(oauthToken)) {
                Logger.debug("api-oauth", "Sign action=" + action + ">>oauthToken=***");
                AccountStore.getInstance(context).setOauthToken(oauthToken);
            }

            // The caller gets the decoded JSON text, not the parsed object.
            return responseBody;
        } catch (IOException e) {
            // Network failures are reported with error code -1 and the exception message before
            // being rethrown as OauthException code 0.
            errorMessage = e.getMessage();
            eventParams.put("cost_time", formatCostTime(start));
            reportFailure(context, requestUrl, -1, e.getMessage(), eventParams);
            throw new OauthException(0, "Network exception");
        } catch (JSONException e) {
            errorMessage = e.getMessage();
            // Only the first 20 characters of the body go into the message; it is empty when
            // parsing failed before a body was read.
            throw new OauthException(1, "Data invalid\n" + responseBody.substring(0, Math.min(20, responseBody.length())));
        } finally {
            // The finally block runs on success, on an error return and on an exception alike, and
            // skips only the session check.
            if (action != 104) {
                SummaryManager.getInstance(context).addSummary(ProxySummary.ProxyData.newInstance(start, requestUrl, proxy, errorCode, errorMessage));
            }
        }
    }

    /**
     * Decoding, which may include decryption with the cipher key, is left to
     * BaseApiServiceDelegate.
     */
    private static String readResponseBody(Context context, Response<String> response, String apiCipherKey) {
        return BaseApiServiceDelegate.decodeResponse(context, response, apiCipherKey);
    }

    /**
     * Reports api_fail and passes the URL and code to DnsGuardManager.
     */
    private static void reportFailure(Context context, String requestUrl, int errorCode, String errorMsg, Map<String, String> eventParams) {
        eventParams.put("error_code", String.valueOf(errorCode));
        // error_msg is added only when the message is not empty, so HTTP errors that come through
        // reportError carry no error_msg.
        if (!TextUtils.isEmpty(errorMsg)) {
            eventParams.put("error_msg", errorMsg);
        }
        reportEvent(context, "api_fail", eventParams);
        DnsGuardManager.getInstance().reportRequestResult(requestUrl, errorCode);
    }

    private static void reportError(Context context, String requestUrl, int errorCode, Map<String, String> eventParams) {
        // Used for non-2xx replies, with the HTTP status as the code and no message.
        reportFailure(context, requestUrl, errorCode, "", eventParams);
    }


    /**
     * Adds the IMSI, when it is available, and the network type to the caller's map in place, then
     * logs the event.
     */
    public static void reportEvent(Context context, String eventName, Map<String, String> params) {
        String imsi = DeviceUtils.getImsi(context);
        if (!TextUtils.isEmpty(imsi)) {
            params.put("imsi", imsi);
        }
        // network_status is overwritten with the current network type on each event that shares
        // the map.
        params.put("network_status", DeviceUtils.getNetworkType(context));
        Analytics.logEvent(context, eventName, params);
    }
}
