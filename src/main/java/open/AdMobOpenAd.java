package open;

import android.content.Context;

/**
 * AdMob app-open ad ("open_admob"). This build has no Google Mobile Ads SDK for it, so the ad
 * never initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to
 * show.
 */
public class AdMobOpenAd extends MissingSdkOpenAd {
    public AdMobOpenAd(Context context, String adId) {
        super(context, adId, "open_admob");
    }
}
