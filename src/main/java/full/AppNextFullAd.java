package full;

import android.content.Context;

/**
 * AppNext interstitial ("full_appnext"). This build has no AppNext SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class AppNextFullAd extends MissingSdkFullAd {
    public AppNextFullAd(Context context, String adId) {
        super(context, adId, "full_appnext");
    }
}
