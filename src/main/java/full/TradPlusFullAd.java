package full;

import android.content.Context;

/**
 * TradPlus mediation interstitial ("tradplus_mediation"). This build has no TradPlus SDK for it,
 * so the ad never initialises: a load ends as failed with "sdk_not_initialized" and there is
 * nothing to show.
 */
public class TradPlusFullAd extends MissingSdkFullAd {
    public TradPlusFullAd(Context context, String adId) {
        super(context, adId, "tradplus_mediation");
    }
}
