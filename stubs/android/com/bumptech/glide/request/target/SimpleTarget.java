/* Stand-in for Glide (not served here): only the members the app calls. */
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.transition.Transition;

public abstract class SimpleTarget<Z> {

    public void onLoadFailed(Drawable errorDrawable) {
    }

    public abstract void onResourceReady(Z resource, Transition<? super Z> transition);
}
