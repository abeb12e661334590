/* Stand-in for androidx.localbroadcastmanager (not served here): a broadcast sent here reaches the
 * receivers registered here whose filter matches, on the main thread. */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // A second registration of the same receiver replaces its earlier filter here; androidx
        // keeps every filter registered for that receiver.
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public synchronized boolean sendBroadcast(Intent intent) {
        boolean matched = false;
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
            if (entry.getValue().match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                BroadcastReceiver receiver = entry.getKey();
                mainHandler.post(() -> deliver(receiver, intent));
                matched = true;
            }
        }
        return matched;
    }

    /** A receiver unregistered before delivery gets nothing. */
    private void deliver(BroadcastReceiver receiver, Intent intent) {
        synchronized (this) {
            if (!receivers.containsKey(receiver)) {
                return;
            }
        }
        receiver.onReceive(context, intent);
    }
}
