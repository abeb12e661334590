/*
 * Shows the connect button's label and the ring's progress for the current state, and sends taps
 * to HomeFragment. The state lives in one field that updateState sets. showState redraws from it
 * and runs again when the button is inflated and when the ring is attached, so either may come
 * first. While connecting, an endless animator sweeps the ring from 0 to 1 every 1.5 s. Any other
 * state cancels the animator and sets the ring full when connected, empty otherwise.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.fragment.HomeFragment;

import free.vpn.unblock.proxy.freenetvpn.R;

/**
 * The connect button (btnConnect) and its ring. A tap connects from any state but connected and
 * connecting; on a connection it asks to disconnect. The label and the ring follow the state that
 * HomeFragment passes to updateState (1 idle, 3 disconnected, 4 connected, 5 connecting, 6 failed,
 * 13 first launch).
 */
public class TapConLayout extends FrameLayout implements View.OnClickListener {

    private HomeFragment mainView;
    private CircularTimerView timerView;
    private TextView connectButton;
    private ValueAnimator connectingAnimator;
    /**
     * Starts at 1 (idle), so a tap before any updateState connects.
     */
    private int state = 1;

    public TapConLayout(Context context) {
        super(context);
    }

    public TapConLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        connectButton = findViewById(R.id.btnConnect);
        connectButton.setOnClickListener(this);
        showState();
    }

    public void setTimerView(CircularTimerView timerView) {
        this.timerView = timerView;
        showState();
    }

    public void setMainView(HomeFragment mainView) {
        this.mainView = mainView;
    }

    /**
     * fromUser is not read; the state is stored as given and redrawn, even when it repeats the
     * current one.
     */
    public void updateState(int state, boolean fromUser) {
        this.state = state;
        showState();
    }

    /** A short pulse of the button, inviting a tap. */
    public void startTapAnimation() {
        // The button is found only in onFinishInflate, so before inflation there is nothing to
        // pulse.
        if (connectButton == null) {
            return;
        }
        // Grows by 8% and back within 600 ms, once per call.
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(connectButton,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.08f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.08f, 1f));
        pulse.setDuration(600);
        pulse.start();
    }

    @Override
    public void onClick(View v) {
        // Without a HomeFragment a tap does nothing.
        if (mainView == null) {
            return;
        }
        // 4 (connected) stops with true and 5 (connecting) ignores the tap. Any other state, such
        // as 6 (failed) or 3 (disconnected), connects.
        if (state == 4) {
            mainView.stopVpn(true);
        } else if (state != 5) {
            mainView.connectVpn();
        }
    }

    private void showState() {
        if (connectButton == null) {
            return;
        }
        // The button is in its selected state only while connected.
        connectButton.setSelected(state == 4);
        if (state == 4) {
            connectButton.setText(R.string.tap_disconnect);
        } else if (state == 5) {
            connectButton.setText(R.string.tap_connecting);
        } else {
            connectButton.setText(R.string.tap_connect);
        }
        if (timerView == null) {
            return;
        }
        if (state == 5) {
            // The null check keeps repeated state-5 updates from starting a second animator; the
            // running one keeps its phase.
            if (connectingAnimator == null) {
                connectingAnimator = ValueAnimator.ofFloat(0f, 1f);
                connectingAnimator.setDuration(1500);
                connectingAnimator.setRepeatCount(ValueAnimator.INFINITE);
                // Each 1.5 s cycle drives the ring from 0 to 1, then it restarts at 0.
                connectingAnimator.addUpdateListener(a -> timerView.setProgress((float) a.getAnimatedValue()));
                connectingAnimator.start();
            }
            return;
        }
        // Leaving state 5 drops the animator, so the next connecting state starts a fresh one.
        if (connectingAnimator != null) {
            connectingAnimator.cancel();
            connectingAnimator = null;
        }
        // Connected fills the ring (1); every other state empties it (0).
        timerView.setProgress(state == 4 ? 1f : 0f);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops the endless animator from going on updating the ring after
        // the view is gone.
        if (connectingAnimator != null) {
            connectingAnimator.cancel();
            connectingAnimator = null;
        }
        super.onDetachedFromWindow();
    }
}
