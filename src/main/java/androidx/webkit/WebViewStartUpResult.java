/*
 * Declares one accessor for the total UI-thread startup time in milliseconds.
 */
package androidx.webkit;

public interface WebViewStartUpResult {
    Long getTotalTimeInUiThreadMillis();
}
