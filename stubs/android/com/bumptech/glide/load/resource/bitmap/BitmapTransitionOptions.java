/* Stand-in for Glide (not served here): only the members the app calls. */
package com.bumptech.glide.load.resource.bitmap;

public final class BitmapTransitionOptions {

    public static BitmapTransitionOptions withCrossFade() {
        return new BitmapTransitionOptions();
    }
}
