/*
 * Singleton activity-lifecycle listener that tracks created activities, cold launch, pauses and
 * open ad screens. When MainActivity comes back, it decides whether to show a splash or an
 * interstitial return ad. The parent class counts started activities to mark foreground and
 * background, and its stop handler turns the return-ad flag on; onActivityResumed reads that flag
 * and then clears it. No callback arrives until register is called with the Application.
 */
package app.lifecycle;

import app.util.Logger;

import app.proxy.UserState;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.AdManager;

import free.vpn.unblock.proxy.freenetvpn.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;

import app.common.MiscUtils;
import app.common.RemoteConfigUtils;

import analytics.Analytics;

import java.util.Iterator;
import java.util.Stack;

public class AppVisibilityTracker extends SessionLifecycleCallbacks {

    /**
     * Holds every created activity until it is destroyed or removed by finishAllActivities.
     */
    private final Stack<Activity> activityStack = new Stack<>();

    /**
     * 0 before the first activity is created, and 1 afterwards or after markLaunchComplete; it
     * never goes above 1.
     */
    private int launchState;
    private boolean returnAdEnabled = false;
    private int pageIndex = 0;
    private long lastPausedAt = 0;
    private boolean inAdActivity = false;

    private static final AppVisibilityTracker instance = new AppVisibilityTracker();

    public static AppVisibilityTracker getInstance() {
        return instance;
    }

    public void finishAllActivities() {
        // Each activity is removed through the iterator before finish() is called, so the later
        // onActivityDestroyed finds nothing left to remove.
        Iterator<Activity> iter = activityStack.iterator();
        while (iter.hasNext()) {
            Activity activity = iter.next();
            iter.remove();
            activity.finish();
        }
    }

    public void markLaunchComplete() {
        launchState = 1;
        AppContext.coldLaunch = false;
    }

    private boolean removeActivity(Activity activity) {
        return activity != null && activityStack.remove(activity);
    }

    public boolean isReturnAdEnabled() {
        return returnAdEnabled;
    }

    public void register(Application app) {
        app.registerActivityLifecycleCallbacks(this);
    }

    private void setLastPausedAt(long time) {
        lastPausedAt = time;
    }

    public boolean hasNeverPaused() {
        return lastPausedAt == 0;
    }

    /**
     * Returns false for VIP users, while an ad screen is open, before the first pause, or when
     * fewer than the configured seconds have passed since the last pause; otherwise it returns
     * returnAdEnabled. Example: a 30 s interval and a resume 20 s after pausing give 20000 <
     * 30000, so false.
     */
    public boolean shouldShowReturnAd() {
        if (UserState.isVip()) return false;
        if (inAdActivity) return false;
        int timeIntervals = RemoteConfigUtils.getReturnAdIntervalSeconds();
        Logger.debug("AppRemoteConfigUtils", "timeIntervals : " + timeIntervals);
        long now = System.currentTimeMillis();
        if (now - lastPausedAt < timeIntervals * 1000L) return false;
        if (lastPausedAt == 0) return false;
        return returnAdEnabled;
    }

    public void showBackgroundAd(Activity activity) {
        if (UserState.isVip()) {
            return;
        }
        new AdManager.Builder(activity)
                .setAction("go_to_background")
                .setCountry(MiscUtils.getCurrentServerFlag())
                .build()
                .show();
    }

    public void setPageIndex(int index) {
        this.pageIndex = index;
    }

    public void setReturnAdEnabled(boolean enabled) {
        returnAdEnabled = enabled;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Every activity goes on the stack, ad activities included.
        activityStack.push(activity);
        // Only the very first created activity counts as a cold launch
        if (launchState == 0) {
            AppContext.coldLaunch = true;
            launchState++;
            return;
        }
        // Later creations clear the flag, so coldLaunch stays true only while the launch activity
        // is the only one created.
        if (launchState == 1) {
            AppContext.coldLaunch = false;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        if (AdConfigManager.isIllegalActivity(activity)
                || activity instanceof FullNativeAdActivity
                || activity instanceof HomeAdActivity) {
            inAdActivity = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Ad screens return early and leave returnAdEnabled set. FullNativeAdActivity is not
        // filtered here, so resuming it logs app_return_app when the flag is on and then clears
        // the flag.
        if (AdConfigManager.isIllegalActivity(activity)
                || activity instanceof HomeAdActivity) {
            return;
        }
        showSplashOnReturn(activity);
        triggerHomeReturn(activity);
        if (isReturnAdEnabled()) {
            Analytics.logEvent(activity, "app_return_app");
        }
        // Clearing the flag after the checks means only the first resume after a spell in the
        // background sees it; MainActivity's home-return permission is reset at the same time.
        setReturnAdEnabled(false);
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).homeReturnAdAllowed = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Every pause, including a switch between the app's own activities, restarts the timer
        // used by the return-ad interval checks.
        setLastPausedAt(System.currentTimeMillis());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // super decrements the started count, and turns return ads on when it reaches zero, before
        // isInBackground is read.
        super.onActivityStopped(activity);
        // The started count dropped to zero: the app went to the background.
        if (isInBackground()) {
            showBackgroundAd(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (AdConfigManager.isIllegalActivity(activity)
                || activity instanceof FullNativeAdActivity
                || activity instanceof HomeAdActivity) {
            inAdActivity = false;
        }
        removeActivity(activity);
    }

    private void showSplashOnReturn(Activity activity) {
        if (!(activity instanceof MainActivity)) return;
        if (!returnAdEnabled || inAdActivity) return;
        // return_app has no interval rule in AdShowLimiter, so only its daily cap applies here;
        // unlike triggerHomeReturn, this path makes no pause-interval check.
        if (!AdShowLimiter.canShowAd(activity, "return_app")) return;
        MainActivity ma = (MainActivity) activity;
        if (ma.canShowSplashAd()) {
            ma.showSplashAd("splash");
        }
    }

    /**
     * Repeats the interval and never-paused checks of shouldShowReturnAd but not its VIP or
     * inAdActivity checks; MainActivity's homeReturnAdAllowed has the final say.
     */
    private void triggerHomeReturn(Activity activity) {
        if (!(activity instanceof MainActivity)) return;
        if (!returnAdEnabled) return;
        int timeIntervals = RemoteConfigUtils.getReturnAdIntervalSeconds();
        Logger.debug("AppRemoteConfigUtils", "timeIntervals : " + timeIntervals);
        long now = System.currentTimeMillis();
        if (now - lastPausedAt < timeIntervals * 1000L) return;
        if (lastPausedAt == 0) return;
        MainActivity ma = (MainActivity) activity;
        if (ma.homeReturnAdAllowed) {
            ma.showInterstitialAd("home_return");
        }
    }
}
