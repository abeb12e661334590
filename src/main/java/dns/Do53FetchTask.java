package dns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.text.TextUtils;

import app.util.Logger;

import fetch.FetchCallback;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Fetches a config record over plain DNS (Do53): one TXT query for the host of url, sent over UDP
 * to the DNS servers of the active network. The TXT text is a JSON object with "cname", "ini",
 * "cert" and "port", which is handed to the callback.
 */
public class Do53FetchTask implements Runnable {
    private static final String TAG = "TAG_Do53FetchTask";
    private static final int TYPE_TXT = 16;
    private static final int CLASS_IN = 1;
    private static final int DNS_PORT = 53;
    private static final int TIMEOUT_MS = 5000;

    private final Context context;
    private final String url;
    private final FetchCallback callback;

    public Do53FetchTask(Context context, String url, FetchCallback callback) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onFetchStart();
        String host = getHost(url);
        if (TextUtils.isEmpty(host)) {
            callback.onFetchFailed(url, "invalid url");
            return;
        }

        List<InetAddress> servers = getDnsServers();
        if (servers.isEmpty()) {
            callback.onFetchFailed(host, "no dns server");
            return;
        }

        String error = "no answer";
        for (InetAddress server : servers) {
            try {
                String txt = queryTxt(server, host);
                if (TextUtils.isEmpty(txt)) {
                    continue;
                }
                Logger.debug(TAG, "%s TXT from %s: %s", host, server.getHostAddress(), txt);
                JSONObject record = new JSONObject(txt);
                callback.onFetchSuccessful(host, record.optString("cname"), record.optString("ini"),
                        record.optString("cert"), record.optInt("port", -1));
                return;
            } catch (Exception e) {
                error = e.toString();
                Logger.warn(TAG, "%s query via %s failed: %s", host, server.getHostAddress(), error);
            }
        }
        callback.onFetchFailed(host, error);
    }

    /**
     * Accepts either a bare domain name or a URL, e.g. "https://cfg.example.com/x" gives
     * "cfg.example.com".
     */
    private static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (url.contains("://")) {
            return Uri.parse(url).getHost();
        }
        return url.trim();
    }

    private List<InetAddress> getDnsServers() {
        List<InetAddress> servers = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return servers;
        }
        Network network = cm.getActiveNetwork();
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        if (properties != null && properties.getDnsServers() != null) {
            servers.addAll(properties.getDnsServers());
        }
        return servers;
    }

    /**
     * Sends one TXT query and returns the text of the first TXT answer (its strings joined), or
     * null when the answer holds none.
     */
    private static String queryTxt(InetAddress server, String host) throws Exception {
        int id = new Random().nextInt(0x10000);
        byte[] query = buildQuery(id, host);
        byte[] buffer = new byte[4096];
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            socket.send(new DatagramPacket(query, query.length, server, DNS_PORT));
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            return parseTxt(buffer, packet.getLength(), id);
        }
    }

    private static byte[] buildQuery(int id, String host) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: id, flags with recursion desired, one question, no other records.
        writeShort(out, id);
        writeShort(out, 0x0100);
        writeShort(out, 1);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, 0);
        for (String label : host.split("\\.")) {
            if (label.isEmpty()) {
                continue;
            }
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        writeShort(out, TYPE_TXT);
        writeShort(out, CLASS_IN);
        return out.toByteArray();
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
    }

    private static int readShort(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
    }

    /**
     * Returns the position just past the name at pos; a compression pointer ends the name.
     */
    private static int skipName(byte[] data, int pos) {
        while (true) {
            int len = data[pos] & 0xff;
            if (len == 0) {
                return pos + 1;
            }
            if ((len & 0xc0) == 0xc0) {
                return pos + 2;
            }
            pos += len + 1;
        }
    }

    private static String parseTxt(byte[] data, int length, int id) throws Exception {
        if (length < 12 || readShort(data, 0) != id) {
            throw new IllegalStateException("bad dns response");
        }
        int rcode = readShort(data, 2) & 0x0f;
        if (rcode != 0) {
            throw new IllegalStateException("dns rcode " + rcode);
        }
        int questions = readShort(data, 4);
        int answers = readShort(data, 6);
        int pos = 12;
        for (int i = 0; i < questions; i++) {
            pos = skipName(data, pos) + 4;
        }
        for (int i = 0; i < answers; i++) {
            pos = skipName(data, pos);
            int type = readShort(data, pos);
            int rdLength = readShort(data, pos + 8);
            pos += 10;
            if (pos + rdLength > length) {
                throw new IllegalStateException("truncated dns response");
            }
            if (type == TYPE_TXT) {
                StringBuilder builder = new StringBuilder();
                int end = pos + rdLength;
                int p = pos;
                while (p < end) {
                    int len = data[p] & 0xff;
                    builder.append(new String(data, p + 1, Math.min(len, end - p - 1), StandardCharsets.UTF_8));
                    p += len + 1;
                }
                return builder.toString();
            }
            pos += rdLength;
        }
        return null;
    }
}
