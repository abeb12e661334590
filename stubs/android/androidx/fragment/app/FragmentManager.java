/* Stand-in for androidx.fragment (not served here): only the members the app calls. */
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Holds the activity's fragments and keeps each at the activity's state. */
public class FragmentManager {
    private final FragmentActivity activity;
    private final List<Fragment> added = new ArrayList<>();
    private final List<Runnable> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = added.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(added.get(i).tag)) return added.get(i);
        }
        return null;
    }

    /** A commit runs on the main looper, or earlier at the activity's next lifecycle step. */
    void enqueue(List<Runnable> ops) {
        pending.addAll(ops);
        handler.post(this::executePending);
    }

    private void executePending() {
        while (!pending.isEmpty()) pending.remove(0).run();
    }

    void dispatch(int newState) {
        executePending();
        state = newState;
        for (Fragment f : new ArrayList<>(added)) moveToState(f);
    }

    void add(Fragment f, int containerId, String tag) {
        f.containerId = containerId;
        f.tag = tag;
        f.added = true;
        // A fragment that is already in the list is added again here; androidx throws
        // IllegalStateException for a fragment that is already added.
        added.add(f);
        moveToState(f);
    }

    void remove(Fragment f) {
        f.added = false;
        added.remove(f);
        moveToState(f);
    }

    void replace(int containerId, Fragment f, String tag) {
        for (Fragment old : new ArrayList<>(added)) {
            if (old.containerId == containerId) remove(old);
        }
        add(f, containerId, tag);
    }

    private void moveToState(Fragment f) {
        int target;
        while ((target = f.added ? state : Fragment.INITIALIZING) != f.state) {
            if (f.state < target) f.moveUp(activity);
            else f.moveDown();
        }
    }
}
