/* Stand-in for Glide (not served here): only the members the app calls. */
package com.bumptech.glide.load;

import java.security.MessageDigest;

public interface Key {
    void updateDiskCacheKey(MessageDigest messageDigest);
}
