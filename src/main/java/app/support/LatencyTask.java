/*
 * Measures round-trip time to a server URL with a single HTTP GET run as a high-priority executor
 * task, and hands the milliseconds, or -1, to a LatencyCallback.
 */
package app.support;

import android.text.TextUtils;

import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityTask;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LatencyTask implements Runnable, PriorityTask {
    private String url;
    private LatencyCallback callback;

    public LatencyTask(String url, LatencyCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public int getPriority() {
        // Reports the HIGH level to the executor as its ordinal.
        return Priority.HIGH.ordinal();
    }

    @Override
    public void run() {
        // A fresh client with 5-second timeouts and no retries, so an unreachable host fails after
        // one attempt instead of being retried.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        int latency = measureLatency(client, 0);
        // The callback runs on the thread that executes this task.
        if (callback != null) {
            callback.onLatency(latency);
        }
    }

    private int measureLatency(OkHttpClient client, int retry) {
        if (TextUtils.isEmpty(url)) return -1;
        // Strips upload.php so the request targets the directory of the upload URL, and stores the
        // result back in url.
        url = url.replace("upload.php", "");
        final long timeMs1 = System.currentTimeMillis();
        Request request = new Request.Builder().url(url).build();
        Response response1;
        try {
            response1 = client.newCall(request).execute();
            try {
                if (response1.isSuccessful()) {
                    final long timeMs2 = System.currentTimeMillis();
                    // Example: a request sent at 1000 ms and answered at 1180 ms gives 180; the
                    // time covers connecting and receiving the response headers.
                    return (int) (timeMs2 - timeMs1);
                }
            } finally {
                response1.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An empty url, a non-2xx response and an IOException all yield -1.
        return -1;
    }
}
