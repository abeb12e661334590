/*
 * Stand-in for the app's backend (not to be had): one HTTP server on loopback, on a free port,
 * with real in-memory state. It answers user activation, the server list (the list it was given:
 * by default servers on 127.0.0.1 whose ports a PingResponder answers, and one whose port is
 * closed), the reports the app posts (ping results, connection logs, proxy summaries, VPN logs,
 * kept in `reports`), the proxy ping, order verification, and the account calls (AccountService).
 * Its keys are made per run; applySettings() hands them, and its address, to the app's side
 * through the settings the stand-ins read (app.native.* and remoteconfig.proxy_server_config).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class Backend {

    /** A user activated on a device. */
    public static class User {
        public final int userId;
        public final String deviceId;
        public final String token;
        public final long activatedAt = System.currentTimeMillis();

        User(int userId, String deviceId, String token) {
            this.userId = userId;
            this.deviceId = deviceId;
            this.token = token;
        }
    }

    public final String apiKey = randomKey();
    public final String localKey = randomKey();
    public final String headerKey = randomKey();
    public final HttpServer http;
    public final AccountService accounts;
    public final PingResponder responder;
    /** The server list the backend gives (the answer's JSON); a test may change it. */
    public volatile JsonObject serverList;
    /** The status the server list is answered with; anything but 200 answers no list. */
    public volatile int serverListStatus = 200;
    /** The bodies the app posted, by path. */
    public final Map<String, List<JsonObject>> reports = new HashMap<>();
    /** Purchase tokens the store has taken payment for; only a test adds one. */
    public final Set<String> paidOrders = new HashSet<>();

    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, User> usersByDevice = new HashMap<>();
    private int lastUserId = 1000;

    private Backend() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        accounts = new AccountService(apiKey);
        accounts.install(http);
        http.createContext("/mms/", this::handle);
        // Under AccountService's /mms/account/v2/ but answered here: the longest context wins.
        http.createContext("/mms/account/v2/order/verify", this::handle);
        responder = new PingResponder();
        serverList = defaultServerList();
    }

    public static Backend start() throws IOException {
        Backend backend = new Backend();
        backend.http.start();
        log("listening on " + backend.baseUrl());
        return backend;
    }

    public void stop() {
        http.stop(0);
        responder.close();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Hands the keys and this server's address to the app's side for this run. */
    public void applySettings() {
        System.setProperty("app.native.api_key", apiKey);
        System.setProperty("app.native.local_key", localKey);
        System.setProperty("app.native.api_header_key", headerKey);
        System.setProperty("remoteconfig.proxy_server_config",
                "{\"version\":2,\"server\":[{\"addr\":\"" + baseUrl() + "\",\"cert\":\"ignore\"}]}");
    }

    public synchronized List<JsonObject> reports(String path) {
        return new ArrayList<>(reports.getOrDefault(path, new ArrayList<>()));
    }

    /**
     * Free: an OpenVPN server in the US whose ports answer, one in Germany whose port is closed,
     * and an IPsec server in the US; VIP: an OpenVPN server in Japan. The IPsec tier account is
     * made for this run.
     */
    private JsonObject defaultServerList() throws IOException {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        JsonObject config = JsonParser.parseString("{\"connect_priority\":[4,3],"
                + "\"openvpn\":{\"ports\":{\"tcp\":[" + responder.tcpPort() + "],\"udp\":[" + responder.udpPort() + "]}},"
                + "\"ipsec\":{\"eap_user\":\"eap" + randomKey().substring(0, 8) + "\",\"eap_passwd\":\"" + randomKey() + "\","
                + "\"ike\":[\"aes256-sha256-modp2048\"],\"esp\":[\"aes256-sha256\"],\"ports\":[" + responder.udpPort() + "]}}").getAsJsonObject();
        JsonObject list = new JsonObject();
        list.addProperty("user_group", "local");
        list.addProperty("serverlist_at_ms", System.currentTimeMillis());
        list.add("config", config);
        JsonArray free = new JsonArray();
        free.add(server(3, "US", "New York", 40, 1, null));
        free.add(server(3, "DE", "Frankfurt", 0, 0, "{\"ports\":{\"udp\":[" + closedPort + "]}}"));
        free.add(server(4, "US", "New York", 40, 0, null));
        list.add("servers", free);
        JsonArray vip = new JsonArray();
        vip.add(server(3, "JP", "Tokyo", 30, 1, null));
        list.add("vip_servers", vip);
        return list;
    }

    private static JsonObject server(int type, String country, String city, int load, int recommend, String ownConfig) {
        JsonObject server = new JsonObject();
        server.addProperty("service_type", type);
        server.addProperty("country", country);
        server.addProperty("host", "127.0.0.1");
        server.addProperty("city", city);
        server.addProperty("server_load", load);
        server.addProperty("is_recommend", recommend);
        if (ownConfig != null) {
            server.add("config", JsonParser.parseString(ownConfig));
        }
        return server;
    }

    // HTTP.

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/mms/ping/v1/ping")) {
                Transport.send(exchange, 200, "{\"code\":0}");
                return;
            }
            JsonObject request = Transport.readRequest(exchange, apiKey);
            log("<- " + path);
            synchronized (this) {
                switch (path) {
                    case "/mms/users/v2/activate":
                        Transport.send(exchange, 200, activate(request).toString());
                        return;
                    case "/mms/servers/v2/list":
                        if (userOf(exchange) == null) {
                            Transport.send(exchange, 461, "{\"code\":461,\"message\":\"Unauthorized\"}");
                        } else if (serverListStatus != 200) {
                            Transport.send(exchange, serverListStatus, "{\"code\":" + serverListStatus + "}");
                        } else {
                            JsonObject list = serverList.deepCopy();
                            list.addProperty("user_ip", exchange.getRemoteAddress().getAddress().getHostAddress());
                            Transport.sendEncrypted(exchange, 200, list.toString(), apiKey);
                        }
                        return;
                    case "/mms/account/v2/order/verify":
                        Transport.send(exchange, 200, verifyOrder(request).toString());
                        return;
                    case "/mms/servers/v2/ping_result":
                    case "/mms/report/v2/connection_log":
                    case "/mms/report/v2/proxy_summary":
                    case "/mms/report/v2/vpn_log":
                        reports.computeIfAbsent(path, k -> new ArrayList<>()).add(request);
                        Transport.send(exchange, 200, "{\"code\":0}");
                        return;
                    default:
                        Transport.send(exchange, 404, "{\"code\":404,\"message\":\"Not found\"}");
                }
            }
        } catch (Exception e) {
            log("bad request " + path + ": " + e);
            Transport.send(exchange, 400, "{\"code\":1,\"message\":\"Bad request\"}");
        }
    }

    /**
     * A known device keeps its user: with the user's current token (a profile refresh, which the
     * app runs beside its other calls) the token stays, else it gets a new token. A new device
     * gets a new user. The answer carries the user's VIP.
     */
    private JsonObject activate(JsonObject request) {
        String deviceId = string(request, "device_id");
        User old = usersByDevice.get(deviceId);
        boolean refresh = old != null && old.token.equals(string(request, "token"));
        if (old != null && !refresh) {
            usersByToken.remove(old.token);
        }
        User user = refresh ? old : new User(old == null ? ++lastUserId : old.userId, deviceId, UUID.randomUUID().toString());
        usersByDevice.put(deviceId, user);
        usersByToken.put(user.token, user);
        JsonObject answer = new JsonObject();
        answer.addProperty("user_id", user.userId);
        answer.addProperty("token", user.token);
        answer.addProperty("activated_at", user.activatedAt);
        answer.addProperty("install_hours", 0);
        JsonObject vip = accounts.userVip(user.userId);
        answer.addProperty("level", vip.get("level").getAsInt());
        answer.add("vip", vip);
        return answer;
    }

    private User userOf(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        return token == null ? null : usersByToken.get(token);
    }

    /** A paid order makes its user VIP for the product's month (kept); any other is refused. */
    private JsonObject verifyOrder(JsonObject request) {
        JsonObject answer = new JsonObject();
        if (!paidOrders.contains(string(request, "purchase_token"))) {
            answer.addProperty("code", 6);
            answer.addProperty("message", "The store has no payment for this order");
            return answer;
        }
        JsonObject vip = new JsonObject();
        vip.addProperty("user_id", request.has("user_id") ? request.get("user_id").getAsInt() : 0);
        vip.addProperty("product_id", string(request, "productId"));
        vip.addProperty("expire_at_ms", System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
        vip.addProperty("type", "sub");
        vip.addProperty("auto_renew_status", 1);
        vip.addProperty("level", 1);
        accounts.orderVerified(vip.get("user_id").getAsInt(), string(request, "productId"), vip.get("expire_at_ms").getAsLong());
        answer.addProperty("code", 0);
        answer.add("data", vip);
        return answer;
    }

    private static String string(JsonObject request, String key) {
        JsonElement e = request.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String randomKey() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    static void log(String line) {
        System.out.println("[backend] " + line);
    }
}
