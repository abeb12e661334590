/*
 * Part of the backend stand-in (the app's backend is not to be had): the app's API transport on
 * the server side. A request body is the Base64 of a random 16-byte IV and the AES-256-CBC
 * encryption (key: the SHA-256 of the per-run API key) of the JSON, gzipped first when the
 * X-Content-Encoding header says so; X-Request-Digest is the MD5 of the JSON. An answer is plain
 * JSON, or encrypted the same way when it carries an X-Response-Digest header.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Transport {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Transport() {
    }

    /** The request's JSON; refused when the digest does not match. */
    static JsonObject readRequest(HttpExchange exchange, String key) throws Exception {
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        byte[] plain = cipher(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(text), key);
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("X-Content-Encoding"))) {
            try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(plain));
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                gz.transferTo(out);
                plain = out.toByteArray();
            }
        }
        String json = new String(plain, StandardCharsets.UTF_8);
        String digest = exchange.getRequestHeaders().getFirst("X-Request-Digest");
        if (digest != null && !digest.equalsIgnoreCase(md5(json))) {
            throw new IllegalArgumentException("digest mismatch");
        }
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** Answers plain JSON. */
    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers the JSON encrypted with the key, marked by X-Response-Digest. */
    static void sendEncrypted(HttpExchange exchange, int status, String json, String key) throws IOException {
        try {
            exchange.getResponseHeaders().set("X-Response-Digest", md5(json));
            send(exchange, status, encrypt(json, key));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Base64 (no line breaks) of IV + AES-256-CBC of the UTF-8 text. */
    static String encrypt(String text, String key) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key));
    }

    private static byte[] cipher(int mode, byte[] data, String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(mode, new SecretKeySpec(hash, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
            return cipher.doFinal(data, 16, data.length - 16);
        }
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        cipher.init(mode, new SecretKeySpec(hash, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(data);
        byte[] out = Arrays.copyOf(iv, 16 + body.length);
        System.arraycopy(body, 0, out, 16, body.length);
        return out;
    }

    static String md5(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
