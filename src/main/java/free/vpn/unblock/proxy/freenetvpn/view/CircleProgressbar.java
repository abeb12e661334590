/*
 * Draws a ring arc over its TextView text, sweeping clockwise from the top in proportion to
 * progress over max. startProgress drives progress with a linear ValueAnimator that redraws on
 * each frame, setProgress sets it directly, and stopProgress or detaching from the window cancels
 * the animation, leaving the ring where it stopped.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

/**
 * The splash countdown: its text (for instance "Skip") inside a ring that fills while the
 * countdown runs.
 */
public class CircleProgressbar extends TextView {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private ValueAnimator animator;
    private float max = 100f;
    private float progress;

    public CircleProgressbar(Context context) {
        this(context, null);
    }

    public CircleProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        // A 3 dp stroke, scaled by screen density.
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.parseColor("#FFD8C66E"));
    }

    /** Fills the ring from 0 to max in durationMs. */
    public void startProgress(float max, int durationMs) {
        stopProgress();
        // A max of zero or less falls back to 100 so onDraw never divides by zero; a negative
        // duration becomes 0, ending the fill at once.
        this.max = max <= 0 ? 100f : max;
        animator = ValueAnimator.ofFloat(0f, this.max);
        animator.setDuration(Math.max(durationMs, 0));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopProgress() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopProgress();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half the stroke so the ring isn't clipped at the edges. Progress 25 of max 100
        // sweeps 360 * 25 / 100 = 90 degrees, from 12 to 3 o'clock.
        float inset = ringPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, -90, 360 * progress / max, false, ringPaint);
    }
}
