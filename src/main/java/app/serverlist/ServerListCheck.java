package app.serverlist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.lifecycle.AppHolder;
import app.proxy.UserState;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.TaskExecutor;

/**
 * Makes sure the device has an activated user before a purchase is verified: a server-list load
 * activates it. The answer comes on the main thread.
 */
public final class ServerListCheck {

    public interface Callback {
        void onResult(boolean allowed);
    }

    private ServerListCheck() {
    }

    public static boolean isEnabled() {
        return AppHolder.getApplication() != null;
    }

    public static void requestCheck(Callback callback) {
        Context context = AppHolder.getApplication();
        TaskExecutor.getInstance().execute(() -> {
            new ServerListLoader(context, Priority.HIGH).run();
            boolean allowed = UserState.currentUser != null;
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(allowed));
        });
    }
}
