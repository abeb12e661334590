/*
 * Measures round-trip time and packet loss to the ports of one or more VPN servers. It sends small
 * probes, each carrying a sequence number, over non-blocking UDP and TCP channels that share one
 * Selector. setServer builds a TestPort for each "udp" or "tcp" port, holding random sequence
 * numbers mapped to send and reply timestamps. startTest opens the channels and polls all of them
 * each round for up to TEST_TIME seconds, matching replies by the sequence number parsed from
 * them. Each Port gets setDelay with its answered percentage and average round trip, and each
 * server takes the delay of its first port after sorting. setServer must run before startTest, and
 * repeated setServer calls add to the same port lists.
 */
package co.mellevel.lib.net;

import android.util.Log;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TestPing {
    /**
     * Test length in seconds; runTest multiplies it by 1000 to get its deadline.
     */
    private static final int TEST_TIME = 5;
    /**
     * Number of distinct probes sent to each TCP port.
     */
    private static final int TEST_COUNT_TCP = 2;
    /**
     * Number of distinct probes sent to each UDP port.
     */
    private static final int TEST_COUNT_UDP = 5;
    /**
     * Minimum gap in milliseconds between two UDP probes on one port, checked in processUdp.
     */
    private static final int TEST_UDP_INTERVAL = 300;
    private static final Random RANDOM = new Random(System.currentTimeMillis());
    /**
     * Gates all verbose logging, including the hex dumps of sent and received sequence numbers.
     */
    private static boolean DEBUG;

    private List<VpnServer> serverList;
    private List<TestPort> udps = new ArrayList<>();
    private List<TestPort> tcps = new ArrayList<>();

    /**
     * Set by setupChannels to the number of channels that were registered and kept in portMap.
     */
    private int totalChannels = 0;
    /**
     * Reset at the start of each setupChannels and counts channels whose setup threw.
     */
    private int failedChannels = 0;

    public int getFailedChannels() {
        return failedChannels;
    }

    public int getTotalChannels() {
        return totalChannels;
    }

    /**
     * Timestamps of one probe in milliseconds; 0 means not yet sent or not yet answered.
     */
    private class TestPacket {
        public long startTime = 0;
        public long endTime = 0;

        /**
         * Round trip in ms, or -1 while unanswered, since an endTime still at 0 makes the
         * difference negative.
         */
        public long getTestTime() {
            long delay = endTime - startTime;
            return delay > 0 ? delay : -1;
        }
    }

    /**
     * State for one server port: a fixed set of probes chosen at construction, plus testDone,
     * which isDone sets once every probe is answered so the port's delay is written only once.
     */
    private class TestPort {
        private VpnServer server;
        private Port port;

        /**
         * Keyed by sequence number, the same 8 bytes carried in the probe, so a reply is matched
         * by the number parsed from it.
         */
        private Map<Long, TestPacket> results = new HashMap<>();
        private boolean testDone;
        private long lastSendTime;

        public TestPort(VpnServer server, Port port, int testCount) {
            this.server = server;
            this.port = port;

            // Loops until testCount distinct keys exist: a repeated random value overwrites its
            // own key without growing the map. Zero is skipped because 0 means "nothing to send"
            // to sendTestPing and "no sequence" from getPacketSeq.
            while (true) {
                if (results.size() >= testCount) {
                    break;
                }

                long seq = RANDOM.nextLong();
                if (seq == 0) {
                    continue;
                }
                TestPacket packet = new TestPacket();
                results.put(seq, packet);
            }
        }

        /**
         * True only when every probe has a reply, so a port with even one lost probe finishes only
         * at the runTest deadline.
         */
        public boolean checkDone() {
            for (TestPacket testPacket : results.values()) {
                if (testPacket.endTime == 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Averages only positive round trips, with integer division: answers of 40 and 60 ms plus
         * three lost probes give 50; no answers give 0.
         */
        public long getAvgSpeed() {
            long avgSpeed = 0;
            List<Long> results = new ArrayList<>();
            for (TestPacket packet : this.results.values()) {
                long pingTime = packet.endTime - packet.startTime;
                if (pingTime > 0) {
                    results.add(pingTime);
                    avgSpeed += pingTime;
                }
            }

            return results.size() == 0 ? 0 : avgSpeed / results.size();
        }

        public long getLastSendTime() {
            return lastSendTime;
        }

        // 获取下一个TCP探测包的序号
        public long getNextTcpSeq() {
            // Keeps one TCP probe in flight. At the first unanswered entry in map order it returns
            // that key if it is unsent, or 0 if it was sent and is still waiting, so the next
            // probe goes out only after a reply.
            for (Map.Entry<Long, TestPacket> entry : results.entrySet()) {
                if (entry.getValue().endTime > 0) {
                    continue;
                }

                return entry.getValue().startTime > 0 ? 0 : entry.getKey();
            }

            return 0;
        }

        // 获取下一个UDP探测包的序号
        public long getNextUdpSeq() {
            // Unlike the TCP variant, returns any unsent probe without waiting for replies, and 0
            // once all are sent, which turns sendTestPing into a no-op.
            for (Map.Entry<Long, TestPacket> entry : results.entrySet()) {
                if (entry.getValue().endTime > 0 || entry.getValue().startTime > 0) {
                    continue;
                }

                return entry.getKey();
            }

            return 0;
        }

        /**
         * Percentage of probes answered, truncated: 3 of 5 gives 60, 1 of 2 gives 50; an empty map
         * gives 0.
         */
        public int getPercent() {
            int r = 0;
            if (results.size() == 0) {
                return 0;
            }

            for (TestPacket packet : results.values()) {
                if (packet.endTime > 0) {
                    r++;
                }
            }

            return r * 100 / results.size();
        }

        public void printResult(String protocol) {
            if (!DEBUG) {
                return;
            }

            Log.v("PING", protocol + " Port " + port);
            for (TestPacket packet : results.values()) {
                Log.v("PING", "  " + packet.getTestTime() + "ms");
            }

            Log.v("PING", "  lost: " + (100 - getPercent()) + "%, ping:" + getAvgSpeed() + "ms");
        }

        /**
         * Expects seq to be a key of results, as returned by getNextTcpSeq or getNextUdpSeq; 0
         * means nothing to send and returns early.
         */
        public void sendTestPing(SelectableChannel channel, long seq) throws IOException {
            if (seq == 0) {
                return;
            }

            ByteBuffer buffer = createRawPacket(seq);

            // XORs the whole 14-byte probe from position 0 when the port has a key.
            if (port.obscureKey != null) {
                obscureData(buffer, port.obscureKey, 0);
            }
            // The start time is taken before the write, so the measured round trip includes the
            // write call.
            results.get(seq).startTime = System.currentTimeMillis();
            if (DEBUG) {
                Log.v("PING", "Sending:" + bytesToHex(longToBytes(seq), 8) + " (" + port.proto + ":" + port.port + ")");
            }

            if (channel instanceof DatagramChannel) {
                ((DatagramChannel) channel).write(buffer);
            } else if (channel instanceof SocketChannel) {
                // On TCP the probe goes out after a 2-byte length prefix, since a stream keeps no
                // message boundaries; UDP writes it as one datagram to the connected peer.
                ByteBuffer dataLen = ByteBuffer.allocate(2);
                dataLen.array()[0] = (byte) (buffer.capacity() << 8 & 0xFF);
                dataLen.array()[1] = (byte) (buffer.capacity() & 0xFF);
                ((SocketChannel) channel).write(dataLen);
                ((SocketChannel) channel).write(buffer);
            }

            // processUdp compares this with the current time to pace the next probe.
            lastSendTime = System.currentTimeMillis();
        }

        /**
         * Only the first reply for a probe counts; unknown sequence numbers, including 0 from an
         * unparsable reply, are ignored.
         */
        public void updateResult(long seq, long receivedTime) {
            TestPacket packet = results.get(seq);
            if (packet != null && packet.endTime == 0) {
                packet.endTime = receivedTime;
            }
        }
    }

    /**
     * Clears each port's delay to (0, 0) before testing; a port whose proto is neither "udp" nor
     * "tcp" is not probed and keeps those values.
     */
    private void addPort(VpnServer server, List<Port> ports) {
        for (Port port : ports) {
            port.setDelay(0, 0);
            if ("udp".equals(port.proto)) {
                addUdpPort(server, port);
            } else if ("tcp".equals(port.proto)) {
                addTcpPort(server, port);
            }
        }
    }

    private void addTcpPort(VpnServer server, Port port) {
        tcps.add(new TestPort(server, port, TEST_COUNT_TCP));
    }

    private void addUdpPort(VpnServer server, Port port) {
        udps.add(new TestPort(server, port, TEST_COUNT_UDP));
    }

    /**
     * Prints and swallows a failing close, so cleanup in runTest's finally block continues with
     * the remaining channels.
     */
    private static void close(Closeable closeable) {
        if (closeable == null) return;

        try {
            closeable.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void close(Selector selector) {
        if (selector == null) return;

        try {
            selector.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a 14-byte probe: header byte 0x07 << 3 (56), the 8-byte big-endian sequence, then
     * five zero bytes. Writes go straight into the backing array, so position stays 0 and limit
     * 14, ready to be written out.
     */
    private static ByteBuffer createRawPacket(long seq) {
        byte[] payload = longToBytes(seq);
        byte[] padding = {0x00, 0x00, 0x00, 0x00, 0x00};
        ByteBuffer buffer = ByteBuffer.allocate(1 + payload.length + padding.length);
        byte[] array = buffer.array();
        array[0] = (0x07 << 3);
        System.arraycopy(payload, 0, array, 1, payload.length);
        System.arraycopy(padding, 0, array, 1 + payload.length, padding.length);

        return buffer;
    }

    /**
     * Sets a server's delay to -1 when it has no ports left after removeInvalidPorts; otherwise it
     * takes the delay of the port that comes first under Port's own ordering.
     */
    private void calculateServerDelay(VpnServer server) {
        server.removeInvalidPorts();

        if (server.getTotalPorts() == null || server.getTotalPorts().size() == 0) {
            server.delay = -1;
            return;
        }

        Collections.sort(server.getTotalPorts());

        // 计算服务器延迟
        server.delay = (int) server.getTotalPorts().get(0).delay;
    }

    /**
     * Marks a port done and writes its delay the first time all its probes are answered, and
     * returns true only when no port is unfinished, letting runTest stop before the deadline. With
     * no ports at all it returns true.
     */
    private boolean isDone() {
        boolean done = true;
        for (TestPort port : udps) {
            if (port.testDone) {
                continue;
            }

            if (port.checkDone()) {
                port.testDone = true;
                setPortDelay(port);
            } else {
                done = false;
            }
        }

        for (TestPort port : tcps) {
            if (port.testDone) {
                continue;
            }

            if (port.checkDone()) {
                port.testDone = true;
                setPortDelay(port);
            } else {
                done = false;
            }
        }

        return done;
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Formats the first len bytes as two uppercase hex digits and a space each: {0x0A, 0xFF} gives
     * "0A FF ".
     */
    private static String bytesToHex(byte[] bytes, int len) {
        char[] hexChars = new char[len * 3];
        for (int j = 0; j < len; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    /**
     * Reads the bytes as a big-endian long; callers pass exactly 8.
     */
    private static long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.put(bytes, 0, bytes.length);
        buffer.flip();//need flip
        return buffer.getLong();
    }

    /**
     * Big-endian; the absolute putLong leaves position at 0, and the backing array holds all 8
     * bytes.
     */
    private static byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(0, x);
        return buffer.array();
    }

    /**
     * XORs each byte from pos up to limit with the low byte of a key character, the key index
     * restarting at pos and wrapping: with a 3-character key, byte pos+4 uses character 1.
     * Applying it twice restores the data, so it serves both to obscure and to decode.
     */
    private static void obscureData(ByteBuffer buffer, String obscureKey, int pos) {
        int keyLen = obscureKey.length();
        byte[] array = buffer.array();
        for (int i = pos; i < buffer.limit(); ++i) {
            array[i] = (byte) ((byte) (obscureKey.charAt((i - pos) % keyLen) & 0xFF) ^ array[i]);
        }
    }

    /**
     * One polling step for a TCP port, doing at most one of three things: finish the connect, send
     * the next probe, or drain replies. Returns false only after an exception, having closed the
     * channel, and runTest then cancels its key.
     */
    private boolean processTcp(SocketChannel channel, TestPort testPort) {
        try {
            if (!channel.isConnected()) {
                if (channel.isConnectionPending()) {
                    // finishConnect returns false while the connect is still in progress; a
                    // connect that completes here sends nothing, so the first probe goes out in
                    // the next round.
                    if (!channel.finishConnect()) {
                        return true;
                    }

                    if (DEBUG) {
                        Log.v("PING", "Connected, local:" + channel.socket().getLocalSocketAddress() + ", remote:" + channel.socket().getRemoteSocketAddress());
                    }
                    return true;
                } else {
                    return true;
                }
            }

            // While an unsent probe is available, this round sends it and skips reading; reading
            // happens only while a probe is in flight or all have been sent.
            long nextSeq = testPort.getNextTcpSeq();
            if (nextSeq != 0) {
                testPort.sendTestPing(channel, nextSeq);
                return true;
            }

            // Each successful read is treated as one reply: the 2 leading bytes are dropped, the
            // rest decoded, and one sequence number parsed. The loop stops when read returns 0
            // (nothing pending) or -1 (peer closed).
            ByteBuffer buffer = ByteBuffer.allocate(2048);
            while (true) {
                int readed = channel.read(buffer);
                if (readed <= 0) {
                    break;
                }

                buffer.flip();
                if (DEBUG) {
                    Log.v("PING", "readed:" + readed + " bytes\n" + bytesToHex(buffer.array(), buffer.limit()));
                }

                byte[] bytes = decodeBuffer(buffer, testPort.port.obscureKey, 2);
                long packetSeq = getPacketSeq(bytes);

                buffer.clear();
                if (DEBUG) {
                    Log.v("PING", "Received:" + bytesToHex(longToBytes(packetSeq), 8) + " (" + testPort.port.proto + ":" + testPort.port.port + ")");
                }
                testPort.updateResult(packetSeq, System.currentTimeMillis());
            }

            return true;
        } catch (Throwable e) {
            if (DEBUG) {
                Log.e("PING", channel.socket().getRemoteSocketAddress() + ":" + e.getMessage());
            }

            close(channel);

            return false;
        }
    }

    /**
     * Sends the next probe once TEST_UDP_INTERVAL ms have passed since the last send, then drains
     * all waiting datagrams. With 5 probes, the first goes out during setup and the fifth about
     * 1.2 s later. Exceptions are logged and swallowed, so the channel stays in use for later
     * rounds.
     */
    private void processUdp(DatagramChannel channel, TestPort testPort) {
        try {
            // 发送UDP探测包
            long lastSendTime = testPort.getLastSendTime();
            long now = System.currentTimeMillis();
            if (now - lastSendTime >= TEST_UDP_INTERVAL) {
                testPort.sendTestPing(channel, testPort.getNextUdpSeq());
            }

            ByteBuffer buffer = ByteBuffer.allocate(2048);
            while (true) {
                int readed = channel.read(buffer);
                if (readed <= 0) {
                    break;
                }

                buffer.flip();
                byte[] bytes = decodeBuffer(buffer, testPort.port.obscureKey, 0);
                long packetSeq = getPacketSeq(bytes);

                buffer.clear();

                if (DEBUG) {
                    Log.v("PING", "Received:" + bytesToHex(longToBytes(packetSeq), 8) + " (" + testPort.port.proto + ":" + testPort.port.port + ")");
                }
                testPort.updateResult(packetSeq, System.currentTimeMillis());
            }
        } catch (Throwable e) {
            if (DEBUG) {
                Log.v("PING", "processUdp exception:" + e.getMessage());
            }
        }
    }

    /**
     * Returns the 8-byte big-endian number at offsets 14 to 21 of a decoded reply whose first byte
     * shifted right by 3 is 0x08 or 0x05; any other command, or fewer than 22 bytes, gives 0.
     */
    private static long getPacketSeq(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return 0;
        }

        int command = bytes[0] >> 3;
        if (!(command == 0x08 || command == 0x05)) {
            return 0;
        }

        if (bytes.length < 22) {
            return 0;
        } else {
            byte[] seq = Arrays.copyOfRange(bytes, 14, 22);
            return bytesToLong(seq);
        }
    }

    /**
     * Un-XORs the received bytes in place from offset, then, only when a key is set, skips leading
     * zero bytes, and returns a copy up to the limit. Without a key the first offset bytes are
     * still dropped, which is how processTcp skips 2 bytes.
     */
    private static byte[] decodeBuffer(ByteBuffer buffer, String obscureKey, int offset) {
        byte[] array = buffer.array();

        int startIndex = offset;
        if (obscureKey != null) {
            obscureData(buffer, obscureKey, offset);
            startIndex = offset;
            while (startIndex < buffer.limit()) {
                if (array[startIndex] != 0x00) {
                    break;
                }
                startIndex++;
            }
        }

        return Arrays.copyOfRange(array, startIndex, buffer.limit());
    }

    /**
     * Runs once, from runTest's finally block. It writes partial results for ports that never got
     * every reply (3 of 5 answered gives 60 and the mean of those 3), then recomputes every
     * server's delay.
     */
    private void finishTest() {
        for (TestPort port : udps) {
            if (DEBUG) {
                port.printResult("UDP");
            }

            if (!port.testDone) {
                setPortDelay(port);
            }
        }

        for (TestPort port : tcps) {
            if (DEBUG) {
                port.printResult("TCP");
            }

            if (!port.testDone) {
                setPortDelay(port);
            }
        }

        for (VpnServer server : serverList) {
            calculateServerDelay(server);
        }
    }

    private void setPortDelay(TestPort port) {
        if (port != null && port.port != null) {
            port.port.setDelay(port.getPercent(), port.getAvgSpeed());
        }
    }

    /**
     * Opens, connects and registers one channel per port in portMap; a port whose setup throws is
     * counted in failedChannels and gets no channel.
     */
    private void setupChannels(Map<Channel, TestPort> portMap, Selector selector) {
        failedChannels = 0;
        for (TestPort testPort : udps) {
            InetSocketAddress address = new InetSocketAddress(testPort.server.host, testPort.port.port);
            DatagramChannel channel = null;
            try {
                channel = DatagramChannel.open();
                channel.configureBlocking(false);

                // bind(null) picks an ephemeral local port before the socket is passed to
                // ACVpnService.
                channel.socket().bind(null);
                // protect socket first
                ACVpnService.addProtectedUdpSocket(this, channel.socket());

                channel.connect(address);
                // Registered for OP_READ, but the main loop processes every channel each round
                // whether it is ready or not.
                channel.register(selector, SelectionKey.OP_READ);
                portMap.put(channel, testPort);

                long nextUdpSeq = testPort.getNextUdpSeq();
                // The first UDP probe goes out right away; processUdp paces the later ones.
                testPort.sendTestPing(channel, nextUdpSeq);
            } catch (Throwable e) {
                if (DEBUG) {
                    Log.w("PING", "UDP exception on " + address + ":" + e.getMessage());
                }
                // If the send threw, the channel is already in portMap, so it is removed before
                // being closed.
                portMap.remove(channel);
                close(channel);
                failedChannels++;
            }
        }

        for (TestPort testPort : tcps) {
            InetSocketAddress address = new InetSocketAddress(testPort.server.host, testPort.port.port);
            SocketChannel channel = null;
            try {
                channel = SocketChannel.open();
                channel.configureBlocking(false);

                // protect socket first
                ACVpnService.addProtectedTcpSocket(this, channel.socket());

                // A non-blocking connect usually returns before it completes; processTcp finishes
                // it in later rounds.
                channel.connect(address);
                channel.register(selector, SelectionKey.OP_READ);
                portMap.put(channel, testPort);
            } catch (Throwable e) {
                if (DEBUG) {
                    Log.w("PING", "TCP exception on " + address + ":" + e.getMessage());
                }
                // Any exception here comes before portMap.put, so there is no entry to remove.
                close(channel);
                failedChannels++;
            }
        }

        // totalChannels plus failedChannels equals the number of probed ports.
        totalChannels = portMap.size();
    }

    /**
     * Replaces serverList with a one-element list, while its ports are added to any already
     * queued.
     */
    public void setServer(VpnServer server) {
        serverList = new ArrayList<>();
        serverList.add(server);
        if (server.getTotalPorts() != null) {
            addPort(server, server.getTotalPorts());
        }
    }

    public void setServer(List<VpnServer> serverList) {
        this.serverList = serverList;
        for (VpnServer server : this.serverList) {
            if (server.getTotalPorts() != null) {
                addPort(server, server.getTotalPorts());
            }
        }
    }

    /**
     * Blocks for up to about TEST_TIME seconds, then removes the sockets that setupChannels
     * registered with ACVpnService under this instance.
     */
    public void startTest() {
        runTest();
        ACVpnService.removeProtectedSockets(this);
    }

    private void runTest() {
        Selector selector = null;
        final Map<Channel, TestPort> portMap = new HashMap<>();
        try {
            selector = Selector.open();
            setupChannels(portMap, selector);

            long now = System.currentTimeMillis();
            // Deadline: with TEST_TIME 5, the loop stops 5000 ms after setup finishes, or earlier
            // once isDone is true.
            long doneTime = now + TEST_TIME * 1000;

            while (System.currentTimeMillis() < doneTime) {
                // select waits up to 1 s for readiness. The selected keys are cleared and ignored,
                // because the loop below processes every channel each round anyway.
                selector.select(1000);
                selector.selectedKeys().clear();

                for (Map.Entry<Channel, TestPort> entry : portMap.entrySet()) {
                    if (entry.getKey() instanceof DatagramChannel) {
                        processUdp((DatagramChannel) entry.getKey(), entry.getValue());
                    } else if (entry.getKey() instanceof SocketChannel) {
                        if (!processTcp((SocketChannel) entry.getKey(), entry.getValue())) {
                            ((SocketChannel) entry.getKey()).keyFor(selector).cancel();
                        }
                    }
                }

                if (isDone()) {
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the selector and all channels and still runs finishTest, so
            // delays are written even after an exception.
            if (selector != null) {
                close(selector);
            }

            for (Map.Entry<Channel, TestPort> entry : portMap.entrySet()) {
                close(entry.getKey());
            }
            finishTest();
        }
    }
}
