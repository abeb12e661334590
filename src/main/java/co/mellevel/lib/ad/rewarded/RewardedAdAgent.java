/*
 * Abstract task listener with class-wide static state: an agent map and an initialization flag,
 * both set up once when the class loads. It also has package-private hooks that the lifecycle
 * observer calls on visibility changes and on activity destruction.
 */
package co.mellevel.lib.ad.rewarded;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleObserver;

import app.task.TaskListener;

import java.util.HashMap;
import java.util.Map;

public abstract class RewardedAdAgent implements TaskListener {
    /**
     * Raw, untyped map, created empty in the static initializer.
     */
    private static Map agents;
    private static boolean initialized;

    static {
        agents = new HashMap();
        initialized = false;
    }

    static void setActivityVisible(RewardedAdAgent agent, boolean visible) {
        throw null;
    }

    static void onActivityDestroyed(RewardedAdAgent agent, FragmentActivity activity) {
        throw null;
    }

    public class RewardedAdWrapper implements LifecycleObserver {
    }
}
