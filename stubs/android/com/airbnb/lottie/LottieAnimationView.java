/* Stand-in for Lottie (not served here): only the members the app calls. The animation runs for the
 * composition's duration with its repeat settings and tells the listeners, but draws no frames. */
package com.airbnb.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class LottieAnimationView extends ImageView {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    public LottieAnimationView(Context context) {
        super(context);
    }

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LottieAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setComposition(LottieComposition composition) {
        animator.setDuration((long) composition.getDuration());
    }

    /** Loads the JSON animation from the app's assets. */
    public void setAnimation(String assetName) {
        LottieResult<LottieComposition> result;
        try {
            // Loads synchronously on the calling thread, whereas Lottie's setAnimation loads the
            // asset on a background task.
            result = LottieCompositionFactory.fromJsonInputStreamSync(getContext().getAssets().open(assetName));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to parse composition " + assetName, e);
        }
        if (result.getValue() == null) {
            throw new IllegalStateException("Unable to parse composition " + assetName);
        }
        setComposition(result.getValue());
    }

    public void setRepeatCount(int count) {
        animator.setRepeatCount(count);
    }

    public void setRepeatMode(int mode) {
        animator.setRepeatMode(mode);
    }

    public void loop(boolean loop) {
        animator.setRepeatCount(loop ? ValueAnimator.INFINITE : 0);
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    public void removeAllAnimatorListeners() {
        animator.removeAllListeners();
    }

    public void playAnimation() {
        animator.start();
    }

    public void cancelAnimation() {
        animator.cancel();
    }
}
