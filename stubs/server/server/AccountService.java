/*
 * Stand-in for the app's account backend (/mms/account/v2/..., not to be had): e-mail accounts
 * with passwords and VIP, the devices bound to each, sessions (the X-OAuth-Token the app sends
 * back), e-mailed verification codes and the VIP that verified orders give, all in memory. Each
 * code it "mails" is written to its log (and kept in an outbox), as a mail server would deliver
 * it. Requests come in the app's transport encoding (Base64 of IV + AES-256-CBC with the SHA-256
 * of the per-run API key, gzip first when the X-Content-Encoding header says so); answers are
 * plain JSON, errors non-2xx with {"code":..., "message":...}.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves every account path. handle decodes and logs a request outside the lock, then
 * runs dispatch inside synchronized(this). That is the same monitor the public synchronized
 * methods hold, so a test calling addAccount or orderVerified never interleaves with a request.
 * The private endpoints and helpers take no lock of their own and rely on being reached from one
 * of those.
 */
public class AccountService implements HttpHandler {

    /**
     * handle strips this prefix to get the key dispatch switches on, e.g.
     * "/mms/account/v2/oauth/login" becomes "oauth/login".
     */
    public static final String CONTEXT = "/mms/account/v2/";

    /** Verification-code businesses: what the code was asked for. */
    public static final int BUSINESS_RESET_PASSWORD = 1;
    /**
     * sendCode accepts only these three values of the request's business field and answers 400
     * with code 1 for any other. findCode matches reset codes by value alone, while the other two
     * must also carry the user id they were sent for.
     */
    public static final int BUSINESS_DELETE_ACCOUNT = 2;
    public static final int BUSINESS_SIGN_UP = 3;

    /**
     * Ten minutes, 600000 ms. findCode rejects a code only when its age is strictly greater and
     * findValidated accepts up to and including it, so a code exactly 600000 ms old still works in
     * both.
     */
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    /**
     * Counted per address over a sliding 24 hours from the outbox, across all businesses: the 21st
     * request in the window gets status 1 and code 10102 with HTTP 200, and no mail is sent.
     */
    private static final int CODES_PER_DAY = 20;
    /**
     * Used when the X-App-Type header is missing or not an integer; the value ends up in each
     * Device bound by signUp or signIn.
     */
    private static final int DEFAULT_APP_TYPE = 150;

    /** A device bound to an account: the app's activated user on one phone. */
    public static class Device {
        public final int userId;
        public final int appType;
        /**
         * Answered as is_root. unbind refuses to remove a device with this flag (403, 10207),
         * whereas signOut, signIn's unbind_devices and unbindEverywhere go through removeDevice,
         * which does not look at it.
         */
        public boolean root;
        public String name = "Android";

        public Device(int userId, int appType) {
            this.userId = userId;
            this.appType = appType;
        }
    }

    /** A VIP plan; expireAt 0 = free. */
    public static class Vip {
        /**
         * productName and productPeriod are not set anywhere in this class, so they answer as
         * empty strings unless a caller sets them.
         */
        public String productId = "";
        public String productName = "";
        public String productPeriod = "";
        /**
         * vipJson derives type "sub" and level 1 from any nonzero value; it does not compare it
         * with the current time.
         */
        public long expireAt;
        public boolean autoRenew;
    }

    /** An account, with its VIP. */
    public static class Account extends Vip {
        /**
         * Kept in the case it was created with; the map key is lowercased, so lookups ignore case
         * while answers show the original spelling.
         */
        public final String email;
        /**
         * Compared with equals in signIn, so case and whitespace count; resetPassword replaces it.
         */
        public String password;
        /**
         * Built by addAccount from the shared counter, e.g. the third account created gets "s3"
         * and "t3"; status finds an account by either.
         */
        public final String socialUid;
        public final String taskId;
        /**
         * The device limit signIn enforces when a new user id signs in.
         */
        public int maxBind;
        /**
         * Kept in binding order, which is also the order devicesJson answers.
         */
        public final List<Device> devices = new ArrayList<>();

        Account(String email, String password, String socialUid, String taskId, int maxBind) {
            this.email = email;
            this.password = password;
            this.socialUid = socialUid;
            this.taskId = taskId;
            this.maxBind = maxBind;
        }

        /**
         * Linear search by user id, null when the user is not bound. signUp and signIn call
         * unbindEverywhere before adding, so through those paths a user id is bound at most once.
         */
        Device device(int userId) {
            for (Device d : devices) {
                if (d.userId == userId) return d;
            }
            return null;
        }
    }

    /** A mail the server sent. */
    public static class Mail {
        /**
         * Outbox entry. sentAt drives the daily limit, and entries stay after their code is
         * replaced or used.
         */
        public final String address;
        public final String code;
        public final int business;
        public final long sentAt;

        Mail(String address, String code, int business, long sentAt) {
            this.address = address;
            this.code = code;
            this.business = business;
            this.sentAt = sentAt;
        }
    }

    /**
     * A pending code. validateCode only sets validated; signUp requires it through findValidated,
     * while resetPassword and disposal go through findCode, which does not check it.
     */
    private static class Code {
        final String value;
        final int business;
        final String address;
        /**
         * The user_id of the send request, 0 when absent.
         */
        final int userId;
        final long sentAt;
        boolean validated;

        Code(String value, int business, String address, int userId, long sentAt) {
            this.value = value;
            this.business = business;
            this.address = address;
            this.userId = userId;
            this.sentAt = sentAt;
        }
    }

    /**
     * Maps a token to the account email and the device's user id; newSession keeps at most one per
     * user id.
     */
    private static class Session {
        final String email;
        final int userId;

        Session(String email, int userId) {
            this.email = email;
            this.userId = userId;
        }
    }

    /**
     * status is the HTTP status; code is the number answered in the JSON body.
     */
    private static class ApiError extends Exception {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Handed to Transport.readRequest to decode each request body.
     */
    private final String apiKey;
    private final int defaultMaxBind;
    /**
     * Source of both the six-digit codes and the session tokens.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by lowercased email. Insertion order makes status and accountOfDevice scan in creation
     * order, so the first match wins.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /**
     * Keyed by token; a missing X-OAuth-Token arrives as "", which no 32-character token matches.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Code> codes = new ArrayList<>();
    private final List<Mail> outbox = new ArrayList<>();
    /** The VIP of app users whose orders verified while their device was in no account. */
    private final Map<Integer, Vip> userVips = new HashMap<>();
    private int serial;

    /**
     * @param apiKey the per-run key the app encrypts its request bodies with
     *               (app.native.api_key)
     */
    public AccountService(String apiKey) {
        // Three devices per account unless the other constructor says otherwise.
        this(apiKey, 3);
    }

    public AccountService(String apiKey, int maxBind) {
        this.apiKey = apiKey;
        this.defaultMaxBind = maxBind;
    }

    /** Answers the account paths on the given server. */
    public void install(HttpServer server) {
        // Registers this handler for every path under CONTEXT.
        server.createContext(CONTEXT, this);
    }

    // State that a start or a test may set or read.

    public synchronized Account addAccount(String email, String password) {
        // serial is incremented first, so the first account gets "s1"/"t1". put replaces any
        // account with the same lowercased email without a check; signUp does its own duplicate
        // check before calling this.
        Account account = new Account(email, password, "s" + (++serial), "t" + serial, defaultMaxBind);
        accounts.put(email.toLowerCase(), account);
        return account;
    }

    public synchronized Account getAccount(String email) {
        return accounts.get(email.toLowerCase());
    }

    /** Ends every session of the account, as a sign-in elsewhere or a support action would. */
    public synchronized void endSessions(String email) {
        // Sessions end but the devices stay bound, so those devices then get 401 from
        // oauth/session until they sign in again.
        sessions.values().removeIf(s -> s.email.equalsIgnoreCase(email));
    }

    /** A verified order: the user's VIP (its account's, while it is signed in) runs until expireAt. */
    public synchronized void orderVerified(int userId, String productId, long expireAt) {
        // Example: user 42 is bound to an account, so the account's plan changes for all its
        // devices. After signOut unbinds 42, vipOf(42) falls back to userVips, which holds an
        // entry only if an order verified while 42 was unbound. productName and productPeriod are
        // left as they were.
        Vip vip = vipOf(userId);
        if (vip == null) {
            vip = new Vip();
            userVips.put(userId, vip);
        }
        vip.productId = productId;
        vip.expireAt = expireAt;
        vip.autoRenew = true;
    }

    /** The VIP of an app user, as activation and the account calls answer it. */
    public synchronized JsonObject userVip(int userId) {
        return vipJson(vipOf(userId));
    }

    public synchronized List<Mail> getOutbox() {
        // A copy of the list, so callers can iterate while requests keep adding mail.
        return new ArrayList<>(outbox);
    }

    /** The code of the last mail sent to the address, null if none. */
    public synchronized String lastCodeSentTo(String address) {
        // Scans newest first and ignores case; it also returns codes that were later replaced or
        // used, since the outbox keeps every mail.
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).address.equalsIgnoreCase(address)) return outbox.get(i).code;
        }
        return null;
    }

    // HTTP.

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            // Anything but POST answers 405 with JSON code 405 before the body is read.
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                throw new ApiError(405, 405, "Method not allowed");
            }
            String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
            // Any exception from decoding lands in the generic catch below as 400, code 1.
            JsonObject request = Transport.readRequest(exchange, apiKey);
            String token = exchange.getRequestHeaders().getFirst("X-OAuth-Token");
            String appType = exchange.getRequestHeaders().getFirst("X-App-Type");
            // The request is logged before dispatch, with password fields masked by redact.
            log("<- " + path + " " + redact(request));
            synchronized (this) {
                // Only dispatch runs under the lock; reading, decoding and logging above happen
                // outside it.
                answer = dispatch(path, request, token == null ? "" : token, parseInt(appType, DEFAULT_APP_TYPE));
            }
        } catch (ApiError e) {
            status = e.status;
            answer = new JsonObject();
            answer.addProperty("code", e.code);
            answer.addProperty("message", e.getMessage());
            // Only signIn's device-limit error carries the extra errors object.
            if (e instanceof ApiErrorWithDetails) {
                answer.add("errors", ((ApiErrorWithDetails) e).errors);
            }
        } catch (Exception e) {
            status = 400;
            answer = new JsonObject();
            answer.addProperty("code", 1);
            answer.addProperty("message", "Bad request: " + e.getMessage());
        }
        log("-> " + status + " " + answer);
        Transport.send(exchange, status, answer.toString());
    }

    private JsonObject dispatch(String path, JsonObject req, String token, int appType) throws ApiError {
        // Paths must match exactly, e.g. "oauth/login/" answers 404.
        switch (path) {
            case "oauth/signup":
                return signUp(req, appType);
            case "oauth/login":
                return signIn(req, appType);
            case "oauth/logout":
                return signOut(req, token);
            case "oauth/status":
                return status(req);
            case "oauth/session":
                return session(token);
            case "oauth/unbind":
                return unbind(req, token);
            case "binding":
                return binding(req);
            case "oauth/verification/request":
                return sendCode(req);
            case "oauth/verification/validate":
                return validateCode(req);
            case "oauth/reset_password":
                return resetPassword(req);
            case "oauth/account_check":
                return accountCheck(req);
            case "oauth/disposal":
                return disposal(req);
            default:
                throw new ApiError(404, 404, "Not found");
        }
    }

    // Endpoints.

    private JsonObject signUp(JsonObject req, int appType) throws ApiError {
        // The user id is checked first, so a request without one gets 401, 10010 before any e-mail
        // check.
        int userId = requireUser(req);
        String email = string(req, "platform_uid").trim();
        String password = string(req, "platform_token");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, 10000, "Invalid e-mail address");
        }
        if (password.length() < 8) {
            throw new ApiError(400, 10004, "The password needs at least 8 characters");
        }
        if (getAccount(email) != null) {
            throw new ApiError(400, 10002, "This e-mail already has an account");
        }
        // The order the app must follow is request a sign-up code, validate it with the same user
        // id, then sign up within the code's lifetime.
        Code code = findValidated(BUSINESS_SIGN_UP, email, userId);
        if (code == null) {
            throw new ApiError(400, 10100, "Please verify the e-mail address first");
        }
        // Removing the code means it cannot create a second account.
        codes.remove(code);
        Account account = addAccount(email, password);
        // Moves the device off any other account, which also ends its session there, before
        // binding it here.
        unbindEverywhere(userId);
        account.devices.add(new Device(userId, appType));
        log("account created: " + email);
        return accountAnswer(account, newSession(account, userId));
    }

    private JsonObject signIn(JsonObject req, int appType) throws ApiError {
        int userId = requireUser(req);
        String email = string(req, "platform_uid").trim();
        Account account = getAccount(email);
        if (account == null) {
            throw new ApiError(404, 10001, "User does not exist");
        }
        if (!account.password.equals(string(req, "platform_token"))) {
            throw new ApiError(401, 10003, "Wrong password");
        }
        // Processed before the limit check, so a client refused with 10204 can retry with the
        // devices to drop. These removals go through removeDevice and so also drop devices flagged
        // root.
        if (req.has("unbind_devices") && req.get("unbind_devices").isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray("unbind_devices")) {
                removeDevice(account, e.getAsJsonObject().get("user_id").getAsInt());
            }
        }
        // A device already bound skips the limit and just gets a fresh session.
        if (account.device(userId) == null) {
            // Example with maxBind 3 and three devices bound: a fourth user id gets 403, 10204
            // with errors {"max_bind":3,"devices":[...]}.
            if (account.devices.size() >= account.maxBind) {
                JsonObject errors = new JsonObject();
                errors.addProperty("max_bind", account.maxBind);
                errors.add("devices", devicesJson(account));
                throw new ApiErrorWithDetails(403, 10204, "Too many devices on this account", errors);
            }
            unbindEverywhere(userId);
            account.devices.add(new Device(userId, appType));
        }
        return accountAnswer(account, newSession(account, userId));
    }

    private JsonObject signOut(JsonObject req, String token) {
        // An unknown token is no error; the session is removed first in any case.
        Session session = sessions.remove(token);
        // The request's user_id wins over the session's, and it is 0 when neither gives one.
        int userId = intOf(req, "user_id", session == null ? 0 : session.userId);
        Account account = session == null ? accountOfDevice(userId) : getAccount(session.email);
        if (account != null) {
            removeDevice(account, userId);
        }
        JsonObject answer = new JsonObject();
        // Built after the device is unbound, so it is the user's own VIP from userVips or a free
        // one, not the account's.
        answer.add("vip", vipJson(vipOf(userId)));
        return answer;
    }

    private JsonObject status(JsonObject req) throws ApiError {
        // Missing fields read as "", which no generated uid matches. Found answers task_status 1,
        // not found answers 2, and neither answer carries a token.
        String socialUid = string(req, "social_uid");
        String taskId = string(req, "task_id");
        for (Account account : accounts.values()) {
            if (account.socialUid.equals(socialUid) || account.taskId.equals(taskId)) {
                JsonObject answer = accountAnswer(account, null);
                JsonObject task = new JsonObject();
                task.addProperty("task_status", 1);
                task.addProperty("task_id", account.taskId);
                answer.add("task", task);
                return answer;
            }
        }
        JsonObject answer = new JsonObject();
        JsonObject task = new JsonObject();
        task.addProperty("task_status", 2);
        task.addProperty("task_id", taskId);
        answer.add("task", task);
        return answer;
    }

    private JsonObject session(String token) throws ApiError {
        Session session = sessions.get(token);
        // Also 401 when the account was deleted after the session began; a valid session answers
        // an empty object.
        if (session == null || getAccount(session.email) == null) {
            throw new ApiError(401, 401, "Your session has ended. Please sign in again");
        }
        return new JsonObject();
    }

    private JsonObject unbind(JsonObject req, String token) throws ApiError {
        Session session = sessions.get(token);
        if (session == null) {
            throw new ApiError(401, 401, "Your session has ended. Please sign in again");
        }
        Account account = getAccount(session.email);
        if (account == null) {
            throw new ApiError(401, 401, "Your session has ended. Please sign in again");
        }
        List<Integer> targets = new ArrayList<>();
        // A devices array takes precedence over a single device object, and each entry needs a
        // user_id.
        if (req.has("devices") && req.get("devices").isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray("devices")) {
                targets.add(e.getAsJsonObject().get("user_id").getAsInt());
            }
        } else if (req.has("device") && req.get("device").isJsonObject()) {
            targets.add(req.getAsJsonObject("device").get("user_id").getAsInt());
        }
        boolean removed = false;
        for (int userId : targets) {
            Device device = account.device(userId);
            // A flagged device stops the loop with 403; removals already done for earlier targets
            // in the list are kept.
            if (device != null && device.root) {
                throw new ApiError(403, 10207, "The main device cannot be removed");
            }
            removed |= removeDevice(account, userId);
        }
        // Also reached when neither devices nor device was sent.
        if (!removed) {
            throw new ApiError(400, 10206, "The device is not bound to this account");
        }
        JsonObject answer = new JsonObject();
        answer.add("devices", devicesJson(account));
        return answer;
    }

    private JsonObject binding(JsonObject req) {
        // No session is asked for; user 0 or an unbound user gets an empty array.
        Account account = accountOfDevice(intOf(req, "user_id", 0));
        JsonObject answer = new JsonObject();
        answer.add("devices", account == null ? new JsonArray() : devicesJson(account));
        return answer;
    }

    private JsonObject sendCode(JsonObject req) throws ApiError {
        int business = intOf(req, "business", 0);
        String address = string(req, "address").trim();
        int userId = intOf(req, "user_id", 0);
        Account account = getAccount(address);
        if (business == BUSINESS_SIGN_UP) {
            if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new ApiError(400, 10000, "Invalid e-mail address");
            }
            if (account != null) {
                throw new ApiError(400, 10002, "This e-mail already has an account");
            }
        } else if (business == BUSINESS_RESET_PASSWORD || business == BUSINESS_DELETE_ACCOUNT) {
            if (account == null) {
                throw new ApiError(404, 10001, "User does not exist");
            }
            // Deletion codes go only to a device already bound to the account; reset codes need no
            // device.
            if (business == BUSINESS_DELETE_ACCOUNT && account.device(userId) == null) {
                throw new ApiError(403, 10001, "This device is not signed in to the account");
            }
        } else {
            throw new ApiError(400, 1, "Unknown business");
        }
        long now = System.currentTimeMillis();
        int sentToday = 0;
        for (Mail mail : outbox) {
            if (mail.address.equalsIgnoreCase(address) && now - mail.sentAt < 24 * 3600 * 1000L) sentToday++;
        }
        JsonObject answer = new JsonObject();
        if (sentToday >= CODES_PER_DAY) {
            answer.addProperty("status", 1);
            answer.addProperty("code", 10102);
            return answer;
        }
        // A new code replaces the earlier ones of the same address and business.
        codes.removeIf(c -> c.business == business && c.address.equalsIgnoreCase(address));
        // Zero-padded to six digits, e.g. 4217 becomes "004217".
        String value = String.format("%06d", random.nextInt(1000000));
        codes.add(new Code(value, business, address, userId, now));
        outbox.add(new Mail(address, value, business, now));
        // This log line is the delivery: the code is read from the log or from the outbox.
        log("[mail] to " + address + ": your verification code is " + value + " (business " + business + ")");
        answer.addProperty("status", 0);
        return answer;
    }

    private JsonObject validateCode(JsonObject req) throws ApiError {
        int business = intOf(req, "business", 0);
        int userId = intOf(req, "user_id", 0);
        Code code = findCode(business, string(req, "code").trim(), userId);
        // The code stays in the list until signUp consumes it; invalid or expired codes throw from
        // findCode.
        code.validated = true;
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        return answer;
    }

    private JsonObject resetPassword(JsonObject req) throws ApiError {
        // User id 0 is ignored for reset codes, so the right code alone is enough. The code is
        // looked up before the passwords are compared, so a bad code answers 10100 first.
        Code code = findCode(BUSINESS_RESET_PASSWORD, string(req, "code").trim(), 0);
        String password = string(req, "new_password");
        if (!password.equals(string(req, "new_password_confirmation"))) {
            throw new ApiError(400, 10006, "The two passwords do not match");
        }
        if (password.length() < 8) {
            throw new ApiError(400, 10004, "The password needs at least 8 characters");
        }
        Account account = getAccount(code.address);
        if (account == null) {
            throw new ApiError(404, 10001, "User does not exist");
        }
        codes.remove(code);
        account.password = password;
        // Every session ends but the devices stay bound.
        endSessions(account.email);
        log("password changed: " + account.email);
        return new JsonObject();
    }

    private JsonObject accountCheck(JsonObject req) {
        JsonObject answer = new JsonObject();
        answer.addProperty("exists", getAccount(string(req, "address")) != null ? 1 : 0);
        return answer;
    }

    private JsonObject disposal(JsonObject req) throws ApiError {
        int userId = intOf(req, "user_id", 0);
        Code code = findCode(BUSINESS_DELETE_ACCOUNT, string(req, "code").trim(), userId);
        Account account = getAccount(code.address);
        // The requesting device must be bound to the very account the code was sent for.
        if (account == null || account.device(userId) == null) {
            throw new ApiError(403, 10001, "This device is not signed in to the account");
        }
        codes.remove(code);
        // The account's device list goes with it, so its former users fall back to their own VIP
        // in vipOf. Other codes for the address stay until replaced.
        accounts.remove(account.email.toLowerCase());
        endSessions(account.email);
        log("account deleted: " + account.email);
        return new JsonObject();
    }

    // Helpers.

    private Code findCode(int business, String value, int userId) throws ApiError {
        for (Code code : codes) {
            // The first match wins. A matching but expired code throws 10101 at once rather than
            // letting the search continue, e.g. one sent 660000 ms ago exceeds 600000. Expired
            // codes are not removed here.
            if (code.business == business && code.value.equals(value)
                    && (business == BUSINESS_RESET_PASSWORD || code.userId == userId)) {
                if (System.currentTimeMillis() - code.sentAt > CODE_LIFETIME_MS) {
                    throw new ApiError(400, 10101, "The code has expired");
                }
                return code;
            }
        }
        throw new ApiError(400, 10100, "Invalid code");
    }

    private Code findValidated(int business, String address, int userId) {
        for (Code code : codes) {
            // Unlike findCode, this matches on the address and skips expired codes silently, so
            // signUp then answers 10100.
            if (code.business == business && code.validated && code.userId == userId
                    && code.address.equalsIgnoreCase(address)
                    && System.currentTimeMillis() - code.sentAt <= CODE_LIFETIME_MS) {
                return code;
            }
        }
        return null;
    }

    private String newSession(Account account, int userId) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        // 16 random bytes give a 32-character lowercase hex token; the mask keeps each byte in
        // 0..255, so it prints as exactly two digits.
        for (byte b : bytes) token.append(String.format("%02x", b & 0xff));
        // One session per device.
        sessions.values().removeIf(s -> s.userId == userId);
        sessions.put(token.toString(), new Session(account.email, userId));
        return token.toString();
    }

    /** The user's account while its device is signed in to one, else its own VIP (null for none). */
    private Vip vipOf(int userId) {
        Account account = accountOfDevice(userId);
        return account != null ? account : userVips.get(userId);
    }

    private Account accountOfDevice(int userId) {
        for (Account account : accounts.values()) {
            // The first account in creation order that binds the user.
            if (account.device(userId) != null) return account;
        }
        return null;
    }

    /** A device is bound to at most one account. */
    private void unbindEverywhere(int userId) {
        for (Account account : accounts.values()) {
            // removeDevice also ends the device's session on each account it leaves.
            removeDevice(account, userId);
        }
    }

    /**
     * Drops every entry with the user id and says whether there was one. Only that user's sessions
     * on this account end.
     */
    private boolean removeDevice(Account account, int userId) {
        boolean removed = false;
        for (Iterator<Device> it = account.devices.iterator(); it.hasNext(); ) {
            if (it.next().userId == userId) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            sessions.values().removeIf(s -> s.userId == userId && s.email.equalsIgnoreCase(account.email));
        }
        return removed;
    }

    private JsonObject accountAnswer(Account account, String token) {
        JsonObject answer = new JsonObject();
        answer.addProperty("task_id", account.taskId);
        answer.addProperty("social_uid", account.socialUid);
        answer.addProperty("max_bind_count", account.maxBind);
        // status passes null, so only signUp and signIn answer a token.
        if (token != null) {
            answer.addProperty("oauth_token", token);
        }
        answer.add("vip", vipJson(account));
        JsonObject social = new JsonObject();
        social.addProperty("uid", account.socialUid);
        social.addProperty("email", account.email);
        social.addProperty("platform_type", 4);
        social.addProperty("current_bind_count", account.devices.size());
        social.addProperty("max_bind_count", account.maxBind);
        answer.add("social", social);
        answer.add("devices", devicesJson(account));
        return answer;
    }

    /** The VIP as answered; a free one for null (every field present, expiry 0). */
    private static JsonObject vipJson(Vip account) {
        JsonObject vip = new JsonObject();
        vip.addProperty("product_id", account == null ? "" : account.productId);
        vip.addProperty("product_name", account == null ? "" : account.productName);
        vip.addProperty("product_period", account == null ? "" : account.productPeriod);
        vip.addProperty("expire_at_ms", account == null ? 0 : account.expireAt);
        // Example: expireAt 0 gives type "" and level 0 in both places; any other value gives
        // "sub" and level 1. The trial, grace and effective fields are always 0.
        vip.addProperty("type", account == null || account.expireAt == 0 ? "" : "sub");
        vip.addProperty("auto_renew_status", account != null && account.autoRenew ? 1 : 0);
        vip.addProperty("level", account == null || account.expireAt == 0 ? 0 : 1);
        vip.addProperty("is_trial", 0);
        vip.addProperty("in_grace_period", 0);
        vip.addProperty("effective_at_ms", 0);
        JsonObject payment = new JsonObject();
        payment.addProperty("platform", 0);
        payment.addProperty("effective_at_ms", 0);
        payment.addProperty("level", account == null || account.expireAt == 0 ? 0 : 1);
        payment.addProperty("order_id", "");
        vip.add("payment", payment);
        vip.add("functions", new JsonArray());
        return vip;
    }

    private static JsonArray devicesJson(Account account) {
        JsonArray array = new JsonArray();
        for (Device device : account.devices) {
            JsonObject d = new JsonObject();
            d.addProperty("app_type", device.appType);
            d.addProperty("user_id", device.userId);
            d.addProperty("is_root", device.root);
            d.addProperty("device_name", device.name);
            // The model is always answered empty.
            d.addProperty("device_model", "");
            array.add(d);
        }
        return array;
    }

    /** An error whose answer also carries an "errors" object. */
    private static class ApiErrorWithDetails extends ApiError {
        final JsonObject errors;

        ApiErrorWithDetails(int status, int code, String message, JsonObject errors) {
            super(status, code, message);
            this.errors = errors;
        }
    }

    private int requireUser(JsonObject req) throws ApiError {
        int userId = intOf(req, "user_id", 0);
        // A missing, null, non-numeric, zero or negative user_id all answer 401, 10010.
        if (userId <= 0) {
            throw new ApiError(401, 10010, "Unknown user");
        }
        return userId;
    }

    private static String string(JsonObject req, String key) {
        JsonElement e = req.get(key);
        // A missing key and a JSON null both read as "".
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int intOf(JsonObject req, String key, int def) {
        try {
            JsonElement e = req.get(key);
            // Any failure to read a number gives the default, e.g. "user_id":"abc" reads as 0.
            return e == null || e.isJsonNull() ? def : e.getAsInt();
        } catch (Exception ex) {
            return def;
        }
    }

    private static int parseInt(String text, int def) {
        try {
            // Surrounding spaces are allowed, e.g. " 150 " reads as 150.
            return text == null ? def : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String redact(JsonObject req) {
        // A deep copy, so dispatch still sees the real values. Codes and e-mail addresses are
        // logged unmasked.
        JsonObject copy = req.deepCopy();
        for (String key : Arrays.asList("platform_token", "new_password", "new_password_confirmation", "token")) {
            if (copy.has(key)) copy.addProperty(key, "***");
        }
        return copy.toString();
    }

    private static void log(String line) {
        System.out.println("[account-server] " + line);
    }
}
