/*
 * Measures UDP reply time for every port of every VPN server by sending a short datagram to each
 * port and timing the first reply, then writes weighted delays back onto the ports and servers.
 * setServers must run first and queues one entry per port. start runs a single round: runTest
 * opens and sends on every channel, polls them through a Selector for up to 5 seconds, closes them
 * and passes the entries to applyResults, then start unregisters the protected sockets. There is
 * no retry, so a port that does not answer within the window gets -1.
 */
package app.ping;

import app.proxy.Weigher;

import android.text.TextUtils;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util.Logger;

public class UdpPinger {
    /**
     * One entry per port across all servers, appended by setServers and never cleared.
     */
    private final List<UdpPingEntry> probes = new ArrayList<>();
    private final Weigher mWeigher;
    /**
     * Set by setServers and iterated by applyResults, so it must be set before start.
     */
    private List<VpnServer> servers;

    public UdpPinger(Weigher weigher) {
        this.mWeigher = weigher;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Converts each entry's times into a weighted port delay, with plain and plugin ports weighted
     * by different Weigher methods, or -1 when the entry never finished or finished without an end
     * time because its channel failed. Servers then drop ports via removeInvalidPorts, sort the
     * rest by Port's ordering and take the first delay, or -1 when none remain.
     */
    private void applyResults() {
        for (UdpPingEntry entry : probes) {
            if (UdpPingEntry.isDone(entry)) {
                if (UdpPingEntry.getEndTime(entry) != 0) {
                    String protocol = UdpPingEntry.getServer(entry).protocol;
                    // Example: sent at 8000 ms and reply read at 8120 ms gives 120 ms before
                    // weighting.
                    long latencyMs = UdpPingEntry.getEndTime(entry) - UdpPingEntry.getStartTime(entry);
                    long adjustedMs;

                    if (TextUtils.isEmpty(UdpPingEntry.getPort(entry).plugin)) {
                        Logger.info("TAG_udp-ping", "original %s server %s/%s ping %d",
                                protocol,
                                UdpPingEntry.getPort(entry).host,
                                UdpPingEntry.getServer(entry).flag,
                                latencyMs);
                        adjustedMs = mWeigher.weighDelay(latencyMs);
                        Logger.info("TAG_udp-ping", "weighted %s server %s/%s ping %d",
                                protocol,
                                UdpPingEntry.getPort(entry).host,
                                UdpPingEntry.getServer(entry).flag,
                                adjustedMs);
                    } else {
                        Logger.info("TAG_udp-ping", "original %s plugin server %s/%s ping %d",
                                protocol,
                                UdpPingEntry.getPort(entry).host,
                                UdpPingEntry.getServer(entry).flag,
                                latencyMs);
                        adjustedMs = mWeigher.weighPluginDelay(latencyMs);
                        Logger.info("TAG_udp-ping", "weighted %s plugin server %s/%s ping %d",
                                protocol,
                                UdpPingEntry.getPort(entry).host,
                                UdpPingEntry.getServer(entry).flag,
                                adjustedMs);
                    }

                    UdpPingEntry.getPort(entry).delay = adjustedMs;
                } else {
                    UdpPingEntry.getPort(entry).delay = -1;
                }
            } else {
                UdpPingEntry.getPort(entry).delay = -1;
            }
        }

        for (VpnServer server : servers) {
            server.removeInvalidPorts();
            List<Port> ports = server.getTotalPorts();
            if (ports != null && !ports.isEmpty()) {
                // Sorting reorders the list returned by getTotalPorts, and the server delay is
                // read from its first element after the sort.
                Collections.sort(ports);
                server.delay = (int) ports.get(0).delay;
            } else {
                server.delay = -1;
            }
        }
    }

    /**
     * True once every entry has finished, whether by reply or by failure; with no entries it is
     * true at once.
     */
    private boolean allDone() {
        for (UdpPingEntry entry : probes) {
            if (!UdpPingEntry.isDone(entry)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The entry finishes on the first poll where a reply datagram is read from the connected
     * channel, so the measured time runs from setup to that poll.
     */
    private boolean checkReply(DatagramChannel channel, UdpPingEntry entry) {
        if (UdpPingEntry.isDone(entry)) {
            return true;
        }
        try {
            if (channel.isConnected()) {
                // A read of 0 bytes means no datagram was waiting, so the entry stays pending; a
                // reply of any length ends it, with bytes past 1024 dropped.
                if (channel.read(ByteBuffer.allocate(1024)) > 0) {
                    UdpPingEntry.setDone(entry, true);
                    UdpPingEntry.setEndTime(entry, System.currentTimeMillis());
                }
                return true;
            }
            // An unconnected channel makes the caller cancel its key while the entry stays
            // unfinished, so it ends with -1.
            return false;
        } catch (Throwable th) {
            Logger.error("TAG_udp-ping", channel.socket().getRemoteSocketAddress() + ":" + th.getMessage());
            // A failed read or check marks the entry done without an end time, so applyResults
            // gives the port -1.
            UdpPingEntry.setDone(entry, true);
            closeQuietly(channel);
            return false;
        }
    }

    /**
     * One round lasting at most 5 seconds: setupChannels opens and sends on every channel, then
     * each pass waits up to 150 ms in select, clears the selected keys unread and checks every
     * channel directly. The loop ends early once all entries are done; the finally block closes
     * the selector and every channel, and applyResults runs after it.
     */
    private void runTest() {
        Map<DatagramChannel, UdpPingEntry> channelMap = new HashMap<>();
        Selector selector = null;

        try {
            selector = Selector.open();
            setupChannels(channelMap, selector);
            long endTime = System.currentTimeMillis() + 5000;

            while (System.currentTimeMillis() < endTime) {
                selector.select(150);
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                selectedKeys.clear();

                for (Map.Entry<DatagramChannel, UdpPingEntry> entry : channelMap.entrySet()) {
                    if (entry.getKey() instanceof DatagramChannel) {
                        if (!checkReply(entry.getKey(), entry.getValue())) {
                            entry.getKey().keyFor(selector).cancel();
                        }
                    }
                }

                if (allDone()) {
                    break;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            if (selector != null) {
                closeQuietly(selector);
            }

            for (Map.Entry<DatagramChannel, UdpPingEntry> entry : channelMap.entrySet()) {
                closeQuietly(entry.getKey());
            }
        }

        applyResults();
    }

    /**
     * Opens a non-blocking channel per entry, connected to the server host on the port's own
     * number, so reads accept datagrams only from that address. If any step throws, the channel is
     * closed and left out of the map, so its entry stays unfinished and ends with -1.
     */
    private void setupChannels(Map<DatagramChannel, UdpPingEntry> channelMap, Selector selector) {
        for (UdpPingEntry entry : probes) {
            InetSocketAddress socketAddress = new InetSocketAddress(
                    UdpPingEntry.getServer(entry).host,
                    UdpPingEntry.getPort(entry).port);
            DatagramChannel channel = null;

            try {
                channel = DatagramChannel.open();
                channel.configureBlocking(false);
                // The start time is taken before registration and connect, so that setup time is
                // part of the measured reply time.
                UdpPingEntry.setStartTime(entry, System.currentTimeMillis());
                ACVpnService.addProtectedUdpSocket(this, channel.socket());
                channel.connect(socketAddress);
                channel.register(selector, SelectionKey.OP_READ);
                // "00" is sent once, and checkReply reads the reply to it.
                channel.write(ByteBuffer.wrap("00".getBytes(StandardCharsets.UTF_8)));
                channelMap.put(channel, entry);
            } catch (Throwable th) {
                Logger.info("TAG_udp-ping", "UDP exception on " + socketAddress + ":" + th.getMessage());
                closeQuietly(channel);
            }
        }
    }

    /**
     * Keeps the list for applyResults and queues one entry per port of each server; a server with
     * null or no ports gets no entries and ends the round with delay -1.
     */
    public void setServers(List m) {
        this.servers = m;
        Iterator<VpnServer> serverIterator = this.servers.iterator();

        while (serverIterator.hasNext()) {
            VpnServer server = serverIterator.next();
            List<Port> ports = server.getTotalPorts();
            if (ports != null && !ports.isEmpty()) {
                for (Port port : ports) {
                    probes.add(new UdpPingEntry(server, port));
                }
            }
        }
    }

    /**
     * Blocks for the whole round, then removes the sockets setupChannels registered under this
     * pinger.
     */
    public void start() {
        runTest();
        ACVpnService.removeProtectedSockets(this);
    }

    /**
     * Timing state for one server port; done with an end time of 0 marks a channel that failed.
     */
    private static class UdpPingEntry {
        private final VpnServer server;
        private final Port port;
        private long startTime;
        private long endTime;
        private boolean done;

        UdpPingEntry(VpnServer vpnServer, Port port) {
            this.done = false;
            this.endTime = 0;
            this.server = vpnServer;
            this.port = port;
        }

        static long getEndTime(UdpPingEntry udpPingEntry) {
            return udpPingEntry.endTime;
        }

        static Port getPort(UdpPingEntry udpPingEntry) {
            return udpPingEntry.port;
        }

        static VpnServer getServer(UdpPingEntry udpPingEntry) {
            return udpPingEntry.server;
        }

        static long getStartTime(UdpPingEntry udpPingEntry) {
            return udpPingEntry.startTime;
        }

        static boolean isDone(UdpPingEntry udpPingEntry) {
            return udpPingEntry.done;
        }

        static void setEndTime(UdpPingEntry udpPingEntry, long j) {
            udpPingEntry.endTime = j;
        }

        static void setStartTime(UdpPingEntry udpPingEntry, long j) {
            udpPingEntry.startTime = j;
        }

        static void setDone(UdpPingEntry udpPingEntry, boolean z) {
            udpPingEntry.done = z;
        }
    }
}
