package full;

import android.content.Context;

/**
 * IronSource mediation interstitial ("ironsource_mediation"). This build has no ironSource SDK
 * for it, so the ad never initialises: a load ends as failed with "sdk_not_initialized" and there
 * is nothing to show.
 */
public class IronSourceFullAd extends MissingSdkFullAd {
    public IronSourceFullAd(Context context, String adId) {
        super(context, adId, "ironsource_mediation");
    }
}
