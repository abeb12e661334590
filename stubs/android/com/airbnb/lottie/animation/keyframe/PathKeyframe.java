/* Stand-in for Lottie (not served here): only the members the app calls. */
package com.airbnb.lottie.animation.keyframe;

import android.graphics.PointF;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.value.Keyframe;

public class PathKeyframe extends Keyframe<PointF> {
    private final LottieComposition composition;
    private final Keyframe<PointF> pointKeyFrame;

    public PathKeyframe(LottieComposition composition, Keyframe<PointF> keyframe) {
        this.composition = composition;
        this.pointKeyFrame = keyframe;
    }
}
