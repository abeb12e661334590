/*
 * Counts started minus stopped activities to tell foreground from background. The first start
 * launches the session listener after a short delay. The last stop ends the listener and turns
 * return ads on in AppVisibilityTracker.
 */
package app.lifecycle;

import app.util.Logger;

import app.account.SessionManager;

import app.common.AppUtils;
import app.common.ToastUtils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import co.mellevel.lib.ad.AdConfigManager;

import free.vpn.unblock.proxy.freenetvpn.R;

public abstract class SessionLifecycleCallbacks
        implements Application.ActivityLifecycleCallbacks {

    private int activeCount;

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Coming to the foreground from no started activity
        if (activeCount == 0) {
            // On the change from 0 to 1, the VIP tip toast shows only when the days since first
            // launch equal exactly 2.
            if (AppUtils.getDaysSinceFirstLaunch(activity) == 2) {
                ToastUtils.showLongToast(activity, activity.getString(R.string.app_tip_for_vip));
            }
            // Posting through the decor view's queue with a 240 ms delay starts the listener only
            // after this callback has returned.
            activity.getWindow().getDecorView().postDelayed(() -> {
                Logger.debug("api-oauth", "Session>>try Start session listener");
                SessionManager.getInstance(activity).startSessionListener();
            }, 240);
        }
        activeCount++;
    }

    protected boolean isInBackground() {
        return activeCount == 0;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activeCount--;
        // The listener keeps running when the last stopped activity is one that
        // AdConfigManager.isIllegalActivity flags, but return ads are still turned on below.
        if (activeCount == 0 && !AdConfigManager.isIllegalActivity(activity)) {
            Logger.debug("api-oauth", "Session>>Stop session listener");
            SessionManager.getInstance(activity).stopSessionListener();
        }
        if (activeCount == 0) {
            AppVisibilityTracker.getInstance().setReturnAdEnabled(true);
        }
    }
}
