package open;

import android.content.Context;

/**
 * TaurusX app-open ad ("open_taurusx"). This build has no TaurusX SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class TaurusXOpenAd extends MissingSdkOpenAd {
    public TaurusXOpenAd(Context context, String adId) {
        super(context, adId, "open_taurusx");
    }
}
