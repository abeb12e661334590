/* Stand-in for Glide (not served here): only the members the app calls. */
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
