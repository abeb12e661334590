/*
 * Keeps a static list of Home-key listeners behind one shared receiver: register adds a listener
 * and registers the receiver with the first one, unregister removes a listener and drops the
 * receiver once the list is empty, and onReceive calls every listener when the close-dialogs
 * broadcast carries the home key reason. Every access to the list holds the class lock.
 */
package free.vpn.unblock.proxy.freenetvpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the Home key is pressed (the system closes its dialogs with the reason
 * "homekey"). The receiver is registered on the application context while anyone listens.
 */
public class HomeReceiver extends BroadcastReceiver {

    public interface HomeListener {
        void onReceive();
    }

    private static final List<HomeListener> listeners = new ArrayList<>();
    private static HomeReceiver receiver;

    public static synchronized void register(Context context, HomeListener listener) {
        // Null and already added listeners are ignored, so each listener is called once per press.
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (receiver == null) {
            receiver = new HomeReceiver();
            Context app = context.getApplicationContext();
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // From API 33 the flag form is used, marking the receiver exported so the system
            // broadcast reaches it.
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                app.registerReceiver(receiver, filter);
            }
        }
    }

    public static synchronized void unregister(Context context, HomeListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && receiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                || !"homekey".equals(intent.getStringExtra("reason"))) {
            return;
        }
        List<HomeListener> copy;
        synchronized (HomeReceiver.class) {
            // Listeners are called on a copy outside the lock, so one may unregister itself while
            // being called.
            copy = new ArrayList<>(listeners);
        }
        for (HomeListener listener : copy) {
            listener.onReceive();
        }
    }
}
