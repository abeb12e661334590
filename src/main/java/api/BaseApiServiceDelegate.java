/*
 * Sends encrypted API requests through a proxy and returns the decoded response text. Every public
 * entry point calls executeRequest. It picks an HTTP client: the local second proxy on the first
 * pass, otherwise a caller-given or UrlEngine-chosen ProxyNode. It then encrypts the body and runs
 * the Retrofit call that a CallFactory builds. Failures report to analytics and DnsGuardManager,
 * advance UrlEngine's indexes and may trigger a bounded retry loop, while each counted attempt can
 * add a proxy summary.
 */
package api;

import analytics.Analytics;

import app.remoteconfig.RemoteConfigManager;

import app.util.DeviceUtils;
import app.util.Logger;

import app.proxy.AesDecryptor;
import app.proxy.AppUtils;
import app.proxy.GzipUtils;
import app.proxy.IpUtils;
import app.proxy.UrlEngine;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.model.ProxySummary;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.Http422Exception;
import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.proxy.core.ProxyNode;
import co.mellevel.lib.serverguard.DnsGuardManager;

import app.serverlist.ProxyEndpoint;

import proxy.summary.SummaryManager;

import http.HttpClientFactory;
import http.JsonConverterFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public abstract class BaseApiServiceDelegate {
    private static final String TAG = "BaseApiServiceDelegate";

    /**
     * Mutates headerMap, so callers must pass a mutable map. A null body counts as empty. Bodies
     * over 512 UTF-8 bytes are gzipped and then encrypted as bytes. For example, a 600-byte body
     * is compressed and gets the X-Content-Encoding gzip header, while a 300-byte body is
     * encrypted as a string. An exception or an empty gzip result falls through to plain string
     * encryption.
     */
    public static String encodeRequestBody(Map<String, String> headerMap, String body, String key) {
        if (body == null) {
            body = "";
        }
        try {
            int len = body.getBytes("UTF-8").length;
            if (len > 512) {
                byte[] gzip = GzipUtils.compress(body);
                if (gzip != null && gzip.length > 0) {
                    headerMap.put("X-Content-Encoding", "gzip");
                    Logger.debug(TAG, "Add GZIP header");
                    return AesDecryptor.encryptBytes(gzip, key);
                }
            }
        } catch (Exception ignored) {
        }
        return AesDecryptor.encrypt(body, key);
    }

    /**
     * Falls back to baseUrl if building the request or reading its URL throws, so logging and
     * reporting always get a URL.
     */
    public static String getRequestUrl(Call call, String baseUrl) {
        String url;
        try {
            url = call.request().url().toString();
        } catch (Exception ignored) {
            url = baseUrl;
        }
        return url;
    }

    /**
     * Decode encrypted response body to raw body
     */
    public static String decodeResponse(Context context, Response<String> response, String key) {
        String raw = null;
        if (response != null) {
            Headers headers = response.headers();
            // A non-empty X-Response-Digest header marks an encrypted body. Gzip-encoded bodies go
            // through decryptPayload and then decompress, and others are decrypted directly.
            // Without the header, the body is returned as sent.
            if (!TextUtils.isEmpty(headers.get("X-Response-Digest"))) {
                String encoding = headers.get("X-Content-Encoding");
                if (response.isSuccessful()) {
                    if ("gzip".equals(encoding)) {
                        raw = AesDecryptor.decryptPayload(context, response.body(), key);
                        raw = GzipUtils.decompress(raw);
                    } else {
                        raw = AesDecryptor.decrypt(context, response.body(), key);
                    }
                } else if (response.errorBody() != null) {
                    try {
                        if ("gzip".equals(encoding)) {
                            raw = AesDecryptor.decryptPayload(context, response.errorBody().string(), key);
                            raw = GzipUtils.decompress(raw);
                        } else {
                            raw = AesDecryptor.decrypt(context, response.errorBody().string(), key);
                        }
                    } catch (IOException ignored) {
                    }
                }
            } else {
                if (response.isSuccessful()) {
                    raw = response.body();
                } else if (response.errorBody() != null) {
                    try {
                        raw = response.errorBody().string();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // Stays null when response is null, when a failing response has no error body, or when
        // reading that body throws IOException.
        return raw;
    }

    private static void reportHttpError(Context context, String url, int errorCode, Map<String, String> param) {
        reportError(context, url, errorCode, "", param);
    }

    /**
     * Writes error_code, and error_msg when non-empty, into the caller's map, so later logging of
     * that map carries them. executeRequest passes -1 as the code for IOExceptions.
     */
    private static void reportError(Context context, String url, int errorCode, String errorMsg, Map<String, String> param) {
        param.put("error_code", String.valueOf(errorCode));
        if (!TextUtils.isEmpty(errorMsg)) {
            param.put("error_msg", errorMsg);
        }
        logEvent(context, "api_fail", param);
        DnsGuardManager.getInstance().reportRequestResult(url, errorCode);
    }

    /**
     * Truncates to whole seconds, and anything over 60 becomes "-1". For example, 60999 ms gives
     * "60" and 61000 ms gives "-1". A startTime of 0 also gives "-1".
     */
    private static String elapsedSeconds(long startTime) {
        long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
        if (elapsedSeconds <= 60) {
            return String.valueOf(elapsedSeconds);
        }
        return "-1";
    }

    /**
     * @param proxy    指定的 proxy 地址，如果为空会自动使用默认的规则来获取（Bypass VPN or Vpn Proxy）
     * @return null means failure, "" means clientAccessBlocked, whereas others means raw response body.
     */
    private static String executeRequest(Context context, String apiName, ProxyNode proxy, String baseUrl, String rawBody, String token, CallFactory callFactory, boolean reportSummary) {
        // Every API except send_conn_log returns the blocked marker "" immediately while block
        // type 6 is active.
        if (!apiName.equals("send_conn_log") &&
                BlockTestManager.isTypeBlocked(6)) {
            Logger.debug("TAG-BlockTestManager", "Proxy function blocked! " + apiName + " SKIP...");
            return "";
        }
        Context appCtx = context.getApplicationContext();
        // Without a cipher key no body can be encrypted, so the request fails with null before any
        // network attempt.
        String key = NativeUtils.getApiCipherKey(appCtx);
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // Tracks quick retries through the local second proxy. It starts at 1, allows retries
        // while it is between 1 and 3, and is zeroed for good once a pass uses a ProxyNode.
        int localProxyTimes = 1;
        // Counts attempts that were not quick retries. It is also passed to UrlEngine as the
        // attempt index.
        int times = 0;
        // Once the ini DNS override has been applied, later passes skip it.
        boolean useIniProxy = false;
        boolean needSwitchProxy;
        boolean vpnConnected;
        // Set only by the failover status codes and never reset; with a pending quick retry it
        // decides whether the loop runs another pass.
        int error = 0;
        VpnAgent vpnAgent = VpnAgent.getInstance(appCtx);
        // Captured once for analytics. vpnConnected is re-read every pass to choose between the
        // bypass proxy and the VPN proxy.
        String vpnStatus = vpnAgent.isConnected() ? "1" : "0";
        do {
            needSwitchProxy = false;
            vpnConnected = vpnAgent.isConnected();
            // A fresh map each pass keeps fields from a failed pass out of the next pass's events.
            Map<String, String> param = new HashMap<>();
            long start = 0;
            int responseCode = -1;
            String msg = "null";
            String url = null;
            ProxyNode proxyNode = null;
            try {
                // the first attempt goes through the local second proxy when it is enabled
                ProxyEndpoint newProxy = vpnAgent.getSecondProxy();
                OkHttpClient client;
                String targetBaseUrl;
                if (times == 0 && !vpnAgent.isConnected() && newProxy != null && newProxy.isEnabled()) {
                    client = HttpClientFactory.getDefaultClient().newBuilder()
                            .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", newProxy.getPort())))
                            .build();
                    targetBaseUrl = newProxy.getUrl();
                    param.put("second_proxy", "true");
                } else {
                    // Zeroing this disables IOException quick retries for this pass and all later
                    // ones.
                    localProxyTimes = 0;
                    // A caller-supplied proxy always wins. Otherwise a connected VPN selects the
                    // bypass proxy and a disconnected one selects the VPN proxy.
                    if (proxy != null) {
                        proxyNode = proxy;
                    } else if (vpnConnected) {
                        proxyNode = UrlEngine.getBypassVpnProxy(appCtx, baseUrl, times);
                    } else {
                        proxyNode = UrlEngine.getVpnProxy(appCtx, baseUrl, times);
                    }
                    param.put("proxy_ping", String.valueOf(proxyNode.getPing()));

                    String baseUrlSource = proxyNode.getSourceName();

                    String baseUrlTmp = proxyNode.getAddrWithPort();
                    String api = proxyNode.getApi();
                    String certType = proxyNode.getCert();
                    String iniUrl = proxyNode.getIniWithPort();
                    // Defaults to the node's address, so that address becomes the base URL unless
                    // the ini override below applies.
                    String iniUrlTmp = proxyNode.getAddrWithPort();

                    Logger.info(TAG, "Post to [%s], [%s], [certType:%s, source:%s]", baseUrlTmp, api, certType, baseUrlSource);

                    String hostAddress = Uri.parse(baseUrlTmp).getHost();
                    if (!TextUtils.isEmpty(hostAddress)) {
                        param.put("proxy", hostAddress);
                    }
                    client = HttpClientFactory.getClient(appCtx, proxyNode.getCert());
                    // The override needs an ini URL, a parsable host and no earlier use. Only IPv4
                    // hosts qualify, and other hosts only log a warning.
                    if (!TextUtils.isEmpty(iniUrl) && !TextUtils.isEmpty(hostAddress) && !useIniProxy) {
                        Logger.info(TAG, "hostAddress：" + hostAddress);
                        final String host = hostAddress;
                        if (IpUtils.isIpv4(hostAddress)) {
                            useIniProxy = true;
                            iniUrlTmp = proxyNode.getIniWithPort();
                            Logger.info(TAG, "set baseUrl by ini：" + iniUrlTmp);
                            final String iniUrlf = iniUrlTmp;
                            // Requests go to the ini URL, but any hostname contained in that URL
                            // resolves to the node's IPv4 address. The connection therefore
                            // reaches the node while the URL keeps the ini host. The check is a
                            // substring match on the URL text.
                            client = client.newBuilder()
                                    .dns(new Dns() {
                                        @Override
                                        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                                            Logger.info(TAG, "lookup: " + hostname);
                                            if (iniUrlf.contains(hostname)) {
                                                Logger.info(TAG, "lookup hostAddress：" + hostAddress);
                                                return Dns.SYSTEM.lookup(host);
                                            }
                                            return Dns.SYSTEM.lookup(hostname);
                                        }
                                    })
                                    .build();
                            param.put("ini", iniUrlTmp);
                            useIniProxy = true;
                        } else {
                            Logger.warn(TAG, "ini is not empty but proxy is not valid ipv4");
                        }
                    }
                    targetBaseUrl = iniUrlTmp;
                    param.put("proxy_source", baseUrlSource);
                    // Source 1 records the remote-config fetch time, and only when the network is
                    // available. Source 2 records the DnsGuard fetch time, and other sources
                    // record none.
                    if (proxyNode.getProxySource() == 1) {
                        if (DeviceUtils.isNetworkAvailable(appCtx)) {
                            param.put("proxy_fetched_timestamp", String.valueOf(RemoteConfigManager.getInstance().getFetchTimeMillis()));
                        }
                    } else if (proxyNode.getProxySource() == 2) {
                        param.put("proxy_fetched_timestamp", String.valueOf(DnsGuardManager.getInstance().getFetchedTimestamp(appCtx)));
                    }
                    param.put("second_proxy", "false");
                }

                // Set just before Retrofit is built, so cost_time covers setup plus the network
                // call.
                start = System.currentTimeMillis();
                Retrofit retrofit = new Retrofit.Builder()
                        .client(client)
                        .addConverterFactory(new JsonConverterFactory())
                        .baseUrl(targetBaseUrl)
                        .build();

                param.put("api_name", apiName);
                param.put("retry_count", String.valueOf(times));
                param.put("vpn_status", vpnStatus);
                logEvent(appCtx, "api_start", param);

                // The CallFactory supplies both the service interface and the concrete call, so
                // endpoint definitions stay outside this class.
                Object service = retrofit.create(callFactory.getServiceClass());
                Map<String, String> header = TextUtils.isEmpty(token) ? AppUtils.getCommonHeaders(appCtx) : AppUtils.getHeadersWithToken(appCtx, token);
                // Must run before the digest header is added. It may add the gzip header into the
                // same map.
                String encodedBody = encodeRequestBody(header, rawBody, key);
                // The digest covers the raw plaintext body. An empty digest ends the request with
                // null and no retry.
                String digest = AesDecryptor.digest(rawBody);
                if (TextUtils.isEmpty(digest)) {
                    return null;
                }
                header.put("X-Request-Digest", digest);
                Call<String> call = callFactory.newCall(service, header, encodedBody);
                url = getRequestUrl(call, targetBaseUrl);

                // A synchronous call that blocks the calling thread until the response arrives or
                // an IOException is thrown.
                Response<String> resp = call.execute();
                param.put("cost_time", elapsedSeconds(start));
                responseCode = resp.code();
                Headers headersResp = resp.headers();
                boolean isGZIP = "gzip".equals(headersResp.get("X-Content-Encoding"));
                if (resp.isSuccessful()) {
                    Logger.info(TAG, "%s. success %s. url: %s", apiName, isGZIP ? "(GZIP)" : "(not-GZIP)", url);
                    logEvent(appCtx, "api_succeed", param);
                    String response = decodeResponse(appCtx, resp, key);
                    msg = "null";
                    // Returns at once with the decoded text. The finally block still records the
                    // summary and counts the attempt.
                    return response;
                }
                int status = responseCode;
                param.put("error_code", String.valueOf(status));
                // Only 4xx failures carry the request URL in analytics.
                if (String.valueOf(status).startsWith("4")) {
                    param.put("url", url);
                }
                reportHttpError(appCtx, url, status, param);
                // Status 461 is reported like any failure and then raised as AuthorizeException.
                if (status == 461) {
                    Logger.warn(TAG, "%s unauthorized. code: %d, url: %s", url, status, url);
                    throw new AuthorizeException("unauthorized");
                }
                String result = decodeResponse(appCtx, resp, key);
                if (!TextUtils.isEmpty(result)) {
                    Logger.warn(TAG, "%s connection error. code: %d, error: %s, url: %s", url, status, result, url);
                } else {
                    Logger.warn(TAG, "%s connection error. code: %d, message: %s, url: %s ", url, status, resp.message(), url);
                }
                // A 422 carries the decoded error body in Http422Exception.
                if (status == 422) {
                    throw new Http422Exception(result);
                } else if (status == 401 || status == 403 || status == 404 || status == 502 || status == 504) {
                    error = 1;
                    if (vpnConnected) {
                        UrlEngine.advanceBypassIndex();
                    } else {
                        UrlEngine.advanceBestIndex();
                    }
                }
            } catch (IOException ex) {
                Logger.error(TAG, ex, "%s. err. times: %d, localProxyTimes:%d, url: %s", baseUrl, times, localProxyTimes, url);
                DeviceUtils.reportException(ex);
                // A quick retry needs the local-proxy path and a failure within 400 ms. Sleeps
                // grow from 500 ms to 1000 ms to 1500 ms, after which localProxyTimes reaches 4
                // and stops retrying.
                if (localProxyTimes > 0 && localProxyTimes <= 3 && (System.currentTimeMillis() - start) < 400) {
                    SystemClock.sleep(500 * localProxyTimes);
                    localProxyTimes++;
                    needSwitchProxy = true;
                    // Continue jumps to the loop condition, which runs another pass for a pending
                    // quick retry.
                    continue;
                }
                // Slower or exhausted IOExceptions are reported with code -1 and advance the
                // index. They do not set error, so they repeat only if an earlier pass set it.
                param.put("cost_time", elapsedSeconds(start));
                msg = ex.getMessage();
                reportError(appCtx, url, -1, ex.getMessage(), param);
                if (vpnConnected) {
                    UrlEngine.advanceBypassIndex();
                } else {
                    UrlEngine.advanceBestIndex();
                }
            } finally {
                // a quick retry on the local proxy is neither reported nor counted
                if (!needSwitchProxy) {
                    // Summaries need a ProxyNode, so second-proxy passes are never summarized.
                    if (reportSummary && proxyNode != null)
                        SummaryManager.getInstance(appCtx)
                                .addSummary(ProxySummary.ProxyData.newInstance(start, url, proxyNode,
                                        responseCode, msg));
                    ++times;
                }
            }
        } while ((times < 2 && error == 1) || needSwitchProxy);
        // Reached only when every pass failed without returning or throwing.
        return null;
    }

    /**
     * @return null means failure, "" means clientAccessBlocked, whereas others means raw response body.
     */
    public static String callApi(Context context, String apiName, String baseUrl, String rawBody, String token, CallFactory callFactory) {
        // Reports summaries, and an empty token uses the common headers instead of token headers.
        return executeRequest(context, apiName, null, baseUrl, rawBody, token, callFactory, true);
    }

    /**
     * Always sends common headers with no token and lets the rules choose the proxy.
     */
    public static String callApiDefault(Context context, String apiName, String baseUrl, String rawBody, CallFactory callFactory) {
        return executeRequest(context, apiName, null, baseUrl, rawBody, "", callFactory, true);
    }

    public static String callApiWithProxy(Context context, String apiName, ProxyNode proxy,
                                          String baseUrl, String rawBody, String token, CallFactory callFactory) {
        // Forces the given proxy on every counted pass, though a quick local-proxy first attempt
        // can still precede it.
        return executeRequest(context, apiName, proxy, baseUrl, rawBody, token, callFactory, true);
    }

    public static String callApiNoReport(Context context, ProxyNode proxy, String apiName, String baseUrl, String rawBody, CallFactory callFactory) {
        // Same forced-proxy path but with no token and no proxy summary.
        return executeRequest(context, apiName, proxy, baseUrl, rawBody, "", callFactory, false);
    }

    private static void logEvent(Context context, String eventName, Map<String, String> props) {
        // Adds imsi, when available, and network_status into props, so the caller's map keeps them
        // for later events.
        String imsi = DeviceUtils.getImsi(context);
        if (!TextUtils.isEmpty(imsi)) {
            props.put("imsi", imsi);
        }
        props.put("network_status", DeviceUtils.getNetworkType(context));
        Analytics.logEvent(context, eventName, props);
    }

    /**
     * newCall should build the request on a service created from getServiceClass, using the given
     * headers and encoded body. executeRequest treats the returned call as a String-bodied Call.
     */
    public interface CallFactory {
        Call newCall(Object service, Map<String, String> headerMap, String body);

        Class getServiceClass();
    }
}
