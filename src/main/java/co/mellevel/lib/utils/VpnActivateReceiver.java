/*
 * Fans a step broadcast out to registered listeners through one shared receiver. The first
 * regObserver call creates the synchronized listener list and registers the receiver for the
 * context's step action. unRegObserver tears both down once the list empties, so the next
 * registration starts over. onReceive reads the step extra and calls each listener in list order.
 */
package co.mellevel.lib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.proxy.ActionUtil;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VpnActivateReceiver extends BroadcastReceiver {

    public static final String ACTIVATE_STEP = "step";
    private static List<IActivateListener> sObserverList;
    private static VpnActivateReceiver sActivateReceiver;

    public static void regObserver(Context context, IActivateListener listener) {
        if (sObserverList == null) {
            sObserverList = Collections.synchronizedList(new ArrayList<>());
            sActivateReceiver = new VpnActivateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ActionUtil.getStepAction(context));
            context.registerReceiver(sActivateReceiver, filter);
        }
        // Duplicates are ignored, so a listener registered twice is notified once and is removed
        // by a single unRegObserver call.
        if (!sObserverList.contains(listener)) {
            sObserverList.add(listener);
        }
    }

    public static void unRegObserver(Context context, IActivateListener listener) {
        if (sObserverList == null) return;
        if (sObserverList.contains(listener)) {
            sObserverList.remove(listener);
        }
        if (sObserverList.isEmpty()) {
            try {
                // If this throws IllegalArgumentException, it is logged and the shared receiver
                // and list are still cleared below.
                context.unregisterReceiver(sActivateReceiver);
            } catch (IllegalArgumentException e) {
                Logger.error("VpnActivateReceiver", e, "unregister");
            }
            sActivateReceiver = null;
            sObserverList = null;
        }
    }

    private void notifyActivated(int step) {
        for (IActivateListener listener : sObserverList) {
            listener.onActivated(step);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the step extra reaches listeners as -1.
        int step = intent.getIntExtra(ACTIVATE_STEP, -1);
        notifyActivated(step);
    }

    public interface IActivateListener {
        void onActivated(int step);
    }
}
