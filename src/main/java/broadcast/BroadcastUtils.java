package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import app.util.Logger;

/**
 * Registers the app's own receivers at run time. From Android 13 a receiver must say whether
 * other apps may reach it: these take only the app's own broadcasts (and the system's).
 */
public abstract class BroadcastUtils {

    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (context == null || receiver == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * A receiver that is not registered (or null) is skipped.
     */
    public static void unregister(Context context, BroadcastReceiver... receivers) {
        if (context == null) {
            return;
        }
        for (BroadcastReceiver receiver : receivers) {
            if (receiver == null) {
                continue;
            }
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Logger.warn("BroadcastUtils", "not registered: %s", receiver);
            }
        }
    }
}
