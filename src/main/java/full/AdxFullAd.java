package full;

import android.content.Context;

/**
 * Google AdX interstitial ("full_adx"). This build has no Google Mobile Ads SDK for it, so the ad
 * never initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to
 * show.
 */
public class AdxFullAd extends MissingSdkFullAd {
    public AdxFullAd(Context context, String adId) {
        super(context, adId, "full_adx");
    }
}
