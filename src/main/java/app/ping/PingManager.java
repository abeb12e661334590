/*
 * Measures round-trip delay and answer rate for each port of a set of VPN servers by sending short
 * ID-stamped packets over non-blocking UDP and TCP channels polled through one Selector.
 * pingServer or pingServers must run first: they store the server list and build one PortPinger
 * per udp or tcp port in the shared pinger lists. start then opens and registers every channel,
 * polls them all for up to about five seconds or until every pinger has all its replies, and
 * closes them. Finally each port gets its answer rate and mean delay, and each server gets its
 * best port's delay after the Weigher adjusts it.
 */
package app.ping;

import app.proxy.Weigher;
import app.util.Logger;

import android.util.Log;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Measure server ping
 * */
public class PingManager {
    /**
     * Turns the raw delay of a server's best port into the value stored on the server, with
     * separate rules for UDP and TCP.
     */
    private final Weigher weigher;
    /**
     * Servers whose delay is written at the end of a run; updateAllDelays iterates it, so it must
     * be set by pingServer or pingServers before start.
     */
    private List servers;
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
    /**
     * Pinger lists are only appended to by addPorts and are read during registration, polling and
     * the final delay pass.
     */
    private final List udpPingers = new ArrayList();
    private final List tcpPingers = new ArrayList();
    private static final Random random = new Random(System.currentTimeMillis());

    public PingManager(Weigher mockPingRepository) {
        this.weigher = mockPingRepository;
    }

    static String hexString(byte[] data, int length) {
        return formatHex(data, length);
    }

    static Random getRandom() {
        return random;
    }

    static ByteBuffer makePacket(long l) {
        return makePingPacket(l);
    }

    static byte[] toByteArray(long i) {
        return encodeLong(i);
    }

    static void applyObscure(ByteBuffer byteBuffer, String string, int i) {
        xorWithKey(byteBuffer, string, i);
    }

    /**
     * Clears each port's stored result with setDelay(0, 0L) before pinging; the proto match is
     * exact lowercase, so ports with any other value get no pinger.
     */
    private void addPorts(VpnServer vpnServer, List ports) {
        Iterator iterator = ports.iterator();

        while (iterator.hasNext()) {
            Port port = (Port) iterator.next();
            port.setDelay(0, 0L);
            if ("udp".equals(port.proto)) {
                this.addUdpPort(vpnServer, port);
            } else if ("tcp".equals(port.proto)) {
                this.addTcpPort(vpnServer, port);
            }
        }

    }

    /**
     * TCP ports get two samples, sent one after another on the same connection.
     */
    private void addTcpPort(VpnServer vpnServer, Port port) {
        this.tcpPingers.add(new PingManager.PortPinger(vpnServer, port, 2));
    }

    /**
     * UDP ports get five samples, paced by pingUdp.
     */
    private void addUdpPort(VpnServer vpnServer, Port port) {
        this.udpPingers.add(new PingManager.PortPinger(vpnServer, port, 5));
    }

    /**
     * Each byte becomes two uppercase hex digits plus a space, so 0x3C renders as "3C " and the
     * result is always three times length characters.
     */
    private static String formatHex(byte[] data, int length) {
        char[] buf = new char[length * 3];

        for (int j = 0; j < length; ++j) {
            int v = data[j] & 255;
            buf[j * 3] = hexDigits[v >>> 4];
            buf[j * 3 + 1] = hexDigits[v & 15];
            buf[j * 3 + 2] = 32;
        }

        return new String(buf);
    }

    /**
     * Reads the bytes as a big-endian long; callers pass exactly eight bytes, which getLong needs
     * after the flip sets the limit to what was written.
     */
    private static long bytesToLong(byte[] b) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(b, 0, b.length);
        ((Buffer) buffer).flip();//need flip
        return buffer.getLong();
    }

    /**
     * Sorts the remaining ports by Port's own ordering and treats the first as the server's
     * result; a server left with no ports gets delay -1.
     */
    private void updateDelay(VpnServer server) {
        server.removeInvalidPorts();
        if (server.getTotalPorts() != null && server.getTotalPorts().size() != 0) {
            Collections.sort(server.getTotalPorts());
            long delay = server.getTotalPorts().get(0).delay;
            Port p = server.getTotalPorts().get(0);
            if ("udp".equalsIgnoreCase(p.proto)) {
                Logger.warn("TAG_ov-mock-ping", "original ov server %s/%s udp ping %d", p.host, server.flag, delay);
                // The weighted value, not the measured one, is what ends up in server.delay after
                // the int cast.
                delay = weigher.weightUdp(delay);
                Logger.warn("TAG_ov-mock-ping", "weighted ov server %s/%s udp ping %d", p.host, server.flag, delay);
            } else {
                Logger.warn("TAG_ov-mock-ping", "original ov server %s/%s tcp ping %d", p.host, server.flag, delay);
                delay = weigher.weightTcp(delay);
                Logger.warn("TAG_ov-mock-ping", "weighted ov server %s/%s tcp ping %d", p.host, server.flag, delay);
            }
            server.delay = (int) delay;
        } else {
            server.delay = -1;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a 14-byte packet: a marker byte, the eight-byte big-endian id in bytes 1 to 8, then
     * five zero bytes; position stays 0 and limit 14, so the whole array is written.
     */
    private static ByteBuffer makePingPacket(long u) {
        byte[] idData = encodeLong(u);
        byte[] zeros = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        ByteBuffer r = ByteBuffer.allocate(idData.length + 1 + zeros.length);
        byte[] data = r.array();
        data[0] = 56;
        System.arraycopy(idData, 0, data, 1, idData.length);
        System.arraycopy(zeros, 0, data, idData.length + 1, zeros.length);
        return r;
    }

    /**
     * With a key, un-XORs from offset onward and then skips any zero bytes right after offset
     * before copying; without a key it returns the bytes from offset to the limit unchanged. TCP
     * passes offset 2 to skip the length prefix.
     */
    private static byte[] readObscured(ByteBuffer byteBuffer, String obscureKey, int offset) {
        byte[] data = byteBuffer.array();
        if (obscureKey != null) {
            // read obscure
            xorWithKey(byteBuffer, obscureKey, offset);

            int zeroCount = offset;
            for (int i = offset; i < byteBuffer.limit(); ++i) {
                if (data[i] != 0) {
                    break;
                }
                ++zeroCount;
            }
            offset = zeroCount;
        }

        return Arrays.copyOfRange(data, offset, byteBuffer.limit());
    }

    /**
     * Pingers already marked finished got their delay in allPingsDone, so only the rest are
     * applied here, including those that timed out with partial replies.
     */
    private void updateAllDelays() {
        Iterator iterator = this.udpPingers.iterator();
        while (iterator.hasNext()) {
            PingManager.PortPinger pinger = (PingManager.PortPinger) iterator.next();
            pinger.logStats("UDP");
            if (!PortPinger.isFinished(pinger)) {
                applyDelay(pinger);
            }
        }

        iterator = this.tcpPingers.iterator();
        while (iterator.hasNext()) {
            PingManager.PortPinger pinger = (PingManager.PortPinger) iterator.next();
            pinger.logStats("TCP");
            if (!PortPinger.isFinished(pinger)) {
                applyDelay(pinger);
            }
        }

        // Server delays are computed last because updateDelay sorts ports by the values just set.
        iterator = this.servers.iterator();
        while (iterator.hasNext()) {
            updateDelay((VpnServer) iterator.next());
        }

    }

    /**
     * Returns 0 for anything it cannot parse; since no sample id is ever 0, recordReply then
     * ignores the reply.
     */
    private static long parseId(byte[] b) {
        if (b != null && b.length != 0) {
            // The shift is on a signed byte, so first bytes 64 to 71 give 8 and 40 to 47 give 5;
            // negative bytes give negative values and are rejected.
            int t = b[0] >> 3;
            if (t != 8 && t != 5) {
                return 0L;
            } else if (b.length < 22) {
                return 0L;
            } else {
                // The id sits at bytes 14 to 21 of the reply, so replies shorter than 22 bytes are
                // refused above.
                long id = bytesToLong(Arrays.copyOfRange(b, 14, 22));
                return id;
            }
        } else {
            return 0L;
        }
    }

    /**
     * Marks each pinger whose samples are all answered as finished and stores its result at once;
     * returns true only when no pinger is still waiting, and true immediately if both lists are
     * empty.
     */
    private boolean allPingsDone() {
        boolean done = true;
        Iterator iterator = this.udpPingers.iterator();

        PingManager.PortPinger pinger;
        while (iterator.hasNext()) {
            pinger = (PingManager.PortPinger) iterator.next();
            if (pinger.finished) {
                continue;
            }

            if (!pinger.allReceived()) {
                done = false;
                continue;
            }
            pinger.finished = true;

            applyDelay(pinger);
        }

        iterator = this.tcpPingers.iterator();

        while (iterator.hasNext()) {
            pinger = (PingManager.PortPinger) iterator.next();
            if (pinger.finished) {
                continue;
            }

            if (!pinger.allReceived()) {
                done = false;
                continue;
            }

            pinger.finished = true;

            applyDelay(pinger);
        }

        // A pinger finished during this call does not clear done, so a pass that completes the
        // last pinger ends the polling loop.
        return done;
    }

    private static class PingSample {
        public long sentTime = 0L;
        public long receivedTime = 0L;

        /**
         * Returns -1 when no reply was recorded, because receivedTime is then 0 and the difference
         * is negative.
         */
        public long getRoundTrip() {
            long delta = this.receivedTime - this.sentTime;
            return delta > 0L ? delta : -1L;
        }
    }

    private static byte[] encodeLong(long li) {
        ByteBuffer long2bytesBB = ByteBuffer.allocate(8);
        long2bytesBB.putLong(0, li);
        return long2bytesBB.array();
    }

    /**
     * Key character (i - offset) mod key length is applied to byte i, so with a three-character
     * key and offset 2, bytes 2 and 5 both use the first character; only the low eight bits of
     * each character count.
     */
    private static void xorWithKey(ByteBuffer byteBuffer, String string, int offset) {
        int keyLen = string.length();
        byte[] buf = byteBuffer.array();

        for (int i = offset; i < byteBuffer.limit(); ++i) {
            buf[i] = (byte) (((byte) (string.charAt((i - offset) % keyLen) & 255)) ^ buf[i]);
        }

    }

    /**
     * Returns false only after an exception has closed the channel, which tells runPings to cancel
     * its key; every other path returns true and waits for the next pass.
     */
    private boolean pingTcp(SocketChannel channel, PingManager.PortPinger pinger) {
        try {
            // Only OP_READ is registered, so a pending connect is completed here by polling
            // finishConnect; that pass neither sends nor reads.
            if (!channel.isConnected()) {
                if (channel.isConnectionPending()) {
                    if (!channel.finishConnect()) {
                        return true;
                    }

                    Logger.debug("PING", "Connected, local:" + channel.socket().getLocalSocketAddress() + ", remote:" + channel.socket().getRemoteSocketAddress());
                }

                return true;
            }

            // A ping is sent only when the first unanswered sample has not been sent yet, so TCP
            // samples go out one at a time, each after the previous reply.
            long id = pinger.nextIdToSend();
            if (id != 0L) {
                pinger.sendPing(channel, id);
                return true;
            }

            ByteBuffer byteBuffer = ByteBuffer.allocate(2048);

            // Reads until read returns 0 or -1, treating each read as one reply.
            while (true) {
                int r;
                if ((r = channel.read(byteBuffer)) <= 0) {
                    break;
                }

                ((Buffer) byteBuffer).flip();
                Logger.debug("PING", "readed:" + r + " bytes\n" + formatHex(byteBuffer.array(), byteBuffer.limit()));

                // The read position is reset by flip, so the XOR and zero skip act on the received
                // bytes from index 2 up to the limit.
                byte[] b = readObscured(byteBuffer, PortPinger.getPort(pinger).obscureKey, 2);

                id = parseId(b);

                ((Buffer) byteBuffer).clear();
                Logger.debug("PING", "Received:" + formatHex(encodeLong(id), 8) + " (" + PortPinger.getPort(pinger).proto + ":" + PortPinger.getPort(pinger).port + ")");

                long t = System.currentTimeMillis();
                pinger.recordReply(id, t);
            }

            return true;
        } catch (Throwable t) {
            Logger.error("PING", channel.socket().getRemoteSocketAddress() + ":" + t.getMessage());
            closeQuietly(channel);
            return false;
        }
    }

    /**
     * Exceptions are logged and swallowed, so a failing UDP channel stays in the map and is polled
     * again on later passes until the run ends.
     */
    private void pingUdp(DatagramChannel channel, PingManager.PortPinger pinger) {
        try {
            long lastSend = pinger.getLastSendTime();
            // New samples go out at most every 300 ms; once all five are sent firstUnsentId
            // returns 0 and sendPing does nothing, so lost packets are never resent.
            if (System.currentTimeMillis() - lastSend >= 300L) {
                pinger.sendPing(channel, pinger.firstUnsentId());
            }

            ByteBuffer buffer = ByteBuffer.allocate(2048);

            while (channel.read(buffer) > 0) {
                ((Buffer) buffer).flip();
                byte[] b = readObscured(buffer, PortPinger.getPort(pinger).obscureKey, 0);
                long id = parseId(b);
                ((Buffer) buffer).clear();
                Logger.debug("PING", "Received:" + formatHex(encodeLong(id), 8) + " (" + PortPinger.getPort(pinger).proto + ":" + PortPinger.getPort(pinger).port + ")");
                long t = System.currentTimeMillis();
                pinger.recordReply(id, t);
            }
        } catch (Throwable t) {
            Logger.debug("PING", "processUdp exception:" + t.getMessage());
        }
    }

    /**
     * Polls every channel once per pass, whether or not the Selector reported it ready, until
     * allPingsDone or five seconds from the start.
     */
    private void runPings() {
        Selector selector = null;
        HashMap channels = new HashMap();

        try {
            selector = Selector.open();
            this.registerChannels(channels, selector);
            long timeout = System.currentTimeMillis() + 5000L;

            do {
                if (System.currentTimeMillis() >= timeout) {
                    break;
                }

                // The Selector only bounds the wait to one second or until some read becomes
                // ready; ready keys are then discarded because every channel is polled anyway.
                selector.select(1000L);
                selector.selectedKeys().clear();
                Iterator iterator = channels.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    if (entry.getKey() instanceof DatagramChannel) {
                        this.pingUdp((DatagramChannel) entry.getKey(), (PingManager.PortPinger) entry.getValue());
                    } else if (entry.getKey() instanceof SocketChannel && !this.pingTcp((SocketChannel) entry.getKey(), (PingManager.PortPinger) entry.getValue())) {
                        ((SocketChannel) entry.getKey()).keyFor(selector).cancel();
                    }
                }
            } while (!this.allPingsDone());
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (selector != null) {
                closeQuietly(selector);
            }

            Iterator iterator = channels.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                closeQuietly((Closeable) entry.getKey());
            }
        }

        // Runs after the finally block even when the loop threw, so ports and servers always get
        // whatever results were collected.
        this.updateAllDelays();
    }

    /**
     * The first argument is lossPercent, which counts answered samples, for example 4 of 5
     * answered gives 80.
     */
    private void applyDelay(PingManager.PortPinger pinger) {
        if (pinger != null && PortPinger.getPort(pinger) != null) {
            PortPinger.getPort(pinger).setDelay(pinger.lossPercent(), pinger.averageDelay());
        }

    }

    /**
     * Each UDP channel is bound to an ephemeral local port, handed to ACVpnService, connected so
     * plain read and write work, and sent its first ping immediately; TCP channels start a
     * non-blocking connect and send nothing until pingTcp sees the connection complete.
     */
    private void registerChannels(Map channels, Selector selector) {
        Iterator iterator = udpPingers.iterator();
        DatagramChannel datagramChannel;
        while (iterator.hasNext()) {
            PingManager.PortPinger pinger = (PingManager.PortPinger) iterator.next();
            InetSocketAddress socketAddress = new InetSocketAddress(PingManager.PortPinger.getServer(pinger).host, PingManager.PortPinger.getPort(pinger).port);
            datagramChannel = null;

            try {
                datagramChannel = DatagramChannel.open();
                datagramChannel.configureBlocking(false);
                datagramChannel.socket().bind(null);
                ACVpnService.addProtectedUdpSocket(this, datagramChannel.socket());
                datagramChannel.connect(socketAddress);
                datagramChannel.register(selector, SelectionKey.OP_READ);
                channels.put(datagramChannel, pinger);
                pinger.sendPing(datagramChannel, pinger.firstUnsentId());
            } catch (Throwable e) {
                Logger.warn("PING", "UDP exception on " + socketAddress + ":" + e.getMessage());
                // A channel that fails before being put in the map is closed and never polled, so
                // its pinger simply gets no replies.
                closeQuietly(datagramChannel);
            }
        }

        iterator = tcpPingers.iterator();

        while (iterator.hasNext()) {
            PingManager.PortPinger pinger = (PingManager.PortPinger) iterator.next();
            InetSocketAddress isAddress = new InetSocketAddress(PingManager.PortPinger.getServer(pinger).host, PingManager.PortPinger.getPort(pinger).port);
            SocketChannel sc = null;

            try {
                sc = SocketChannel.open();
                sc.configureBlocking(false);
                ACVpnService.addProtectedTcpSocket(this, sc.socket());
                sc.connect(isAddress);
                sc.register(selector, SelectionKey.OP_READ);
                channels.put(sc, pinger);
            } catch (Throwable t) {
                Logger.warn("PING", "TCP exception on " + isAddress + ":" + t.getMessage());
                closeQuietly(sc);
            }
        }
    }

    /**
     * Blocks the caller for the whole run, which can exceed five seconds by up to one select
     * timeout, then calls removeProtectedSockets with this manager, the same key used when each
     * socket was added.
     */
    public void start() {
        this.runPings();
        ACVpnService.removeProtectedSockets(this);
    }

    /**
     * Replaces the server list with this single server but appends to the pinger lists.
     */
    public void pingServer(VpnServer server) {
        this.servers = new ArrayList();
        this.servers.add(server);

        if (server.getTotalPorts() != null) {
            this.addPorts(server, server.getTotalPorts());
        }
    }

    /**
     * Keeps the caller's list object, so updateAllDelays later writes delays to exactly these
     * servers.
     */
    public void pingServers(List servers) {
        this.servers = servers;
        Iterator iterator = servers.iterator();

        while (iterator.hasNext()) {
            VpnServer server = (VpnServer) iterator.next();
            if (server.getTotalPorts() != null) {
                this.addPorts(server, server.getTotalPorts());
            }
        }

    }

    /**
     * Tracks one port's samples keyed by random id, its last send time and whether its result has
     * already been applied.
     */
    private static class PortPinger {
        private final Port port;
        private final VpnServer server;
        /**
         * Map from nonzero packet id to its PingSample; HashMap order decides which unsent id goes
         * next.
         */
        private final Map samples = new HashMap();
        private long lastSendTime;
        private boolean finished;

        /**
         * Draws random longs until count distinct nonzero ids exist; a repeated value overwrites
         * the same key and the loop keeps drawing, and 0 is skipped because it means no id.
         */
        public PortPinger(VpnServer server, Port port, int count) {
            this.server = server;
            this.port = port;

            while (this.samples.size() < count) {
                long i = PingManager.getRandom().nextLong();
                if (i != 0L) {
                    this.samples.put(i, new PingManager.PingSample());
                }
            }

        }

        /**
         * True when every sample has a reply; an empty map also gives true.
         */
        public boolean allReceived() {
            Iterator iterator = this.samples.values().iterator();

            PingManager.PingSample sample;
            do {
                if (!iterator.hasNext()) {
                    return true;
                }

                sample = (PingManager.PingSample) iterator.next();
            } while (sample.receivedTime != 0L);

            return false;
        }

        /**
         * Integer mean of positive round trips only, for example 40 and 61 ms give 50; returns 0
         * when no sample has one.
         */
        public long averageDelay() {
            List roundTrips = new ArrayList();
            long sum = 0L;

            for (Object o : this.samples.values()) {
                PingManager.PingSample s = (PingManager.PingSample) o;
                long d = s.receivedTime - s.sentTime;
                if (d > 0L) {
                    roundTrips.add(d);
                    sum += d;
                }
            }

            if (roundTrips.size() == 0) {
                return 0L;
            } else {
                return sum / (long) roundTrips.size();
            }
        }

        public long getLastSendTime() {
            return lastSendTime;
        }

        /**
         * Looks only at the first unanswered sample in map order and returns its id if unsent,
         * otherwise 0; also 0 when everything is answered.
         */
        public long nextIdToSend() {
            Iterator iterator = this.samples.entrySet().iterator();

            Map.Entry entry;
            do {
                if (!iterator.hasNext()) {
                    return 0L;
                }

                entry = (Map.Entry) iterator.next();
            } while (((PingManager.PingSample) entry.getValue()).receivedTime > 0L);

            if (((PingManager.PingSample) entry.getValue()).sentTime > 0L) {
                return 0L;
            }

            return (Long) entry.getKey();
        }

        /**
         * Unlike nextIdToSend, skips past sent-but-unanswered samples to the first never-sent one.
         */
        public long firstUnsentId() {
            Iterator iterator = this.samples.entrySet().iterator();

            Map.Entry entry;
            do {
                if (!iterator.hasNext()) {
                    return 0L;
                }

                entry = (Map.Entry) iterator.next();
            } while (((PingManager.PingSample) entry.getValue()).receivedTime > 0L || ((PingManager.PingSample) entry.getValue()).sentTime > 0L);

            return (Long) entry.getKey();
        }

        /**
         * Returns the percentage of samples answered, truncated, for example 4 of 5 gives 80 and 1
         * of 2 gives 50.
         */
        public int lossPercent() {
            if (this.samples.size() == 0) {
                return 0;
            } else {
                int ok = 0;

                for (Object o : this.samples.values()) {
                    PingManager.PingSample sample = (PingManager.PingSample) o;
                    if (sample.receivedTime > 0L) {
                        ++ok;
                    }
                }

                return ok * 100 / this.samples.size();
            }
        }

        public void logStats(String description) {
            if (!Logger.isLoggable(Log.DEBUG)) {
                return;
            }
            Log.v("PING", description + " " + "Port " + this.port);
            Iterator iterator = this.samples.values().iterator();

            while (iterator.hasNext()) {
                PingManager.PingSample sample = (PingManager.PingSample) iterator.next();
                Log.v("PING", "  " + sample.getRoundTrip() + "ms");
            }

            // The logged loss is 100 minus the answered percentage from lossPercent.
            Log.v("PING", "  " + "lost: " + (100 - this.lossPercent()) + "%, ping:" + this.averageDelay() + "ms");
        }

        /**
         * Stamps the sample's sentTime and lastSendTime around the write; id 0 is a no-op, and any
         * other id must be a key of samples.
         */
        public void sendPing(SelectableChannel channel, long id) throws IOException {
            ByteBuffer byteBuffer;
            if (id == 0L) {
                return;
            }

            byteBuffer = PingManager.makePacket(id);
            String obscureKey = this.port.obscureKey;
            if (obscureKey != null) {
                // The whole packet is XORed from byte 0, the same alignment readObscured uses for
                // UDP replies.
                PingManager.applyObscure(byteBuffer, obscureKey, 0);
            }

            PingManager.PingSample sample = (PingManager.PingSample) this.samples.get(id);
            sample.sentTime = System.currentTimeMillis();

            Logger.debug("PING", "Sending:" + PingManager.hexString(PingManager.toByteArray(id), 8) + " (" + this.port.proto + ":" + this.port.port + ")");

            if (channel instanceof DatagramChannel) {
                ((DatagramChannel) channel).write(byteBuffer);
            } else if (channel instanceof SocketChannel) {
                SocketChannel sc = (SocketChannel) channel;
                ByteBuffer length = ByteBuffer.allocate(2);
                // For the 14-byte packet this writes 0 and then 14.
                length.array()[0] = (byte) (byteBuffer.capacity() << 8 & 255);
                length.array()[1] = (byte) (byteBuffer.capacity() & 255);

                sc.write(length);// 报文长度
                sc.write(byteBuffer);// 报文内容
            }

            lastSendTime = System.currentTimeMillis();
        }

        /**
         * Only the first reply for an id counts; repeats and unknown ids, including 0 from a
         * failed parse, are ignored.
         */
        public void recordReply(long id, long t) {
            PingManager.PingSample sample = (PingManager.PingSample) this.samples.get(id);
            if (sample != null && sample.receivedTime == 0L) {
                sample.receivedTime = t;
            }

        }

        static Port getPort(PortPinger pinger) {
            return pinger.port;
        }

        static VpnServer getServer(PortPinger pinger) {
            return pinger.server;
        }

        static boolean isFinished(PortPinger pinger) {
            return pinger.finished;
        }

        static void setFinished(PortPinger pinger, boolean b) {
            pinger.finished = b;
        }
    }
}
