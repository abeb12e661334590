/* Stand-in for Glide (not served here): only the members the app calls. */
package com.bumptech.glide.signature;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public final class EmptySignature implements Key {
    private static final EmptySignature EMPTY_KEY = new EmptySignature();

    public static EmptySignature obtain() {
        return EMPTY_KEY;
    }

    /** Adds nothing to the key. */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }
}
