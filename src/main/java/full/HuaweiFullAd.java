package full;

import android.content.Context;

/**
 * Huawei interstitial ("full_huawei"). This build has no Huawei Ads SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class HuaweiFullAd extends MissingSdkFullAd {
    public HuaweiFullAd(Context context, String adId) {
        super(context, adId, "full_huawei");
    }
}
