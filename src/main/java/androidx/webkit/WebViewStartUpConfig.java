/*
 * Immutable start-up settings for WebView: a background executor and whether the UI-thread
 * start-up tasks run, both fixed when the object is built. The private constructor leaves
 * Builder.build as the only way to make one.
 */
package androidx.webkit;

import java.util.concurrent.Executor;

public final class WebViewStartUpConfig {
    public Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public boolean shouldRunUiThreadStartUpTasks() {
        return shouldRunUiThreadStartUpTasks;
    }

    private WebViewStartUpConfig(Executor executor, boolean enabled) {
        this.backgroundExecutor = executor;
        this.shouldRunUiThreadStartUpTasks = enabled;
    }

    private final Executor backgroundExecutor;
    private final boolean shouldRunUiThreadStartUpTasks;

    public static final class Builder {
        /**
         * The executor must be given up front and has no setter; only the UI-thread flag can
         * change before build.
         */
        public Builder(Executor executor) {
            this.backgroundExecutor = executor;
        }

        /**
         * Each call builds a new immutable WebViewStartUpConfig from the builder's current values.
         */
        public WebViewStartUpConfig build() {
            return new WebViewStartUpConfig(backgroundExecutor, shouldRunUiThreadStartUpTasks);
        }

        public Builder setShouldRunUiThreadStartUpTasks(boolean enabled) {
            this.shouldRunUiThreadStartUpTasks = enabled;
            // Returning the builder allows chaining: new
            // Builder(executor).setShouldRunUiThreadStartUpTasks(false).build().
            return this;
        }

        /**
         * Defaults to true, so call setShouldRunUiThreadStartUpTasks(false) before build() to disable it.
         */
        private boolean shouldRunUiThreadStartUpTasks = true;
        private final Executor backgroundExecutor;
    }
}
