package androidx.webkit;

import java.util.concurrent.Executor;

public final class m_2 {
    public Executor a() {
        return a;
    }

    public boolean b() {
        return b;
    }

    private m_2(Executor executor, boolean enabled) {
        this.a = executor;
        this.b = enabled;
    }

    private final Executor a;
    private final boolean b;

    public static final class b_2 {
        public b_2(Executor executor) {
            this.a = executor;
        }

        /**
         * Each call builds a new immutable m_2 from the builder's current values.
         */
        public m_2 a() {
            return new m_2(a, b);
        }

        public b_2 b(boolean enabled) {
            this.b = enabled;
            return this;
        }

        /**
         * Defaults to true, so call b(false) before a() to disable it.
         */
        private boolean b = true;
        private final Executor a;
    }
}
