package roundcheck;

import app.util.Logger;

import executors.IoExecutor;
import executors.TaskRunner;
import guardconfig.GuardConfig;

/**
 * Fetches the DNS guard config for one check round. Runs on the task runner thread.
 */
public class RoundChecker {
    private static final String TAG = "DNSG-Round";

    private final TaskRunner taskRunner;
    private final IoExecutor ioExecutor;
    private final OnCompleteListener listener;
    private boolean fetching;
    private long lastFetchTime;

    public RoundChecker(TaskRunner taskRunner, IoExecutor ioExecutor, OnCompleteListener listener) {
        this.taskRunner = taskRunner;
        this.ioExecutor = ioExecutor;
        this.listener = listener;
    }

    /**
     * Returns the fetched config, or null when none could be had. This build has no source for
     * the guard config, so every fetch ends with null.
     */
    public GuardConfig fetchConfig(boolean force) {
        taskRunner.checkThread();
        if (fetching && !force) {
            return null;
        }
        fetching = true;
        Logger.debug(TAG, "fetch config, force=%b, last=%d", force, lastFetchTime);
        return null;
    }

    public void finishFetch() {
        taskRunner.checkThread();
        fetching = false;
        lastFetchTime = System.currentTimeMillis();
    }

    public interface OnCompleteListener {
        void onComplete();
    }
}
