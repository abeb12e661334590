/*
 * Listens to one star's bounce in the template-6 sequential fill. The star switches to the checked
 * image as its bounce starts. When the last filled star's bounce ends, a HighlightRunnable is
 * posted on that star's view to play the highlight.
 */
package app.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class StarBounceListener extends AnimatorListenerAdapter {
    final StarBounceTask task;

    StarBounceListener(StarBounceTask starBounceTask) {
        this.task = starBounceTask;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        if (this.task.index == this.task.count - 1) {
            this.task.fragment.starViews[this.task.count - 1].post(new HighlightRunnable(this));
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        this.task.fragment.starViews[this.task.index].setImageResource(this.task.fragment.starCheckedRes);
    }
}
