/* Stand-in for Lottie (not served here): only the members the app calls. A composition keeps the
 * animation's frame range and frame rate; its layers are not read. */
package com.airbnb.lottie;

import android.util.Log;

public class LottieComposition {
    float startFrame;
    float endFrame;
    float frameRate;

    /** The length of one play, in milliseconds. */
    public float getDuration() {
        return (endFrame - startFrame) / frameRate * 1000;
    }

    public void addWarning(String warning) {
        Log.w("LOTTIE", warning);
    }
}
