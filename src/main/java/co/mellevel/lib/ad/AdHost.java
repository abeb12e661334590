package co.mellevel.lib.ad;

import java.util.List;

import ads.core.AdGroup;
import ads.core.BaseAd;

/**
 * A screen that shows ads: its banner slot, filled by a BannerAdAgent, and how long an ad may
 * hold up its next step.
 */
public interface AdHost {

    /**
     * The load timing whose placements fill the banner slot, e.g. "banner_launch".
     */
    String getBannerTiming();

    /**
     * Puts a loaded banner into the slot. The priority is the ad's position among the timing's
     * ads, 0 first. Returns whether it is shown.
     */
    boolean showBannerAd(BaseAd ad, int priority);

    /**
     * Milliseconds an ad that is still loading may hold up the screen's next step (connecting);
     * 0 for none.
     */
    long getAdShowDelay();

    /**
     * The banner timing had no banner ready when the slot asked for one.
     */
    void onBannerEmpty(String timing);

    /**
     * A banner is shown in the slot.
     */
    void onBannerShown();

    /**
     * The agent took the banner away (the user became VIP, or the screen went).
     */
    void onBannerRemoved();

    /**
     * Whether this placement's banners may show now: it is configured and enabled after enough
     * shown ads.
     */
    default boolean canShowBanner(String placement) {
        AdGroup group = AdConfigManager.placementsById.get(placement);
        return group != null && group.isReady();
    }

    /**
     * A banner of the slot's timing loaded: it is shown when its placement may show.
     */
    default void onBannerLoaded(BaseAd ad) {
        List<BaseAd> ads = AdManager.getCachedAds(getBannerTiming());
        if (ads == null || !ads.contains(ad)) {
            return;
        }
        String placement = ad.getPlacement();
        if (placement == null || canShowBanner(placement)) {
            showBannerAd(ad, ads.indexOf(ad));
        }
    }
}
