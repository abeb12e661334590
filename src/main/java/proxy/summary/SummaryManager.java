/*
 * Collects sampled proxy request summaries in memory and uploads them as one JSON payload on a
 * timer driven by the main looper. Remote config supplies the url, the timer interval and per-API
 * sample rates chosen by device country. The url is also handed to a Do53 lookup, whose CNAME,
 * ini, cert and port become a custom proxy node for uploads. addSummary filters incoming data by
 * sample rate, and each CHECK_SUMMARY message reschedules itself and calls uploadSummary;
 * startChecks and stopChecks start and end that loop.
 */
package proxy.summary;

import app.util.JsonUtil;
import app.util.DeviceUtils;
import app.util.Logger;

import app.proxy.ProxyHelper;
import app.remoteconfig.RemoteConfigManager;
import app.serverlist.SummaryUploadTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import co.mellevel.lib.model.ProxySummary;
import co.mellevel.lib.proxy.core.ProxyNode;
import co.mellevel.lib.stat.executor.TaskExecutor;

import dns.Do53FetchTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import fetch.FetchCallback;
import fetch.FetchCallbacks;

public class SummaryManager {
    private static final String TAG = "TAG_SummaryUtil";
    private static final int CHECK_SUMMARY = 1000;

    /**
     * Lazily created in getInstance with double-checked locking; volatile makes the finished
     * object visible to other threads.
     */
    private static volatile SummaryManager instance;
    private static Context appContext;
    /**
     * Raw list of ProxySummary.ProxyData entries added by addSummary; uploadSummary does not empty
     * it, only clearSummaries does.
     */
    private final List summaries = new ArrayList<>();
    /**
     * Maps a URI substring to a keep probability. Insertion order is kept, so addSummary uses the
     * first matching key in config order; the key "all" is the fallback.
     */
    private final Map<String, Double> sampleRates = new LinkedHashMap<>(8);
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == CHECK_SUMMARY) {
                Logger.debug(TAG, "handleMessage: CHECK_SUMMARY");
                // The next check is queued before uploading, so the loop goes on even when
                // uploadSummary returns early. intervalSeconds is read each time; 10 gives 10000
                // ms.
                handler.sendEmptyMessageDelayed(CHECK_SUMMARY, intervalSeconds * 1000L);
                uploadSummary();
                return true;
            }
            return false;
        }
    });
    /**
     * Stays null until remote config returns an object; once set, loadConfig no longer re-parses.
     */
    private volatile JSONObject config;
    private String url;
    /**
     * Written by the Do53 fetch callback and read by uploadSummary. cCert starts as "ca" and cPort
     * as -1 until a lookup succeeds.
     */
    private volatile String cCname;
    private volatile String cIni;
    private volatile String cCert = "ca";
    private volatile int cPort = -1;
    private int intervalSeconds = 10;

    public SummaryManager(Context ctx) {
        appContext = ctx.getApplicationContext();
        loadConfig();

        // The first check waits intervalSeconds, which is the configured interval if loadConfig
        // got that far, else 10.
        handler.sendEmptyMessageDelayed(CHECK_SUMMARY, intervalSeconds * 1000L);
    }

    public static SummaryManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (SummaryManager.class) {
                if (instance == null) {
                    instance = new SummaryManager(ctx);
                }
            }
        }

        return instance;
    }

    private void fetchDo53() {
        // Without a configured url no lookup runs, and cCname stays empty.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Do53FetchTask fetchTask = new Do53FetchTask(appContext, url, new FetchCallback() {
            @Override
            public void onFetchStart() {
                FetchCallbacks.onFetchStart(this);
            }

            @Override
            public void onFetchSuccessful(String host, String c_cname, String c_ini, String c_cert, int c_port) {
                cCname = c_cname;
                cIni = c_ini;
                // An empty cert keeps the current value, while CNAME, ini and port are always
                // overwritten.
                if (!TextUtils.isEmpty(c_cert)) {
                    cCert = c_cert;
                }
                cPort = c_port;
                Logger.debug(TAG, "Do53 onFetchSuccessful: CNAME=" + cCname + " mINI=" + cIni + " mCERT=" + cCert + " mPORT=" + cPort);
            }

            @Override
            public void onFetchFailed(String host, String error) {
                Logger.debug(TAG, "%s Do53 onFetchFailed: %s", host, error);
            }
        });
        TaskExecutor.getInstance().execute(fetchTask);
    }

    private void uploadSummary() {
        if (summaries.isEmpty()) {
            Logger.debug(TAG, "Summary data empty, SKIP upload");
            return;
        }

        // With no CNAME, the upload goes ahead only when a normal proxy is available, and
        // customProxy then stays null.
        if (TextUtils.isEmpty(cCname)) {
            if (ProxyHelper.isNormalProxyAvailable(appContext)) {
                Logger.debug(TAG, "uploadSummary: needSendSummary use normal proxy upload");
            } else {
                Logger.debug(TAG, "uploadSummary: CNAME null, SKIP upload...");
                return;
            }
        }

        // build proxy summary data
        ProxySummary proxySummary = ProxySummary.withCommonData(appContext);
        // The unchecked cast holds because addSummary only adds ProxyData.
        for (ProxySummary.ProxyData sum : (List<ProxySummary.ProxyData>) summaries) {
            proxySummary.addData(sum);
        }

        // convert to json string, and record to log
        String summaryJson = JsonUtil.toJson(proxySummary);
        Logger.info(TAG, "handleProxySummary: " + summaryJson);

        // build custom proxy node if available
        ProxyNode customProxy = null;
        if (!TextUtils.isEmpty(cCname)) {
            // Built only from Do53 results; if no lookup has set them, the cert is "ca" and the
            // port is -1.
            customProxy = new ProxyNode.ProxyNodeBuilder().setAddr("https://" + cCname)
                    .setCert(cCert)
                    .setProxySource(3)
                    .setPort(cPort)
                    .setIni(cIni)
                    .build();
        }

        // execute upload task
        final ProxyNode finalCustomProxy = customProxy;
        // summaryJson is captured now, so entries added later are not in this upload.
        handler.post(() -> TaskExecutor.getInstance().execute(new SummaryUploadTask(appContext, finalCustomProxy, summaryJson)));
    }

    public void addSummary(ProxySummary.ProxyData data) {
        // ProxyData.newInstance gives null for a request that never got a URL.
        if (data == null) {
            return;
        }

        // The first key contained in the URI wins. With keys "api/a" then "api", the URI
        // "/api/a/x" picks "api/a".
        String matchedUrl = null;
        for (String u : sampleRates.keySet()) {
            if (data.uri.contains(u)) {
                matchedUrl = u;
                break;
            }
        }

        // With no match the "all" rate applies. If "all" is absent too, rate is null and nothing
        // is added.
        if (TextUtils.isEmpty(matchedUrl)) {
            matchedUrl = "all";
        }

        Double rate = sampleRates.get(matchedUrl);
        Random r = new Random();
        double i = r.nextDouble();
        Logger.debug(TAG, "try addSummaryData: url=%s, ratio=%f, random=%f", data.uri, rate, i);

        // nextDouble lies in [0, 1), so a rate of 0.25 keeps about a quarter of entries, 1.0 keeps
        // all and 0 keeps none.
        if (rate != null && i < rate) {
            Logger.debug(TAG, "Summary data added!");
            summaries.add(data);
        }
    }

    public void clearSummaries() {
        summaries.clear();
    }

    public void startChecks() {
        // The guard stops a second CHECK_SUMMARY loop from being queued beside a running one.
        if (!handler.hasMessages(CHECK_SUMMARY)) {
            Logger.debug(TAG, "SummaryUtil onStart");
            handler.sendEmptyMessage(CHECK_SUMMARY);
        }
    }

    public void stopChecks() {
        if (handler.hasMessages(CHECK_SUMMARY)) {
            Logger.debug(TAG, "SummaryUtil onStop");
            // Clears every pending message and posted callback, including upload posts that have
            // not run yet.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void loadConfig() {
        // Once config is loaded, later calls only retry the Do53 lookup while no CNAME has
        // arrived.
        if (config != null) {
            if (TextUtils.isEmpty(cCname)) {
                fetchDo53();
            }
            return;
        }

        config = RemoteConfigManager.getInstance().getOnlineJsonWithOffline("summary_config");
        Logger.debug(TAG, "get [summary_config]:" + config);
        // url is assigned inside the condition. A null config is retried on the next call. An
        // empty url stops parsing, so sampleRates stays empty and addSummary keeps nothing.
        if (config == null || TextUtils.isEmpty(url = config.optString("url"))) {
            return;
        }

        fetchDo53();

        intervalSeconds = config.optInt("interval", 10);

        JSONObject countries = config.optJSONObject("countries");
        if (countries == null) {
            return;
        }

        // The block for the device's country wins, and "all" is the fallback block.
        JSONObject country = countries.optJSONObject(DeviceUtils.getCountry(appContext));
        if (country == null) {
            country = countries.optJSONObject("all");
        }
        if (country == null) {
            return;
        }

        JSONObject api = country.optJSONObject("sample_rate_by_api");
        if (api == null) {
            return;
        }

        Iterator<String> keyIterator = api.keys();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            // optDouble yields NaN for a non-numeric value, and a NaN rate makes the comparison in
            // addSummary false, so that key keeps nothing.
            sampleRates.put(key, api.optDouble(key));
        }

        Logger.debug(TAG, "parseConfig: \nurl=%s\ninterval=%d\nsample rate=%s", url, intervalSeconds, sampleRates);
    }

}
