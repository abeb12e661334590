package executors;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * The process-wide executors: a serial task runner, an IO executor and the main thread executor.
 */
public class ExecutorProvider {
    private static final ExecutorProvider INSTANCE = new ExecutorProvider();

    private final TaskRunner taskRunner = new TaskRunner();
    private final IoExecutor ioExecutor = new IoExecutor();
    private final Executor executor = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable task) {
            handler.post(task);
        }
    };

    private ExecutorProvider() {
    }

    public static ExecutorProvider getInstance() {
        return INSTANCE;
    }

    public TaskRunner getTaskRunner() {
        return taskRunner;
    }

    public IoExecutor getIoExecutor() {
        return ioExecutor;
    }

    public Executor getExecutor() {
        return executor;
    }
}
