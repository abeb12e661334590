package full;

import android.content.Context;

/**
 * TaurusX interstitial ("full_taurusx"). This build has no TaurusX SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class TaurusXFullAd extends MissingSdkFullAd {
    public TaurusXFullAd(Context context, String adId) {
        super(context, adId, "full_taurusx");
    }
}
