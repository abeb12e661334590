package banner;

import android.content.Context;

/**
 * Google AdX banner ("banner_adx"). This build has no Google Mobile Ads SDK for it, so the ad
 * never initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to
 * show.
 */
public class AdxBannerAd extends MissingSdkBannerAd {
    public AdxBannerAd(Context context, String adId) {
        super(context, adId, "banner_adx");
    }
}
