package banner;

import android.content.Context;

/**
 * AdMob banner ("banner_admob"). This build has no Google Mobile Ads SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class AdMobBannerAd extends MissingSdkBannerAd {
    public AdMobBannerAd(Context context, String adId) {
        super(context, adId, "banner_admob");
    }
}
