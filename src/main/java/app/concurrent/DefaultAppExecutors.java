/*
 * Implements AppExecutors by sending main-thread work through a Handler bound to the main Looper,
 * and background work through a QueuedExecutor that wraps the executor passed to the constructor.
 */
package app.concurrent;

import executor.QueuedExecutor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class DefaultAppExecutors implements AppExecutors {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Adapts the Handler to the Executor interface, so callers can treat the main thread like any
     * other executor; each command is posted and never run inline, even when the caller is already
     * on the main thread.
     */
    private final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            DefaultAppExecutors.this.postToMainThread(command);
        }
    };

    private final QueuedExecutor backgroundExecutor;

    public DefaultAppExecutors(Executor backgroundExecutor) {
        this.backgroundExecutor = new QueuedExecutor(backgroundExecutor);
    }

    @Override
    public Executor getMainExecutor() {
        return mainExecutor;
    }

    @Override
    public void executeOnBackground(Runnable command) {
        backgroundExecutor.execute(command);
    }

    public void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    @Override
    public QueuedExecutor getBackgroundExecutor() {
        return backgroundExecutor;
    }
}
