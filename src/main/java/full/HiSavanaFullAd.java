package full;

import android.content.Context;

/**
 * HiSavana interstitial ("full_hisavana"). This build has no HiSavana SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class HiSavanaFullAd extends MissingSdkFullAd {
    public HiSavanaFullAd(Context context, String adId) {
        super(context, adId, "full_hisavana");
    }
}
