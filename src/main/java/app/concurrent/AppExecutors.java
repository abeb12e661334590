/*
 * Contract for sending work either to the main thread or to a background QueuedExecutor.
 */
package app.concurrent;

import executor.QueuedExecutor;

import java.util.concurrent.Executor;

public interface AppExecutors {
    Executor getMainExecutor();

    void executeOnBackground(Runnable command);

    QueuedExecutor getBackgroundExecutor();
}
