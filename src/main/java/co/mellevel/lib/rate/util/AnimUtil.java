/*
 * Builds ready-made animations for a given view without starting them: fades, pop-in scales, a
 * pulse, vertical slides and a timed multi-stage dot effect. The property animators (Animator and
 * AnimatorSet) change real view properties such as alpha, scale and translation, and they keep the
 * end value. The two slide methods instead return legacy view Animations, which move only the
 * drawing. Callers must start each result themselves with start() or View.startAnimation. The
 * methods share no state, and each call creates new animator objects bound to the given view.
 */
package co.mellevel.lib.rate.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimUtil {

    /**
     * Fades from fully transparent to opaque over 500 ms; the view jumps to alpha 0 when the
     * animator starts, whatever its alpha was before.
     */
    public static Animator alphaInAnim(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1);
        animator.setDuration(500);
        return animator;
    }

    /**
     * Same fade-in as alphaInAnim, but shorter at 300 ms.
     */
    public static Animator alphaInAnimForTmpl4(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1);
        animator.setDuration(300);
        return animator;
    }

    /**
     * Fades from 1 to 0 over 500 ms and leaves the view transparent but still VISIBLE, so it still
     * takes up layout space and touches; callers hide it themselves if needed.
     */
    public static Animator alphaOutAnim(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0);
        animator.setDuration(500);
        return animator;
    }

    /**
     * Runs three stages on one timeline by handing every animator to playTogether and staggering
     * them with start delays. From 0 to 700 ms the view grows from scale 0 to 1 while moving to
     * (-toX, -toY), so positive arguments move it left and up. From 700 to 1600 ms it pulses in
     * scale and alpha. From 1600 to 2300 ms it shrinks back to 0 while returning to translation 0,
     * so the whole set lasts 2300 ms.
     */
    public static AnimatorSet dotAnimatorSet(View view, float toX, float toY) {
        ObjectAnimator fadeOutAlpha = ObjectAnimator.ofFloat(view, View.SCALE_X, 0, 1).setDuration(700);
        ObjectAnimator fadeOutAlpha2 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0, 1).setDuration(700);

        ObjectAnimator fadeOutAlpha3 = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, -toX).setDuration(700);
        ObjectAnimator fadeOutAlpha4 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, -toY).setDuration(700);

        // Nine keyframes sit at equal steps of the 900 ms progress: scale dips to 0.85, climbs
        // back to 1 at the halfway point, then dips again and ends at 1, while alpha follows the
        // same shape between 0.75 and 1.
        ObjectAnimator fadeOutScale = ObjectAnimator.ofFloat(view, View.SCALE_X, 1, 0.85f, 0.9f, 0.95f, 1f, 0.95f, 0.9f, 0.85f, 1).setDuration(900);
        ObjectAnimator fadeOutScale2 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1, 0.85f, 0.9f, 0.95f, 1f, 0.95f, 0.9f, 0.85f, 1).setDuration(900);
        ObjectAnimator fadeOutAlpha5 = ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0.75f, 0.8f, 0.85f, 1f, 0.85f, 0.8f, 0.75f, 1).setDuration(900);

        // The 700 ms delay starts the pulse just as the grow-and-move stage ends. The pulse ends
        // at 1, the value the shrink stage starts from, so no jump appears between stages.
        fadeOutScale.setStartDelay(700);
        fadeOutScale2.setStartDelay(700);
        fadeOutAlpha5.setStartDelay(700);

        ObjectAnimator fadeOutAlpha6 = ObjectAnimator.ofFloat(view, View.SCALE_X, 1, 0).setDuration(700);
        ObjectAnimator fadeOutAlpha7 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1, 0).setDuration(700);

        ObjectAnimator fadeOutAlpha8 = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -toX, 0).setDuration(700);
        ObjectAnimator fadeOutAlpha9 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -toY, 0).setDuration(700);

        // 1600 ms is the 700 ms growth plus the 900 ms pulse; if either duration changes, these
        // delays must change too, or the stages overlap.
        fadeOutAlpha6.setStartDelay(1600);
        fadeOutAlpha7.setStartDelay(1600);
        fadeOutAlpha8.setStartDelay(1600);
        fadeOutAlpha9.setStartDelay(1600);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(fadeOutAlpha, fadeOutAlpha2, fadeOutAlpha3, fadeOutAlpha4,
                fadeOutScale, fadeOutScale2, fadeOutAlpha5,
                fadeOutAlpha6, fadeOutAlpha7, fadeOutAlpha8, fadeOutAlpha9);
        return set;
    }

    /**
     * Pops the view in from scale 0, overshooting to 1.1 halfway through the progress, then
     * settling at 1 over 500 ms.
     */
    public static AnimatorSet scaleAnimatorSet(View view) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 0, 1.1f, 1).setDuration(500);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0, 1.1f, 1).setDuration(500);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        return set;
    }

    /**
     * Five keyframes over 360 ms: the view grows in steps from 0 to a 1.4 peak at three quarters
     * of the progress, then falls back to 1.
     */
    public static AnimatorSet scaleAnimatorSetForClickTmpl4(View view) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 0, 0.5f, 0.8f, 1.4f, 1).setDuration(360);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0, 0.5f, 0.8f, 1.4f, 1).setDuration(360);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        return set;
    }

    public static AnimatorSet scaleAnimatorSetForTmpl4(View view) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 0, 1.1f, 1).setDuration(500);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0, 1.1f, 1).setDuration(500);
        // The property is given by name, so the animator finds the view's setRotation through
        // reflection; the view turns from -45 degrees to upright in step with the scale.
        ObjectAnimator rotate = ObjectAnimator.ofFloat(view, "rotation", -45f, 0).setDuration(500);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY, rotate);
        return set;
    }

    /**
     * Slides the view down by its own height over 600 ms. A view Animation moves only the drawing
     * and, without fill-after, would snap back at the end, so the listener sets the view GONE once
     * the slide ends.
     */
    public static Animation slideBottomOutAnim(final View view) {
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1);
        animation.setDuration(600);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return animation;
    }

    /**
     * Slides the view down from one own height above its place into position over 600 ms, easing
     * in and out.
     */
    public static Animation slideTopInAnim(View view) {
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        animation.setDuration(600);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        // Visibility changes when the animation is built, not when it starts, so the view shows at
        // its resting place until startAnimation is called.
        view.setVisibility(View.VISIBLE);

        return animation;
    }

    /**
     * With a single value, the animator runs from the view's current translationY to currentY. The
     * argument is therefore the target offset from the layout position, not the start.
     */
    public static Animator slideUpAnim(View view, float currentY) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, currentY);
        animator.setDuration(500);
        return animator;
    }

    /**
     * The linear interpolator set on the group applies to both children, so over 800 ms the
     * keyframes fall 200 ms apart: 1.1 at 200 ms, 1 at 400, 1.05 at 600 and 1 at 800.
     */
    public static AnimatorSet twinkleAnimatorSet(View view) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.1f, 1f, 1.05f, 1f).setDuration(800);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.1f, 1f, 1.05f, 1f).setDuration(800);
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());
        set.playTogether(scaleX, scaleY);
        return set;
    }
}
