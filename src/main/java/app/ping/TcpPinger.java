/*
 * Measures TCP connect time to every port of every VPN server and writes weighted delays back onto
 * the ports and servers. setServers must run first and queues one entry per port. start then runs
 * a single round: runTest starts a non-blocking connect for each entry, polls all channels through
 * a Selector for up to 5 seconds, closes them and passes the entries to applyResults, after which
 * start unregisters the protected sockets. There is no retry and no payload; success is the
 * connect completing.
 */
package app.ping;

import app.proxy.Weigher;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util.Logger;

public class TcpPinger {
    /**
     * One entry per port across all servers, appended by setServers and never cleared.
     */
    private final List<TcpPingEntry> probes = new ArrayList<>();
    private final Weigher mWeigher;
    /**
     * Set by setServers and iterated by applyResults, so it must be set before start.
     */
    private List<VpnServer> servers;

    public TcpPinger(Weigher weigher) {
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
     * Sets each port's delay from its entry: end minus start time, weighted for plain or plugin
     * ports, or -1 when the entry never finished or finished without an end time. Each server then
     * drops ports through removeInvalidPorts, sorts the rest by Port's own ordering and takes the
     * first port's delay, or -1 when none remain.
     */
    private void applyResults() {
        for (TcpPingEntry entry : probes) {
            if (TcpPingEntry.isDone(entry)) {
                if (TcpPingEntry.getEndTime(entry) != 0) {
                    String protocol = TcpPingEntry.getServer(entry).protocol;
                    // Example: connect started at 5000 ms and seen complete at 5063 ms gives 63
                    // ms; the end time is taken when a poll notices the connection, so it includes
                    // the wait until that poll.
                    long latencyMs = TcpPingEntry.getEndTime(entry) - TcpPingEntry.getStartTime(entry);
                    long adjustedMs;

                    if (TextUtils.isEmpty(TcpPingEntry.getPort(entry).plugin)) {
                        Logger.info("TAG_tcp-ping", "original %s server %s/%s ping %d",
                                protocol,
                                TcpPingEntry.getPort(entry).host,
                                TcpPingEntry.getServer(entry).flag,
                                latencyMs);
                        adjustedMs = mWeigher.weighDelay(latencyMs);
                        Logger.info("TAG_tcp-ping", "weighted %s server %s/%s ping %d",
                                protocol,
                                TcpPingEntry.getPort(entry).host,
                                TcpPingEntry.getServer(entry).flag,
                                adjustedMs);
                    } else {
                        Logger.info("TAG_tcp-ping", "original %s plugin server %s/%s ping %d",
                                protocol,
                                TcpPingEntry.getPort(entry).host,
                                TcpPingEntry.getServer(entry).flag,
                                latencyMs);
                        adjustedMs = mWeigher.weighPluginDelay(latencyMs);
                        Logger.info("TAG_tcp-ping", "weighted %s plugin server %s/%s ping %d",
                                protocol,
                                TcpPingEntry.getPort(entry).host,
                                TcpPingEntry.getServer(entry).flag,
                                adjustedMs);
                    }

                    TcpPingEntry.getPort(entry).delay = adjustedMs;
                } else {
                    // A finished entry without an end time is one whose channel was neither
                    // connected nor pending, or whose connect threw.
                    TcpPingEntry.getPort(entry).delay = -1;
                }
            } else {
                TcpPingEntry.getPort(entry).delay = -1;
            }
        }

        for (VpnServer server : servers) {
            // Runs only after every port has its new delay, so the -1 values written above are
            // already in place.
            server.removeInvalidPorts();
            List<Port> ports = server.getTotalPorts();
            if (ports != null && !ports.isEmpty()) {
                Collections.sort(ports);
                server.delay = (int) ports.get(0).delay;
            } else {
                server.delay = -1;
            }
        }
    }

    private boolean allDone() {
        for (TcpPingEntry entry : probes) {
            if (!TcpPingEntry.isDone(entry)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Advances one connect and records when it completes. Already connected, or finishConnect
     * returning true, marks the entry done with an end time; a pending connect not yet finished
     * stays pending; a channel neither connected nor pending is marked done without an end time. A
     * throw, such as finishConnect reporting a refused connection, marks it done, closes the
     * channel and returns false so the caller cancels its key.
     */
    private boolean checkConnect(SocketChannel channel, TcpPingEntry entry) {
        if (TcpPingEntry.isDone(entry)) {
            return true;
        }
        try {
            if (channel.isConnected()) {
                TcpPingEntry.setDone(entry, true);
                TcpPingEntry.setEndTime(entry, System.currentTimeMillis());
                return true;
            }
            if (channel.isConnectionPending()) {
                if (channel.finishConnect()) {
                    TcpPingEntry.setDone(entry, true);
                    TcpPingEntry.setEndTime(entry, System.currentTimeMillis());
                }
            } else {
                TcpPingEntry.setDone(entry, true);
            }
            return true;
        } catch (Throwable th) {
            Logger.error("TAG_tcp-ping", channel.socket().getRemoteSocketAddress() + ":" + th.getMessage());
            TcpPingEntry.setDone(entry, true);
            closeQuietly(channel);
            return false;
        }
    }

    /**
     * One round lasting at most 5 seconds: setupChannels starts all connects, then each pass waits
     * up to 150 ms in select, clears the selected keys unread and checks every channel directly.
     * The loop ends early once all entries are done, the finally block closes the selector and
     * every channel whatever happened, and applyResults runs after it.
     */
    private void runTest() {
        Map<SocketChannel, TcpPingEntry> channelMap = new HashMap<>();
        Selector selector = null;

        try {
            selector = Selector.open();
            setupChannels(channelMap, selector);
            long endTime = System.currentTimeMillis() + 5000;

            while (System.currentTimeMillis() < endTime) {
                selector.select(150);
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                selectedKeys.clear();

                for (Map.Entry<SocketChannel, TcpPingEntry> entry : channelMap.entrySet()) {
                    if (entry.getKey() instanceof SocketChannel) {
                        if (!checkConnect(entry.getKey(), entry.getValue())) {
                            // The failed channel is already closed; cancelling its key keeps the
                            // selector from reporting it.
                            entry.getKey().keyFor(selector).cancel();
                        } else if (TcpPingEntry.isDone(entry.getValue())) {
                            SelectionKey doneKey = entry.getKey().keyFor(selector);
                            if (doneKey != null && doneKey.isValid()) {
                                // Clearing interest on a finished channel stops select from
                                // reporting it again, so later passes wait on the channels still
                                // connecting.
                                doneKey.interestOps(0);
                            }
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

            for (Map.Entry<SocketChannel, TcpPingEntry> entry : channelMap.entrySet()) {
                closeQuietly(entry.getKey());
            }
        }

        applyResults();
    }

    /**
     * Starts a non-blocking connect to the server host on each port's own port number. The start
     * time is set before the socket is registered with ACVpnService and connected, so that setup
     * counts in the latency. If any step throws, the channel is closed and left out of the map, so
     * its entry stays unfinished and ends with -1.
     */
    private void setupChannels(Map<SocketChannel, TcpPingEntry> channelMap, Selector selector) {
        for (TcpPingEntry entry : probes) {
            InetSocketAddress socketAddress = new InetSocketAddress(
                    TcpPingEntry.getServer(entry).host,
                    TcpPingEntry.getPort(entry).port);
            SocketChannel channel = null;

            try {
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                TcpPingEntry.setStartTime(entry, System.currentTimeMillis());
                ACVpnService.addProtectedTcpSocket(this, channel.socket());
                channel.connect(socketAddress);
                // OP_CONNECT wakes the selector when a connect completes; checkConnect still polls
                // all channels.
                channel.register(selector, SelectionKey.OP_CONNECT);
                channelMap.put(channel, entry);
            } catch (Throwable th) {
                Logger.info("TAG_tcp-ping", "TCP exception on " + socketAddress + ":" + th.getMessage());
                closeQuietly(channel);
            }
        }
    }

    /**
     * Keeps the list for applyResults and queues one entry per port of each server; a server with
     * null or no ports gets no entries and ends the round with delay -1.
     */
    public void setServers(List m, Context context) {
        this.servers = m;
        Iterator<VpnServer> serverIterator = this.servers.iterator();

        while (serverIterator.hasNext()) {
            VpnServer server = serverIterator.next();
            List<Port> ports = server.getTotalPorts();
            if (ports != null && !ports.isEmpty()) {
                for (Port port : ports) {
                    probes.add(new TcpPingEntry(server, port));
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
     * Timing state for one server port; done with an end time of 0 marks a connect that failed.
     */
    private static class TcpPingEntry {
        private final VpnServer server;
        private final Port port;
        private long startTime;
        private long endTime;
        private boolean done;

        TcpPingEntry(VpnServer vpnServer, Port port) {
            this.done = false;
            this.endTime = 0;
            this.server = vpnServer;
            this.port = port;
        }

        static long getEndTime(TcpPingEntry tcpPingEntry) {
            return tcpPingEntry.endTime;
        }

        static Port getPort(TcpPingEntry tcpPingEntry) {
            return tcpPingEntry.port;
        }

        static VpnServer getServer(TcpPingEntry tcpPingEntry) {
            return tcpPingEntry.server;
        }

        static long getStartTime(TcpPingEntry tcpPingEntry) {
            return tcpPingEntry.startTime;
        }

        static boolean isDone(TcpPingEntry tcpPingEntry) {
            return tcpPingEntry.done;
        }

        static void setEndTime(TcpPingEntry tcpPingEntry, long j) {
            tcpPingEntry.endTime = j;
        }

        static void setStartTime(TcpPingEntry tcpPingEntry, long j) {
            tcpPingEntry.startTime = j;
        }

        static void setDone(TcpPingEntry tcpPingEntry, boolean z) {
            tcpPingEntry.done = z;
        }
    }
}
