package open;

import android.content.Context;

/**
 * Bigo app-open ad ("open_bigo"). This build has no Bigo app-open SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class BigoOpenAd extends MissingSdkOpenAd {
    public BigoOpenAd(Context context, String adId) {
        super(context, adId, "open_bigo");
    }
}
