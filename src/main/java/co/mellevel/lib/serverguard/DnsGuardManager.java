/*
 * Singleton that loads a guard configuration once and reports hosts whose requests fail. Each time
 * the round checker completes, it calls runRound, which fetches and applies a config while none is
 * ready, then releases initLatch so threads blocked in awaitInit can continue. An int state field
 * links the methods: 0 means no config, 2 means a config was applied, and 1 and 3 count as
 * checking. reportRequestResult moves work to ioExecutor, and the actual report step is posted to
 * taskRunner, where the state is read. That step runs only once a config is ready and the network
 * is available.
 */
package co.mellevel.lib.serverguard;

import app.util.Logger;

import app.proxy.ConfigLock;

import executors.ExecutorProvider;
import executors.IoExecutor;
import executors.TaskRunner;
import guardconfig.GuardConfig;
import guardresult.GuardResult;
import roundcheck.RoundChecker;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

public class DnsGuardManager implements RetryTracker.RetryListener, ProbeTracker.ProbeListener {
    private final static String TAG = "DNSG-Mgr";
    /**
     * The instance is created eagerly when the class loads; getInstance always returns this one
     * object.
     */
    private final static DnsGuardManager INSTANCE = new DnsGuardManager();
    private final TaskRunner taskRunner;
    private final IoExecutor ioExecutor;
    private final Executor executor;
    private final RetryTracker retryTracker = new RetryTracker(this);
    private final ProbeTracker probeTracker = new ProbeTracker(this);
    /**
     * Written and counted down in runRound but awaited from callers' threads in awaitInit.
     */
    private volatile CountDownLatch initLatch;
    private int state = 0;
    private GuardCallback callback;
    private Application app;
    private GuardConfig config;
    private final RoundChecker roundChecker;

    DnsGuardManager() {
        ExecutorProvider ioProvider = ExecutorProvider.getInstance();

        taskRunner = ioProvider.getTaskRunner();
        ioExecutor = ioProvider.getIoExecutor();
        executor = ioProvider.getExecutor();

        // Every completed round retries a non-forced fetch through runRound.
        roundChecker = new RoundChecker(taskRunner, ioExecutor, new RoundChecker.OnCompleteListener() {
            @Override
            public void onComplete() {
                runRound(false);
            }
        });
    }

    public static DnsGuardManager getInstance() {
        return INSTANCE;
    }

    private boolean isConfigReady() {
        // Reads state behind the same taskRunner.checkThread call that runRound makes before
        // changing it.
        taskRunner.checkThread();
        return state >= 2;
    }

    private void reportWhenNetworkAvailable(final String host, final String message) {
        NetworkChecker
                .checkNetwork(app, new NetworkChecker.AvailabilityListener() {
                    @Override
                    public void onChecked(boolean available) {
                        // When the network is down, the report is only logged and dropped; nothing
                        // queues it for later.
                        if (!available) {
                            Logger.warn(TAG, "NetworkAvailableChecker failed 4 ip %s. %s",
                                    host, "Assume network down.");
                        } else {
                            Logger.info(TAG, "NetworkAvailableChecker available 4 ip %s. %s",
                                    host, "resume report ip block.");
                            reportIpBlock(host, message);
                        }
                    }
                });
    }

    private void runRound(boolean force) {
        // Once state reaches 2, later rounds do nothing; a null config sets it back to 0, so the
        // next completed round fetches again.
        if (state < 2) {
            taskRunner.checkThread();
            applyConfig(roundChecker.fetchConfig(force));
            roundChecker.finishFetch();
            // The latch is released even after a failed fetch, so awaitInit callers are not held
            // forever by a null config.
            if (initLatch != null) {
                initLatch.countDown();
            }
        }
    }

    private GuardResult loadDecodeResult() {
        throw null;
    }

    private void applyConfig(GuardConfig result) {
        if (result != null) {
            state = 2;
            config = result;
            throw null;
        } else {
            state = 0;
            Logger.error(TAG, "fetch config failed! Everything stopped!!!");
        }
    }

    private void handleRequestResult(String url, int code) {
        Logger.info(TAG, "Request Result: %s: %d", url, code);

        // Codes 1 to 499 count as a server answer and are ignored; for example, 404 returns here,
        // while 0, a negative code or 503 are reported.
        if (code > 0 && code < 500) {
            return;
        }
        // Uri.getHost gives null for a URL with no host, and the message then carries "host=null".
        final String host = Uri.parse(url).getHost();
        final String message
                = String.format(Locale.getDefault(), "code=%d&host=%s", code, host);
        // Posted to taskRunner because isConfigReady checks the thread before reading state.
        taskRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (isConfigReady()) {
                    reportWhenNetworkAvailable(host, message);
                }
            }
        });
    }

    private void reportIpBlock(String host, String message) {

        new GuardStub();
        throw null;

    }

    /**
     * @param context the Context used.
     * @return the timestamp of fetched configs.
     * @see ConfigLock
     */
    public long getFetchedTimestamp(Context context) {
        return ConfigLock.getStore(context)
                .getLong("fetched_timestamp");
    }

    public boolean isChecking() {
        // States 0 and 2 are idle; only 1 and 3 report as checking.
        return state == 1 || state == 3;
    }

    public void reportRequestResult(final String url, final int code) {
        if (url == null)
            return;
        // The caller's thread only enqueues; handleRequestResult runs on ioExecutor.
        ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                handleRequestResult(url, code);
            }
        });
    }

    public void printStatus() {
        // The branch order matters: an unready state is reported before a null config, and both
        // come before an unfinished round.
        if (!isConfigReady())
            Logger.warn(TAG, "initialization not finished.");
        else if (config == null)
            Logger.warn(TAG, "empty decode result.");
        else if (state == 3)
            Logger.warn(TAG, "last CheckRound not finished.");
        else {
            Logger.warn(TAG, "no available AliveChecker.");
        }
    }

    public void awaitInit() {
        // awaitInit can block until the first round ends, so it refuses the UI thread.
        if (taskRunner.isUiThread())
            throw new RuntimeException("Do not call this on ui thread.");
        try {
            // With no latch set it returns at once; an interrupt also ends the wait silently, so
            // returning does not prove that init finished.
            if (initLatch != null)
                initLatch.await();
        } catch (InterruptedException e) {
            // ignored
        }
    }
}
