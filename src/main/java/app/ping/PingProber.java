/*
 * Measures UDP reply time to one randomly chosen port per VPN server by sending a short datagram
 * to the server's separate probe port and timing the first non-empty reply, which also carries a
 * JSON load value. setServers must run before start and builds one ProbeEntry per server that has
 * a probe port. Each round of runTest opens a channel for every entry still marked lost (delay
 * -1), polls them through a Selector for windowMs, then hands off to applyResults, which writes
 * weighted delays onto ports and servers. applyResults calls runTest again while entries are lost
 * and round is below maxRetries, so rounds run as nested calls on one thread sharing the probes
 * list and the round counter.
 */
package app.ping;

import app.proxy.Weigher;

import android.text.TextUtils;
import android.util.Log;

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

import org.json.JSONException;
import org.json.JSONObject;

public class PingProber {
    /**
     * Filled by setServers and never cleared; each entry's done flag and end time carry over from
     * one round to the next.
     */
    private final List<ProbeEntry> probes = new ArrayList<>();
    private final Weigher mWeigher;
    /**
     * Set by setServers and read by applyResults after every round, so it must be set before
     * start.
     */
    private List<VpnServer> servers;
    /**
     * Each PingProber keeps its own window and retry limit, set by its constructor.
     */
    private int windowMs = 500;
    private int maxRetries = 3;
    /**
     * Counts runTest calls; runTest increments it before probing, so the first round is 1. With
     * maxRetries 3 at most three rounds run, and with 0 one round still runs because start calls
     * runTest directly.
     */
    private int round;

    public PingProber(Weigher weigher, int probeTimeoutMs, int retries) {
        this.round = 0;
        this.mWeigher = weigher;
        windowMs = probeTimeoutMs;
        maxRetries = retries;
    }

    /**
     * Used during cleanup so that one failing close is printed rather than thrown and the
     * remaining channels still get closed; null is skipped because a channel may fail before open
     * returns.
     */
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
     * Turns entry timestamps into port delays, copies each server's first-port delay across the
     * server, then decides whether another round runs. An entry is lost if it never finished in
     * the window or finished without an end time (its channel failed); lost ports get -1, the same
     * marker setupChannels uses to choose which entries to probe next round.
     */
    private void applyResults() {
        int lostCount = 0;
        for (ProbeEntry entry : probes) {
            if (ProbeEntry.isDone(entry)) {
                if (ProbeEntry.getEndTime(entry) != 0) {
                    // Example: started at 10000 ms and replied at 10085 ms gives 85 ms before
                    // weighting.
                    long latencyMs = ProbeEntry.getEndTime(entry) - ProbeEntry.getStartTime(entry);
                    long adjustedMs;

                    // Ports without a plugin and ports with one are weighted by different Weigher
                    // methods; the raw and weighted values are logged only when debug logging is
                    // on.
                    if (TextUtils.isEmpty(ProbeEntry.getPort(entry).plugin)) {
                        if (Logger.isLoggable(Log.DEBUG)) {
                            Logger.info("TAG_probe-ping", "original %s server %s/%s ping %d load %d",
                                    ProbeEntry.getServer(entry).protocol,
                                    ProbeEntry.getPort(entry).host,
                                    ProbeEntry.getServer(entry).flag + "_" + ProbeEntry.getServer(entry).area,
                                    latencyMs, ProbeEntry.getServer(entry).load);
                        }
                        adjustedMs = mWeigher.weighDelay(latencyMs);
                        if (Logger.isLoggable(Log.DEBUG)) {
                            Logger.info("TAG_probe-ping", "weighted %s server %s/%s ping %d load %d",
                                    ProbeEntry.getServer(entry).protocol,
                                    ProbeEntry.getPort(entry).host,
                                    ProbeEntry.getServer(entry).flag + "_" + ProbeEntry.getServer(entry).area,
                                    adjustedMs, ProbeEntry.getServer(entry).load);
                        }
                    } else {
                        if (Logger.isLoggable(Log.DEBUG)) {
                            Logger.info("TAG_probe-ping", "original %s plugin server %s/%s ping %d load %d",
                                    ProbeEntry.getServer(entry).protocol,
                                    ProbeEntry.getPort(entry).host,
                                    ProbeEntry.getServer(entry).flag + "_" + ProbeEntry.getServer(entry).area,
                                    latencyMs, ProbeEntry.getServer(entry).load);
                        }
                        adjustedMs = mWeigher.weighPluginDelay(latencyMs);
                        if (Logger.isLoggable(Log.DEBUG)) {
                            Logger.info("TAG_probe-ping", "weighted %s plugin server %s/%s ping %d load %d",
                                    ProbeEntry.getServer(entry).protocol,
                                    ProbeEntry.getPort(entry).host,
                                    ProbeEntry.getServer(entry).flag + "_" + ProbeEntry.getServer(entry).area,
                                    adjustedMs, ProbeEntry.getServer(entry).load);
                        }
                    }
                    // The weighted value is what the server copy below reads, and because it is
                    // not -1 it keeps this entry out of the next round's setup.
                    ProbeEntry.getPort(entry).delay = adjustedMs;
                } else {
                    ProbeEntry.getPort(entry).delay = -1;
                    lostCount++;
                }
            } else {
                ProbeEntry.getPort(entry).delay = -1;
                lostCount++;
            }
        }

        // Every port of a server, and the server itself, takes the delay of the first port in
        // getTotalPorts, so one probe result stands for the whole server. A server whose first
        // port was never probed keeps what that port holds, such as the 500 from setServers; a
        // server with no ports gets -1.
        for (VpnServer server : servers) {
            List<Port> ports = server.getTotalPorts();
            if (ports != null && !ports.isEmpty()) {
                server.delay = (int) ports.get(0).delay;
                for (int j = 0; j < ports.size(); j++) {
                    ports.get(j).delay = server.delay;
                }
            } else {
                server.delay = -1;
            }
        }

        // Probe the lost entries again until the retry limit is reached
        if (round < maxRetries && lostCount > 0) {
            Logger.debug("TAG_probe-ping", "当前测试第%d次，有%d个丢包的", round, lostCount);
            // The nested round reopens channels only for entries still at -1 and ends by calling
            // applyResults again, so the recursion depth is bounded by maxRetries.
            runTest();
        } else if (lostCount == 0) {
            Logger.debug("TAG_probe-ping", "探针接口全部成功");
        } else {
            Logger.debug("TAG_probe-ping", "探针接口还是有丢包的");
            for (VpnServer server : servers) {
                if (server.delay == -1) {
                    Logger.info("TAG_probe-ping", "%s 探针接口还是有丢包的 丢包信息： %s/%s",
                            server.protocol, server.host, server.flag + "_" + server.area);
                }
            }
        }
    }

    /**
     * Reads the numeric "load" field from the reply as JSON. A missing field, a zero or negative
     * value, or text that is not a JSON object gives -1; otherwise the value is truncated, so
     * {"load": 37.8} gives 37.
     */
    private int parseLoad(String s) {
        double ran;
        try {
            ran = new JSONObject(s).optDouble("load", 0);
        } catch (JSONException e) {
            e.printStackTrace();
            ran = -1;
        }
        if (ran <= 0) {
            return -1;
        }
        return (int) ran;
    }

    /**
     * True when every entry has finished, including entries finished by failure or in an earlier
     * round; with no entries it is true at once, so runTest leaves its loop after the first pass.
     */
    private boolean allDone() {
        for (ProbeEntry entry : probes) {
            if (!ProbeEntry.isDone(entry)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Polls one channel without blocking. A non-empty read marks the entry done, stores the parsed
     * load on its server and records the end time; an empty read leaves it pending. Returns false
     * only when the channel is not connected or the outer check throws, and the caller then
     * cancels the key; an error inside the read is logged and the entry stays pending.
     */
    private boolean readReply(DatagramChannel channel, ProbeEntry entry) {
        if (ProbeEntry.isDone(entry)) {
            return true;
        }

        try {
            if (!channel.isConnected()) {
                return false;
            }

            try {
                // A fresh 512-byte buffer per poll; a datagram longer than that is cut off, and
                // the cut text may then fail JSON parsing, giving a load of -1.
                ByteBuffer buffer = ByteBuffer.allocate(512);
                buffer.clear();
                channel.read(buffer);
                // flip limits decoding to the bytes actually read, so when no datagram was waiting
                // the text is empty and the entry stays pending.
                buffer.flip();
                String s = StandardCharsets.UTF_8.decode(buffer).toString();
                if (!s.isEmpty()) {
                    ProbeEntry.setDone(entry, true);
                    ProbeEntry.getServer(entry).load = parseLoad(s);
                    ProbeEntry.setEndTime(entry, System.currentTimeMillis());

                    if (Logger.isLoggable(Log.DEBUG)) {
                        Logger.debug("TAG_probe-ping", "sss = %s   aa = %s   ip = %s   testport = %d",
                                s,
                                ProbeEntry.getServer(entry).country + ProbeEntry.getServer(entry).area,
                                ProbeEntry.getPort(entry).host,
                                ProbeEntry.getProbePort(entry));
                    }
                }
            } catch (Exception e) {
                Logger.error("TAG_probe-ping", "processUdp: " + e.getMessage());
            }
            return true;
        } catch (Throwable th) {
            Logger.error("TAG_probe-ping", channel.socket().getRemoteSocketAddress() + ":" + th.getMessage());
            // Marked done without an end time, so applyResults counts it as lost.
            ProbeEntry.setDone(entry, true);
            closeQuietly(channel);
            return false;
        }
    }

    /**
     * One probe round: opens channels for lost entries, then for up to windowMs polls every
     * channel each time select returns or its 150 ms wait ends, stopping early once all entries
     * are done. The selected-key set is cleared unread because readReply checks each channel
     * directly. The finally block closes the selector and channels and unregisters this prober's
     * sockets before applyResults, which may start the next round.
     */
    private void runTest() {
        Logger.debug("TAG_probe-ping", "runTest 第 %d 次", ++round);

        Map<DatagramChannel, ProbeEntry> channelMap = new HashMap<>();
        Selector selector = null;

        try {
            selector = Selector.open();
            setupChannels(channelMap, selector);

            // Example: with windowMs 500 and setup ending at 20000 ms, no pass starts after 20500
            // ms, though the last select may wait up to 150 ms past that.
            long endTime = System.currentTimeMillis() + windowMs;

            while (System.currentTimeMillis() < endTime) {
                selector.select(150);
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                selectedKeys.clear();

                for (Map.Entry<DatagramChannel, ProbeEntry> entry : channelMap.entrySet()) {
                    if (entry.getKey() instanceof DatagramChannel) {
                        if (!readReply(entry.getKey(), entry.getValue())) {
                            // Cancelling stops the selector from reporting this channel; the map
                            // entry stays, is still visited each pass, and is closed in finally.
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

            for (Map.Entry<DatagramChannel, ProbeEntry> entry : channelMap.entrySet()) {
                closeQuietly(entry.getKey());
            }

            // Removes the sockets that setupChannels registered under this prober, so each round
            // clears its own registrations before a later round adds new ones.
            ACVpnService.removeProtectedSockets(this);
        }

        applyResults();
    }

    /**
     * Opens, connects and sends on a non-blocking UDP channel for each entry whose port delay is
     * -1, so later rounds touch only lost entries. A channel that fails at any step is closed and
     * left out of the map, so its entry never finishes in this round and counts as lost.
     */
    private void setupChannels(Map<DatagramChannel, ProbeEntry> channelMap, Selector selector) {
        for (ProbeEntry entry : probes) {
            if (ProbeEntry.getPort(entry).delay == -1) {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("TAG_probe-ping", "setupChannels 第 %d 次, host = %s",
                            round, ProbeEntry.getServer(entry).host);
                }

                InetSocketAddress socketAddress = new InetSocketAddress(
                        ProbeEntry.getServer(entry).host,
                        ProbeEntry.getProbePort(entry));
                DatagramChannel channel = null;

                try {
                    channel = DatagramChannel.open();
                    channel.configureBlocking(false);
                    // The start time is taken before registration and connect, so that setup time
                    // is part of the measured latency.
                    ProbeEntry.setStartTime(entry, System.currentTimeMillis());
                    // Registered under this prober as key, matching the
                    // removeProtectedSockets(this) call at the end of runTest.
                    ACVpnService.addProtectedUdpSocket(this, channel.socket());
                    channel.connect(socketAddress);
                    channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    // The two-byte "00" payload is the probe; the reply parsed in readReply
                    // carries the load value.
                    channel.write(ByteBuffer.wrap("00".getBytes(StandardCharsets.UTF_8)));
                    channelMap.put(channel, entry);
                } catch (Throwable th) {
                    Logger.info("TAG_probe-ping", "UDP exception on " + socketAddress + ":" + th.getMessage());
                    closeQuietly(channel);
                }
            }
        }
    }

    /**
     * Takes a raw list whose elements are cast to VpnServer, keeps it for applyResults, and picks
     * one port per server by shuffling its port list and taking the first. A probe port of 0 or
     * more adds a ProbeEntry and marks the chosen port -1 so the first round probes it; a negative
     * probe port gives that port a fixed 500 instead. Entries are appended, so a second call keeps
     * the earlier ones.
     */
    public void setServers(List m) {
        Logger.debug("TAG_probe-ping", "setServer");
        this.servers = m;
        Iterator iterator = this.servers.iterator();
        while (iterator.hasNext()) {
            VpnServer server = (VpnServer) iterator.next();
            List<Port> ports = server.getTotalPorts();
            if (ports != null && !ports.isEmpty()) {
                Collections.shuffle(ports);
                Port port = ports.get(0);
                int probePort = server.probePorts.getPort();
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("TAG_probe-ping", "get probehost = %s,  probePort = %d",
                            server.host,
                            probePort);
                }
                if (probePort >= 0) {
                    port.delay = -1;
                    this.probes.add(new ProbeEntry(server, port, probePort));
                } else {
                    port.delay = 500;
                }
            }
        }
    }

    /**
     * Runs the first round; further rounds follow from applyResults on the same thread, so this
     * returns only after the last round finishes.
     */
    public void start() {
        runTest();
    }

    /**
     * State for one server's probe: the port whose delay it sets, the separate port the datagram
     * goes to, start and end times, and a done flag. Done with an end time of 0 means the channel
     * failed; all access goes through the static helpers below.
     */
    private static class ProbeEntry {
        private final VpnServer server;
        private final Port port;
        private final int probePort;
        private long startTime;
        private long endTime;
        private boolean done = false;

        ProbeEntry(VpnServer vpnServer, Port port, int probePort) {
            this.endTime = 0;
            this.server = vpnServer;
            this.port = port;
            this.probePort = probePort;
        }

        static long getEndTime(ProbeEntry probeEntry) {
            return probeEntry.endTime;
        }

        static Port getPort(ProbeEntry probeEntry) {
            return probeEntry.port;
        }

        static VpnServer getServer(ProbeEntry probeEntry) {
            return probeEntry.server;
        }

        static long getStartTime(ProbeEntry probeEntry) {
            return probeEntry.startTime;
        }

        static boolean isDone(ProbeEntry probeEntry) {
            return probeEntry.done;
        }

        static int getProbePort(ProbeEntry probeEntry) {
            return probeEntry.probePort;
        }

        static void setEndTime(ProbeEntry probeEntry, long j) {
            probeEntry.endTime = j;
        }

        static void setStartTime(ProbeEntry probeEntry, long j) {
            probeEntry.startTime = j;
        }

        static void setDone(ProbeEntry probeEntry, boolean z) {
            probeEntry.done = z;
        }

    }
}
