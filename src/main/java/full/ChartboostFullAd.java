package full;

import android.content.Context;

/**
 * Chartboost interstitial ("full_cb"). This build has no Chartboost SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class ChartboostFullAd extends MissingSdkFullAd {
    public ChartboostFullAd(Context context, String adId) {
        super(context, adId, "full_cb");
    }
}
