/*
 * Plays the template-6 click highlight over the last filled star. It measures the star and the
 * Lottie view in screen coordinates, shifts the Lottie view so their centres meet, and plays the
 * highlight once, with HighlightEndListener hiding it afterwards. Nothing happens when the layout
 * has no Lottie view.
 */
package app.rate;

import android.graphics.Rect;
import android.view.View;

class HighlightRunnable implements Runnable {
    final StarBounceListener listener;

    HighlightRunnable(StarBounceListener starBounceListener) {
        this.listener = starBounceListener;
    }

    @Override
    public void run() {
        StarBounceTask starBounceTask = this.listener.task;
        RateDialogFragment dialogFragment = starBounceTask.fragment;
        Rect rect = new Rect();
        dialogFragment.starViews[starBounceTask.index].getGlobalVisibleRect(rect);
        if (dialogFragment.lottieView != null) {
            Rect lottieRect = new Rect();
            dialogFragment.lottieView.getGlobalVisibleRect(lottieRect);
            // Example: a Lottie centre x of 540 and a star centre x of 700 give offsetX -160, so
            // translationX becomes 160 and moves the Lottie centre onto the star.
            float offsetX = ((float) lottieRect.centerX()) - ((float) rect.centerX());
            float offsetY = ((float) lottieRect.centerY()) - ((float) rect.centerY());
            dialogFragment.lottieView.setVisibility(View.VISIBLE);
            dialogFragment.lottieView.setTranslationX(-offsetX);
            dialogFragment.lottieView.setTranslationY(-offsetY);
            dialogFragment.lottieView.setAnimation("rate_click_highlight.json");
            dialogFragment.lottieView.loop(false);
            // Clearing listeners first leaves a single HighlightEndListener attached, even when
            // the highlight plays again.
            dialogFragment.lottieView.removeAllAnimatorListeners();
            dialogFragment.lottieView.addAnimatorListener(new HighlightEndListener(this));
            dialogFragment.lottieView.playAnimation();
        }
    }
}
