package reward;

import android.content.Context;

/**
 * AdMob rewarded interstitial ("reward_interstitial_admob"). This build has no Google Mobile Ads
 * SDK for it, so the ad never initialises: a load ends as failed with "sdk_not_initialized" and
 * there is nothing to show.
 */
public class AdMobRewardInterstitialAd extends MissingSdkRewardAd {
    public AdMobRewardInterstitialAd(Context context, String adId) {
        super(context, adId, "reward_interstitial_admob");
    }
}
