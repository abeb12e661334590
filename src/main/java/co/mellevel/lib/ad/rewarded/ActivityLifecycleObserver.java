/*
 * Passes a FragmentActivity's start, stop and destroy events to static hooks on RewardedAdAgent.
 * Start and stop report visibility as true and false, and destroy reports the activity and then
 * removes this observer from that activity's lifecycle.
 */
package co.mellevel.lib.ad.rewarded;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

    class ActivityLifecycleObserver implements LifecycleObserver {
        FragmentActivity activity;

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
            RewardedAdAgent.setActivityVisible(null, true);
            throw null;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop() {
            RewardedAdAgent.setActivityVisible(null, false);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            RewardedAdAgent.onActivityDestroyed(null, activity);
            // The observer unregisters itself after the destroy report, so the finished lifecycle
            // no longer holds it.
            activity.getLifecycle().removeObserver(this);
        }
    }
