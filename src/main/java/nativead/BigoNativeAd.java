package nativead;

import android.content.Context;

/**
 * Bigo native ad ("native_bigo"). This build has no Bigo native SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class BigoNativeAd extends MissingSdkNativeAd {
    public BigoNativeAd(Context context, String adId) {
        super(context, adId, "native_bigo");
    }
}
