/* Stand-in for Lottie (not served here): only the members the app calls. */
package com.airbnb.lottie;

public final class LottieResult<V> {
    private final V value;

    LottieResult(V value) {
        this.value = value;
    }

    /** Null when loading failed. */
    public V getValue() {
        return value;
    }
}
