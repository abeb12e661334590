package app.serverlist;

import android.content.Context;

import api.ServiceCallFactory;
import api.BaseApiServiceDelegate;
import app.util.Logger;

import co.mellevel.lib.proxy.core.ProxyNode;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityTask;

import java.util.Map;

import proxy.summary.SummaryManager;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * Uploads the sampled proxy request summaries (ProxySummary JSON), through the Do53 proxy when
 * one is given, otherwise by the default proxy rules. The upload itself adds no summary entry.
 */
public class SummaryUploadTask implements Runnable, PriorityTask {
    private static final String TAG = "TAG_SummaryUtil";
    static final String PATH_PROXY_SUMMARY = "/mms/report/v2/proxy_summary";

    interface Service {
        @POST(PATH_PROXY_SUMMARY)
        Call<String> postSummary(@HeaderMap Map<String, String> headers, @Body String body);
    }

    private final Context context;
    private final ProxyNode proxy;
    private final String summaryJson;

    public SummaryUploadTask(Context context, ProxyNode proxy, String summaryJson) {
        this.context = context.getApplicationContext();
        this.proxy = proxy;
        this.summaryJson = summaryJson;
    }

    @Override
    public int getPriority() {
        return Priority.LOW.ordinal();
    }

    @Override
    public void run() {
        // Sent once; the entries are cleared afterwards whether or not the upload went through,
        // so a failing endpoint does not make the list grow.
        try {
            String response = BaseApiServiceDelegate.callApiNoReport(context, proxy, "send_proxy_summary",
                    PATH_PROXY_SUMMARY, summaryJson, new ServiceCallFactory<>(Service.class, Service::postSummary));
            Logger.debug(TAG, "upload summary resp %s", response);
        } catch (Throwable e) {
            Logger.error(TAG, e, "upload summary failed");
        } finally {
            SummaryManager.getInstance(context).clearSummaries();
        }
    }
}
