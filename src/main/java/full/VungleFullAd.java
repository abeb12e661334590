package full;

import android.content.Context;

/**
 * Vungle interstitial ("full_vungle"). This build has no Vungle interstitial SDK for it, so the
 * ad never initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to
 * show.
 */
public class VungleFullAd extends MissingSdkFullAd {
    public VungleFullAd(Context context, String adId) {
        super(context, adId, "full_vungle");
    }
}
