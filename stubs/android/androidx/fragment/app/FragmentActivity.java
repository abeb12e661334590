/* Stand-in for androidx.fragment (not served here): only the members the app calls. */
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Fragment host: its fragments follow its lifecycle, and get back the results they asked for. */
public class FragmentActivity extends Activity implements LifecycleOwner {
    private final FragmentManager fragmentManager = new FragmentManager(this);
    /** Fragments that started an activity for a result; index + 1 is kept in the request code's high bits. */
    private final List<Fragment> resultFragments = new ArrayList<>();
    private final ActivityLifecycle lifecycle = new ActivityLifecycle();

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        int slot = resultFragments.indexOf(fragment);
        if (slot < 0) {
            resultFragments.add(fragment);
            slot = resultFragments.size() - 1;
        }
        startActivityForResult(intent, ((slot + 1) << 16) + (requestCode & 0xffff));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int slot = (requestCode >> 16) - 1;
        if (slot >= 0 && slot < resultFragments.size()) {
            resultFragments.get(slot).onActivityResult(requestCode & 0xffff, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not used: no fragments are restored after the activity is recreated,
        // unlike androidx, whose FragmentActivity restores the fragments its FragmentManager held.
        super.onCreate(savedInstanceState);
        lifecycle.handle(Lifecycle.Event.ON_CREATE);
        fragmentManager.dispatch(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragmentManager.dispatch(Fragment.STARTED);
        lifecycle.handle(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        fragmentManager.dispatch(Fragment.RESUMED);
        lifecycle.handle(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragmentManager.dispatch(Fragment.STARTED);
        lifecycle.handle(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragmentManager.dispatch(Fragment.VIEW_CREATED);
        lifecycle.handle(Lifecycle.Event.ON_STOP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragmentManager.dispatch(Fragment.INITIALIZING);
        lifecycle.handle(Lifecycle.Event.ON_DESTROY);
    }

    /** The activity's Lifecycle: its state and its observers, told of each event. */
    private final class ActivityLifecycle extends Lifecycle {
        private final Map<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
        private State state = State.INITIALIZED;

        void handle(Event event) {
            state = event.getTargetState();
            // Every event reaches the observers in the order they were added; androidx's
            // LifecycleRegistry sends the downward events (pause, stop, destroy) in reverse order
            // of addition.
            for (LifecycleEventObserver observer : new ArrayList<>(observers.values())) {
                observer.onStateChanged(FragmentActivity.this, event);
            }
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            LifecycleEventObserver eventObserver = Lifecycling.lifecycleEventObserver(observer);
            observers.put(observer, eventObserver);
            for (State s = State.INITIALIZED; s.compareTo(state) < 0; ) {
                Event event = Event.upFrom(s);
                eventObserver.onStateChanged(FragmentActivity.this, event);
                s = event.getTargetState();
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }
    }
}
