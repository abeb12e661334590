package full;

import android.content.Context;

/**
 * Bigo interstitial ("full_bigo"). This build has no Bigo interstitial SDK for it, so the ad
 * never initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to
 * show.
 */
public class BigoFullAd extends MissingSdkFullAd {
    public BigoFullAd(Context context, String adId) {
        super(context, adId, "full_bigo");
    }
}
