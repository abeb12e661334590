package co.mellevel.lib.stat.executor;

/** How soon a queued task runs: a higher ordinal runs first. */
public enum Priority {
    LOW, NORMAL, HIGH
}
