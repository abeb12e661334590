package app.proxy;

/**
 * The weighing of one ping run of the server list. A completed measurement always counts as a
 * success: a reply or connect faster than the clock's resolution (0 ms, e.g. on loopback) is
 * taken as 1 ms, because a delay of 0 marks a failed port.
 */
public class PingSession implements Weigher {

    @Override
    public long weightUdp(long delayMs) {
        return delayMs;
    }

    @Override
    public long weightTcp(long delayMs) {
        return delayMs;
    }

    @Override
    public long weighDelay(long delayMs) {
        return Math.max(delayMs, 1L);
    }

    @Override
    public long weighPluginDelay(long delayMs) {
        return Math.max(delayMs, 1L);
    }
}
