/*
 * Part of the backend stand-in (the app's VPN servers are not to be had): one UDP and one TCP port
 * on loopback that answer what the app's pingers send to a VPN server. An OpenVPN client reset
 * (opcode 7, the client's 8-byte session id) gets the server's reset (opcode 8) that acknowledges
 * it and names the client's session, as an OpenVPN server without tls-auth answers it; over TCP
 * each packet carries a 2-byte length. A probe ("00") gets the server's load as {"load":n}.
 * Replies wait a few milliseconds, as a real network would.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class PingResponder {

    private static final int OPCODE_CLIENT_RESET = 7;
    private static final int OPCODE_SERVER_RESET = 8;
    private static final long REPLY_DELAY_MS = 3;

    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final SecureRandom random = new SecureRandom();
    /** The load a probe answers. */
    public volatile int load = 40;
    /** Packets answered, both transports. */
    public volatile int answered;

    public PingResponder() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(0, loopback);
        tcp = new ServerSocket(0, 50, loopback);
        daemon(this::serveUdp);
        daemon(this::serveTcp);
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public void close() {
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
    }

    private void serveUdp() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                byte[] reply = answer(Arrays.copyOf(in.getData(), in.getLength()));
                if (reply != null) {
                    Thread.sleep(REPLY_DELAY_MS);
                    udp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
            } catch (Exception e) {
                // closed, or a reply that could not go out
            }
        }
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                daemon(() -> serveConnection(socket));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serveConnection(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                byte[] reply = answer(packet);
                if (reply != null) {
                    Thread.sleep(REPLY_DELAY_MS);
                    byte[] framed = new byte[reply.length + 2];
                    framed[0] = (byte) (reply.length >> 8);
                    framed[1] = (byte) reply.length;
                    System.arraycopy(reply, 0, framed, 2, reply.length);
                    out.write(framed);
                    out.flush();
                }
            }
        } catch (Exception e) {
            // the pinger closed the connection
        }
    }

    private byte[] answer(byte[] packet) {
        if (new String(packet, StandardCharsets.US_ASCII).equals("00")) {
            answered++;
            return ("{\"load\":" + load + "}").getBytes(StandardCharsets.US_ASCII);
        }
        if (packet.length < 9 || (packet[0] & 0xff) >> 3 != OPCODE_CLIENT_RESET) {
            return null;
        }
        answered++;
        // opcode | server session id (8) | ack count (1) | acked packet id (4) | client session
        // id (8) | packet id (4)
        byte[] reply = new byte[26];
        reply[0] = (byte) (OPCODE_SERVER_RESET << 3);
        byte[] session = new byte[8];
        random.nextBytes(session);
        System.arraycopy(session, 0, reply, 1, 8);
        reply[9] = 1;
        System.arraycopy(packet, 10, reply, 10, Math.min(4, packet.length - 10));
        System.arraycopy(packet, 1, reply, 14, 8);
        return reply;
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "ping-responder");
        thread.setDaemon(true);
        thread.start();
    }
}
