/* Stand-in for Glide (not served here): only the members the app calls. */
package com.bumptech.glide.util;

public final class Util {

    /** Lower-case hex of the bytes. */
    public static String sha256BytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
