package full;

import android.content.Context;

/**
 * AdMob interstitial ("full_admob"). This build has no Google Mobile Ads SDK for it, so the ad
 * never initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to
 * show.
 */
public class AdMobFullAd extends MissingSdkFullAd {
    public AdMobFullAd(Context context, String adId) {
        super(context, adId, "full_admob");
    }
}
