/*
 * A runnable that fillStarsSequential posts for one star. It starts that star's bounce and
 * attaches a StarBounceListener carrying the star index and the chosen star count.
 */
package app.rate;

import co.mellevel.lib.rate.util.AnimUtil;

import android.animation.AnimatorSet;

class StarBounceTask implements Runnable {
    final RateDialogFragment fragment;
    final int index;
    final int count;

    StarBounceTask(RateDialogFragment dialogFragment, int index, int count) {
        this.fragment = dialogFragment;
        this.index = index;
        this.count = count;
    }

    @Override
    public void run() {
        AnimatorSet bounce = AnimUtil.scaleAnimatorSetForClickTmpl4(this.fragment.starViews[this.index]);
        bounce.addListener(new StarBounceListener(this));
        bounce.start();
    }
}
