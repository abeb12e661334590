package full;

import android.content.Context;

/**
 * Maticoo interstitial ("full_maticoo"). This build has no Maticoo SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class MaticooFullAd extends MissingSdkFullAd {
    public MaticooFullAd(Context context, String adId) {
        super(context, adId, "full_maticoo");
    }
}
