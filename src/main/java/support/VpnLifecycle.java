package support;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The VPN services that are alive now: a service registers itself in onCreate and leaves in
 * onDestroy.
 */
public abstract class VpnLifecycle {

    /**
     * A VPN service of the app.
     */
    public interface Listener {
    }

    private static final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    public static void register(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static void unregister(Listener listener) {
        listeners.remove(listener);
    }
}
