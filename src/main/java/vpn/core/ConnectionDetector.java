/*
 * Probes a fixed list of five sites with HEAD requests once a VPN server is in use and reports the
 * timings to Analytics. detectUrls stores the server and context, arms the connected flag and
 * calls detectUrl for each URL; every request goes asynchronously through one lazily built
 * OkHttpClient. Each result is logged as a connect_detect event, and the first successful response
 * seen while VpnAgent reports a connection is also logged as detect_result, after which the flag
 * is cleared.
 */
package vpn.core;

import app.proxy.UserState;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;

import com.google.android.gms.common.util.HttpUtils;

import java.util.concurrent.ConcurrentHashMap;

import analytics.Analytics;
import app.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConnectionDetector {
    public final String TAG = "TAG_" + getClass().getSimpleName();

    private final String[] urls = {
            "https://www.google.com",
            "https://www.facebook.com",
            "https://www.youtube.com",
            "https://www.baidu.com",
            "https://yandex.com"
    };

    private Context context;
    private VpnServer currentServer;

    private final Map pendingCalls = new ConcurrentHashMap<>(urls.length);

    /**
     * Armed by detectUrls and cleared by the first qualifying response, so detect_result is logged
     * once per arming.
     */
    private volatile boolean connected = false;
    private volatile OkHttpClient httpClient = null;

    private ConnectionDetector() {
    }

    /**
     * INSTANCE is created when getInstance first touches this holder class.
     */
    public abstract static class InstanceHolder {
        public static ConnectionDetector INSTANCE = new ConnectionDetector();
    }

    public static ConnectionDetector getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Double-checked lazy creation; httpClient is volatile so other threads see the finished
     * client. Connect, read and write timeouts are all 60 seconds.
     */
    private OkHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (HttpUtils.class) {
                if (httpClient == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    httpClient = builder.connectTimeout(60, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return httpClient;
    }

    /**
     * Does nothing until detectUrls has set context; host, country and protocol stay empty strings
     * when no server is stored.
     */
    private void reportDetect(String url, long costMs) {
        if (context == null) return;
        String host = "", country = "", protocol = "";
        if (currentServer != null) {
            host = currentServer.host;
            country = currentServer.flag;
            protocol = currentServer.protocol;
        }

        Map map = new HashMap<>(5);
        map.put("url", url);
        map.put("country", country);
        map.put("host", host);
        map.put("protocol", protocol);
        map.put("cost_ms", String.valueOf(costMs));

        Analytics.logEvent(context, "detect_result", map);
    }

    /**
     * Same guard and server fields as reportDetect; every value is stored as a string, with the
     * success flag and cost converted first.
     */
    private void reportConnect(String url, boolean success, String code, String msg, long costMs) {
        if (context == null) return;

        String host = "", country = "", protocol = "";
        if (currentServer != null) {
            host = currentServer.host;
            country = currentServer.flag;
            protocol = currentServer.protocol;
        }

        Map map = new HashMap<>(8);
        map.put("url", url);
        map.put("country", country);
        map.put("host", host);
        map.put("is_succ", String.valueOf(success));
        map.put("resp_code", String.valueOf(code));
        map.put("err_msg", msg);
        map.put("protocol", protocol);
        map.put("cost_ms", String.valueOf(costMs));

        Analytics.logEvent(context, "connect_detect", map);
    }

    /**
     * A null server only logs and changes nothing.
     */
    public void detectUrls(VpnServer currentServer) {
        Logger.info(TAG, "---detectUrlsConnection--- ，isConnected = %s", currentServer != null);
        if (currentServer != null) {
            connected = true;

            context = UserState.appContext;
            this.currentServer = currentServer;
            for (String url : urls) {
                detectUrl(url);
            }
        }
    }

    /**
     * Empty URLs are skipped. The call is enqueued, so both callbacks and the reports they make
     * run on OkHttp's threads, not the caller's.
     */
    public void detectUrl(final String url) {
        if (TextUtils.isEmpty(url)) return;

        Request request = new Request.Builder()
                .head()
                .url(url)
                .build();
        long startTime = System.currentTimeMillis();
        try {
            Call call = getHttpClient().newCall(request);
            pendingCalls.put(url, new WeakReference<>(call));
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.error(TAG, "onFailure, url = %s, e = %s", url, e.getMessage());
                    long costMs = System.currentTimeMillis() - startTime;
                    // Failure codes: "expire" for a socket timeout, "interrupt" for a canceled
                    // call, otherwise "-1"; "-2" below marks an exception thrown before the
                    // request was queued.
                    String code = "-1";
                    if (e instanceof SocketTimeoutException) {
                        code = "expire";
                    } else if (call.isCanceled()) {
                        code = "interrupt";
                    }
                    reportConnect(url, false, code, e.getMessage(), costMs);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Logger.debug(TAG, "onResponse, url = %s, isSuccess = %s, code = %s , msg = %s ",
                            url, response.isSuccessful(), response.code(), response.message());
                    // Cost comes from OkHttp's send and receive timestamps, not startTime, so it
                    // excludes time spent before the request was sent.
                    long costMs = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
                    response.close();
                    reportConnect(url, response.isSuccessful(), String.valueOf(response.code()), response.message(), costMs);
                    // Only a successful response while VpnAgent reports a connection can lead to
                    // detect_result.
                    if (!VpnAgent.getInstance(context).isConnected() || !response.isSuccessful()) {
                        return;
                    }

                    // only the first successful response is reported
                    synchronized (ConnectionDetector.this) {
                        // The check and clear happen under the instance lock, so two responses
                        // arriving together cannot both report.
                        if (connected) {
                            connected = false;
                            reportDetect(url, costMs);
                        }
                    }
                }
            });
        } catch (Exception e) {
            long costMs = System.currentTimeMillis() - startTime;
            reportConnect(url, false, "-2", e.getMessage(), costMs);
            Logger.error(TAG, "Exception, url = %s, e = %s", url, e.getMessage());
        }
    }
}
