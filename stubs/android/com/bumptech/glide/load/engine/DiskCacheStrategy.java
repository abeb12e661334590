/* Stand-in for Glide (not served here): only the members the app calls. */
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {
    /** Keeps the fetched data on disk. */
    public static final DiskCacheStrategy DATA = new DiskCacheStrategy();

    private DiskCacheStrategy() {
    }
}
