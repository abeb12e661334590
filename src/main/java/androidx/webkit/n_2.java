package androidx.webkit;

public interface n_2 {
    /**
     * The return type is a boxed Long, so implementations may return null.
     */
    Long getTotalTimeInUiThreadMillis();
}
