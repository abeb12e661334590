/*
 * Receives one latency measurement in milliseconds, or -1 when it failed.
 */
package app.support;

public interface LatencyCallback {
    void onLatency(int latency);
}
