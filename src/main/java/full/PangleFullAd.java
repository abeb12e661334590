package full;

import android.content.Context;

/**
 * Pangle interstitial ("full_pangle"). This build has no Pangle interstitial SDK for it, so the
 * ad never initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to
 * show.
 */
public class PangleFullAd extends MissingSdkFullAd {
    public PangleFullAd(Context context, String adId) {
        super(context, adId, "full_pangle");
    }
}
