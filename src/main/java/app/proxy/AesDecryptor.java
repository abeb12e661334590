package app.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.Logger;

/**
 * The app's encryption of API bodies, stored files and encoded fields: AES-256-CBC with PKCS#5
 * padding, the key being the SHA-256 of the key text, and a random 16-byte IV in front of the
 * encrypted bytes. Text forms are Base64 without line breaks. Every method answers null on
 * failure.
 */
public final class AesDecryptor {
    private static final String TAG = "AesDecryptor";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AesDecryptor() {
    }

    private static SecretKeySpec keySpec(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    /**
     * IV followed by the encrypted bytes.
     */
    public static byte[] encrypt(byte[] data, String key) {
        if (data == null || TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return out;
        } catch (Exception e) {
            Logger.warn(TAG, "encrypt failed: " + e);
            return null;
        }
    }

    public static byte[] decrypt(byte[] data, String key) {
        if (data == null || data.length <= IV_LENGTH || TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            Logger.warn(TAG, "decrypt failed: " + e);
            return null;
        }
    }

    /**
     * The Base64 text of the encrypted UTF-8 text.
     */
    public static String encrypt(String text, String key) {
        return encryptBytes(text == null ? null : text.getBytes(StandardCharsets.UTF_8), key);
    }

    public static String encryptBytes(byte[] data, String key) {
        byte[] encrypted = encrypt(data, key);
        return encrypted == null ? null : Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * The UTF-8 text of Base64-encoded encrypted data.
     */
    public static String decrypt(String base64, String key) {
        byte[] plain = decrypt(fromBase64(base64), key);
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * A response body: decrypted as text; a failure is reported.
     */
    public static String decrypt(Context context, String base64, String key) {
        String plain = decrypt(base64, key);
        if (plain == null && !TextUtils.isEmpty(base64)) {
            Logger.warn(TAG, "response body not decryptable");
        }
        return plain;
    }

    /**
     * A compressed response body: the decrypted bytes (gzip), as Base64 text for GzipUtils.
     */
    public static String decryptPayload(Context context, String base64, String key) {
        byte[] plain = decrypt(fromBase64(base64), key);
        return plain == null ? null : Base64.encodeToString(plain, Base64.NO_WRAP);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text; null for null.
     */
    public static String digest(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] fromBase64(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
