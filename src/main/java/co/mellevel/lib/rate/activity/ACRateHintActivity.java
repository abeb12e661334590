/*
 * Shows a hint image animation twice, together with a long toast naming the app, and then closes
 * itself. onStart starts the first animation set and shows the toast. Every set built by
 * buildAnimation shares one listener, whose end counter makes the first end start a fresh set on
 * the same view and the second end finish the activity. Because onStop also finishes, leaving the
 * screen ends it rather than letting it resume later.
 */
package co.mellevel.lib.rate.activity;

import app.rate.R;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

public class ACRateHintActivity extends Activity {

  /**
   * endCount lives in this single shared listener and is never reset, so across all runs only the
   * very first end replays the animation.
   */
  private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    private int endCount = 0;

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
      if (endCount++ == 0) {
        findViewById(R.id.imageViewHint).startAnimation(buildAnimation());
      } else {
        finish();
      }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
  };

  private Animation buildAnimation() {
    Animation inAnim = new AlphaAnimation(0, 1);
    inAnim.setDuration(600);

    // The view moves from its own position up by half of the parent's height, so the shift depends
    // on the parent's size.
    Animation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0
        , Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
        Animation.RELATIVE_TO_PARENT, -0.5f);
    translateAnim.setDuration(600);
    translateAnim.setStartOffset(300);
    translateAnim.setInterpolator(new AccelerateDecelerateInterpolator());

    Animation outAnim = new AlphaAnimation(1, 0);
    outAnim.setDuration(600);
    outAnim.setStartOffset(600);

    // Passing false lets each child keep its own interpolator, so only the slide uses
    // accelerate-decelerate.
    AnimationSet set = new AnimationSet(false);
    set.addAnimation(inAnim);
    set.addAnimation(translateAnim);
    set.addAnimation(outAnim);
    // Fill-after keeps the final faded-out frame on the view until the next set starts.
    set.setFillAfter(true);
    set.setDuration(1500);
    set.setAnimationListener(animationListener);
    return set;
  }

  /**
   * Get application name.
   *
   * @return String
   * @see PackageManager
   */
  public String getAppName() {
    PackageManager pm = getPackageManager();

    try {
      return pm.getApplicationLabel(pm.getPackageInfo(getPackageName(), 0).applicationInfo)
          .toString();
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      // If the package lookup fails, the toast is shown without an app name instead of the
      // activity crashing.
      return "";
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rate_hint);
  }

  @Override
  protected void onStart() {
    super.onStart();
    findViewById(R.id.imageViewHint).startAnimation(buildAnimation());

    // The app label is formatted into rate_star_hint, so this call depends on getAppName.
    Toast.makeText(this, getString(R.string.rate_star_hint, getAppName()), Toast.LENGTH_LONG).show();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Finishing on stop means each launch runs the two-pass animation and toast only once.
    finish();
  }
}
