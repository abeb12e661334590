package open;

import android.content.Context;

/**
 * Vungle app-open ad ("open_vungle"). This build has no Vungle app-open SDK for it, so the ad
 * never initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to
 * show.
 */
public class VungleOpenAd extends MissingSdkOpenAd {
    public VungleOpenAd(Context context, String adId) {
        super(context, adId, "open_vungle");
    }
}
