package full;

import android.content.Context;

/**
 * Columbus interstitial ("full_columbus"). This build has no Columbus SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class ColumbusFullAd extends MissingSdkFullAd {
    public ColumbusFullAd(Context context, String adId) {
        super(context, adId, "full_columbus");
    }
}
