/*
 * A TextView that follows a lifecycle it is registered with as an observer: it sets a paused flag
 * on ON_STOP and clears it on ON_START, and each time passes control to checkTimer, which reads
 * that flag together with the finished flag.
 */
package co.mellevel.lib.vip.view;

import android.util.Log;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class TimerTextView extends TextView implements LifecycleObserver {
    private boolean paused;
    private boolean finished;

    private void checkTimer() {
        if (!finished && !paused) {
            throw null;
        }
        throw null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void lifeStart() {
        Log.i("TimerTextView", "lifeStart: ");
        // The flag is updated before checkTimer runs, so the check sees the state of the current
        // event.
        paused = false;
        checkTimer();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void lifeStop() {
        Log.i("TimerTextView", "lifeStop: ");
        paused = true;
        checkTimer();
    }

    public interface OnEndListener {

    }

    public void setEndListener(OnEndListener listener) {

    }

    protected TimerTextView() {
        super(null);
    }
}
