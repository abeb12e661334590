package co.mellevel.lib.stat.executor;

/** A task that tells the executor its place in the queue: a {@link Priority} ordinal. */
public interface PriorityTask {
    int getPriority();
}
