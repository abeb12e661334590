/*
 * Fills a screen's banner slot through callbacks to its AdHost. The constructor posts loadBanners
 * to the main thread, which starts AdManager for the host's banner timing with the current server
 * flag and then reads that timing's cached ads. The agent registers itself as the extra listener
 * on each cached ad, so later loads also reach onAdLoaded. destroy() sets a flag that stops all
 * further work, detaches the agent and frees the banner it showed.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import ads.core.AdEventListener;
import ads.core.BaseAd;
import app.common.MiscUtils;
import app.util.Logger;

/**
 * Fills a screen's banner slot: loads the banners of the host's timing and hands each one that
 * loads to the host; one already loaded is shown at once.
 */
public class BannerAdAgent implements AdEventListener {
    private static final String TAG = "BannerAdAgent";

    private final Activity activity;
    private final AdHost host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BaseAd shownAd;
    private boolean destroyed;

    public BannerAdAgent(Activity activity, AdHost host) {
        this.activity = activity;
        this.host = host;
        // Posting delays the first load until the constructor has returned, and runs it on the
        // main thread; destroy() cancels it if it has not run yet.
        handler.post(this::loadBanners);
    }

    private void loadBanners() {
        // The posted load can run after destroy() or after the screen has begun finishing, so it
        // checks again here.
        if (destroyed || activity == null || activity.isFinishing()) {
            return;
        }
        String timing = host.getBannerTiming();
        new AdManager.Builder(activity)
                .setAction(timing)
                .setCountry(MiscUtils.getCurrentServerFlag())
                .build()
                .show();
        List<BaseAd> ads = AdManager.getCachedAds(timing);
        // A null or empty cache means no banner for this timing, so the host is told at once and
        // no listener is set.
        if (ads == null || ads.isEmpty()) {
            Logger.debug(TAG, "no banner for %s", timing);
            host.onBannerEmpty(timing);
            return;
        }
        // Every ad gets the listener before the loaded check, so an ad that finishes loading later
        // still reaches onAdLoaded.
        for (BaseAd ad : ads) {
            ad.setExtraListener(this);
        }
        // Only the first loaded ad is passed on. With the list [unloaded, loaded, loaded], the
        // second ad goes to onAdLoaded and the loop stops.
        for (BaseAd ad : ads) {
            if (ad.isLoaded()) {
                onAdLoaded(ad);
                return;
            }
        }
        // No ad is loaded yet. The host hears "empty", but the listeners stay set, so a later load
        // can still fill the slot.
        host.onBannerEmpty(timing);
    }

    @Override
    public void onAdLoaded(BaseAd ad) {
        // Repeated load callbacks for the banner already shown are dropped, and so is any callback
        // after destroy().
        if (destroyed || ad == shownAd) {
            return;
        }
        host.onBannerLoaded(ad);
        // The ad counts as shown only if its view is visible after the host has handled it.
        // Otherwise shownAd stays unchanged and a later load of the same ad reaches the host
        // again.
        if (ad.getAdView() != null && ad.getAdView().getVisibility() == View.VISIBLE) {
            shownAd = ad;
            host.onBannerShown();
        }
    }

    @Override
    public void onAdFailed(BaseAd ad) {
    }

    @Override
    public void onAdClosed(BaseAd ad) {
    }

    /**
     * Takes the banner away for good: hides and frees the shown banner and stops listening.
     */
    public void destroy() {
        destroyed = true;
        // A null token removes every pending post on this handler, including a loadBanners that
        // has not run yet.
        handler.removeCallbacksAndMessages(null);
        List<BaseAd> ads = AdManager.getCachedAds(host.getBannerTiming());
        if (ads != null) {
            for (BaseAd ad : ads) {
                // Only listeners that still point to this agent are cleared, so a listener another
                // owner set later is kept.
                if (ad.extraListener == this) {
                    ad.setExtraListener(null);
                }
            }
        }
        if (shownAd != null) {
            View view = shownAd.getAdView();
            // The view is taken out of its parent before the ad is hidden and destroyed.
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            shownAd.hideAdView();
            shownAd.destroy();
            shownAd = null;
        }
        // The host is told even when no banner was ever shown.
        host.onBannerRemoved();
    }

    /**
     * Moves a banner's view into the container and shows it. Returns false for an ad without a
     * view.
     */
    public static boolean showInContainer(BaseAd ad, FrameLayout container, int priority) {
        if (ad == null || container == null) {
            return false;
        }
        View view = ad.getAdView();
        if (view == null) {
            return false;
        }
        // A view can have only one parent, so it must leave another container before addView.
        if (view.getParent() instanceof ViewGroup && view.getParent() != container) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // A view already in this container keeps its place. Otherwise the container is cleared
        // first, so it holds only this banner.
        if (view.getParent() == null) {
            container.removeAllViews();
            container.addView(view);
        }
        view.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
        // priority is used only in this log line.
        Logger.debug(TAG, "banner shown: %s, priority %s", ad, priority);
        ad.show();
        return true;
    }
}
