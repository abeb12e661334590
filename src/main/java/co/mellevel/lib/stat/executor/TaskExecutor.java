/*
 * Runs the app's background work on a pool of four threads. execute wraps each task in a Queued
 * carrying its priority and a number from a shared counter. Tasks that wait for a free thread sit
 * in a priority queue, ordered by Queued.compareTo. Threads that stay idle for 30 seconds end.
 */
package co.mellevel.lib.stat.executor;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The app's background tasks. Queued tasks run by priority (a {@link PriorityTask}'s, else
 * NORMAL), and in the order they came within one priority.
 */
public final class TaskExecutor {

    private static final int THREADS = 4;
    private static volatile TaskExecutor instance;

    private final AtomicLong sequence = new AtomicLong();
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());

    private TaskExecutor() {
        // Lets even the four core threads end after 30 idle seconds, so an idle app keeps no
        // threads; the next execute starts new ones.
        pool.allowCoreThreadTimeOut(true);
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable task) {
        // A plain Runnable gets NORMAL's ordinal, 1, so it runs after HIGH (2) and before LOW (0).
        int priority = task instanceof PriorityTask ? ((PriorityTask) task).getPriority() : Priority.NORMAL.ordinal();
        pool.execute(new Queued(task, priority, sequence.getAndIncrement()));
    }

    private static final class Queued implements Runnable, Comparable<Queued> {
        final Runnable task;
        final int priority;
        final long order;

        Queued(Runnable task, int priority, long order) {
            this.task = task;
            this.priority = priority;
            this.order = order;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(Queued other) {
            if (priority != other.priority) {
                // The arguments are swapped so the higher priority sorts first: HIGH (2) against
                // LOW (0) gives a negative result.
                return Integer.compare(other.priority, priority);
            }
            // Within one priority the lower sequence number, the task queued earlier, comes out of
            // the queue first.
            return Long.compare(order, other.order);
        }
    }
}
