package app.proxy;

/**
 * Turns a measured latency (ms) into the delay a server is ranked by. PingManager weighs its
 * OpenVPN handshake round trips per transport; UdpPinger, TcpPinger and PingProber weigh connect
 * and probe times, with a separate rule for ports that run through a plugin.
 */
public interface Weigher {
    long weightUdp(long delayMs);

    long weightTcp(long delayMs);

    long weighDelay(long delayMs);

    long weighPluginDelay(long delayMs);
}
