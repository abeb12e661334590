package executors;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on a single background thread, so state that belongs to that
 * thread needs no locks.
 */
public class TaskRunner {
    private volatile Thread thread;
    private final ExecutorService service = Executors.newSingleThreadExecutor(runnable -> {
        Thread t = new Thread(runnable, "TaskRunner");
        t.setDaemon(true);
        thread = t;
        return t;
    });

    public void execute(Runnable task) {
        service.execute(task);
    }

    /**
     * Throws when called on any thread other than the runner's own.
     */
    public void checkThread() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Must be called on the TaskRunner thread, not "
                    + Thread.currentThread().getName());
        }
    }

    public boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
