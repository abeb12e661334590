package app.task;

/**
 * Listener that a background task (the rewarded claim and sign tasks) holds weakly and tells of
 * its result. The result callbacks are added here as those tasks' calls are restored.
 */
public interface TaskListener {
}
