package full;

import android.content.Context;

/**
 * AppNext API interstitial ("api_full_appnext"). This build has no AppNext SDK for it, so the ad
 * never initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to
 * show.
 */
public class AppNextApiFullAd extends MissingSdkFullAd {
    public AppNextApiFullAd(Context context, String adId) {
        super(context, adId, "api_full_appnext");
    }
}
