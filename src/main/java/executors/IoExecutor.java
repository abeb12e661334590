package executors;

import co.mellevel.lib.stat.executor.TaskExecutor;

import java.util.concurrent.Executor;

/**
 * Runs blocking work (network, disk) on the app's background pool.
 */
public class IoExecutor implements Executor {

    @Override
    public void execute(Runnable task) {
        TaskExecutor.getInstance().execute(task);
    }
}
