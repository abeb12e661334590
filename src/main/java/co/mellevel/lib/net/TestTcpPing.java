/*
 * Measures the TCP connect time to every port of each given server, whatever the port's protocol.
 * Each port gets a non-blocking SocketChannel whose start time is stamped just before connecting.
 * A polling loop of up to TEST_TIME seconds stamps the end time when it first sees the connection
 * established. setServer must run before startTest; finishTest then writes each Port's delay in
 * ms, or -1 when the connect failed, was never set up or did not finish in time.
 */
package co.mellevel.lib.net;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestTcpPing {
    private static final int TEST_TIME = 5;
    private static final boolean DEBUG = false;

    private List<VpnServer> serverList;
    private List<TestPort> tcps = new ArrayList<>();

    /**
     * testDone is set once the outcome is known, success or failure; endTimeStamp stays 0 unless
     * the connection was seen.
     */
    private class TestPort {
        private VpnServer server;
        private Port port;

        private boolean testDone = false;
        private long startTimeStamp;
        private long endTimeStamp = 0;

        TestPort(VpnServer server, Port port) {
            this.server = server;
            this.port = port;
        }
    }

    /**
     * Skips servers with no ports and appends a probe for every port of the others to tcps.
     */
    public void setServer(List<VpnServer> serverList) {
        this.serverList = serverList;
        for (VpnServer server : this.serverList) {
            final List<Port> ports = server.getTotalPorts();
            if (ports == null || ports.isEmpty()) {
                continue;
            }

            for (Port port : ports) {
                tcps.add(new TestPort(server, port));
            }
        }
    }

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
     * A done port with an end time gets the difference, e.g. start 1000 and end 1085 give 85 ms;
     * any other port gets -1. Each server then takes the delay of its first port under Port's
     * ordering, or -1 when no ports remain.
     */
    private void finishTest() {
        for (TestPort port : tcps) {
            if (!port.testDone) {
                port.port.delay = -1;
                continue;
            }

            if (port.endTimeStamp != 0) {
                port.port.delay = (int) (port.endTimeStamp - port.startTimeStamp);
            } else {
                port.port.delay = -1;
            }
        }

        for (VpnServer server : serverList) {
            server.removeInvalidPorts();

            List<Port> ports = server.getTotalPorts();
            if (ports == null || ports.isEmpty()) {
                server.delay = -1;
                continue;
            }

            Collections.sort(ports);

            // 计算服务器延迟
            server.delay = (int) ports.get(0).delay;
        }
    }

    /**
     * True only when every port is done; with no ports it returns true at once.
     */
    private boolean isDone() {
        for (TestPort port : tcps) {
            if (!port.testDone) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false only after an exception, having closed the channel, and runTest then cancels
     * its key.
     */
    private boolean processTcp(SocketChannel channel, TestPort testPort) {
        if (testPort.testDone) {
            return true;
        }

        try {
            if (!channel.isConnected()) {
                if (channel.isConnectionPending()) {
                    if (!channel.finishConnect()) {
                        return true;
                    }
                } else {
                    // A channel neither connected nor connecting is counted as done with no end
                    // time, which finishTest turns into -1.
                    testPort.testDone = true;
                    return true;
                }
            }

            testPort.testDone = true;
            // The end time is taken when a polling round first sees the connection. A completed
            // connect wakes the selector (OP_CONNECT), and rounds are at most 150 ms apart.
            testPort.endTimeStamp = System.currentTimeMillis();

            return true;
        } catch (Throwable e) {
            testPort.testDone = true;
            close(channel);

            return false;
        }
    }

    private void setupChannels(Map<Channel, TestPort> portMap, Selector selector) {
        for (TestPort testPort : tcps) {
            InetSocketAddress address = new InetSocketAddress(testPort.server.host, testPort.port.port);
            SocketChannel channel = null;
            try {
                channel = SocketChannel.open();
                channel.configureBlocking(false);

                // Stamped before the socket is registered with ACVpnService, so the measured time
                // includes that call as well as the connect.
                testPort.startTimeStamp = System.currentTimeMillis();

                // protect socket first
                ACVpnService.addProtectedTcpSocket(this, channel.socket());

                channel.connect(address);
                channel.register(selector, SelectionKey.OP_CONNECT);
                portMap.put(channel, testPort);
            } catch (Throwable e) {
                // A port that fails here is never put in portMap and never marked done, so isDone
                // stays false until the deadline and finishTest gives it -1.
                close(channel);
            }
        }
    }

    /**
     * Blocks for up to about TEST_TIME seconds, then removes the sockets registered with
     * ACVpnService under this instance.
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
            long doneTime = now + TEST_TIME * 1000;

            while (System.currentTimeMillis() < doneTime) {
                selector.select(150);
                selector.selectedKeys().clear();

                for (Map.Entry<Channel, TestPort> entry : portMap.entrySet()) {
                    if (entry.getKey() instanceof SocketChannel) {
                        if (!processTcp((SocketChannel) entry.getKey(), entry.getValue())) {
                            ((SocketChannel) entry.getKey()).keyFor(selector).cancel();
                        } else if (entry.getValue().testDone) {
                            // Clearing the interest set of a finished port keeps its channel from
                            // waking select again, so later rounds can still wait on the remaining
                            // connects.
                            SelectionKey doneKey = ((SocketChannel) entry.getKey()).keyFor(selector);
                            if (doneKey != null && doneKey.isValid()) {
                                doneKey.interestOps(0);
                            }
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
