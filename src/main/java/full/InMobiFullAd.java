package full;

import android.content.Context;

/**
 * InMobi interstitial ("full_inmobi"). This build has no InMobi interstitial SDK for it, so the
 * ad never initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to
 * show.
 */
public class InMobiFullAd extends MissingSdkFullAd {
    public InMobiFullAd(Context context, String adId) {
        super(context, adId, "full_inmobi");
    }
}
