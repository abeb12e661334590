/*
 * Hides the Lottie highlight view once its one-shot animation ends. It reaches the fragment
 * through the chain runnable, listener, task, and its cancel, repeat and start callbacks do
 * nothing.
 */
package app.rate;

import android.animation.Animator;
import android.view.View;

class HighlightEndListener implements Animator.AnimatorListener {
    final HighlightRunnable runnable;

    HighlightEndListener(HighlightRunnable highlightRunnable) {
        this.runnable = highlightRunnable;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        this.runnable.listener.task.fragment.lottieView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }
}
