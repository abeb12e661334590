package nativead;

import android.content.Context;

/**
 * AdMob or AdX native ad ("native_admob" or "native_adx"). This build has no Google Mobile Ads
 * SDK for it, so the ad never initialises: a load ends as failed with "sdk_not_initialized" and
 * there is nothing to show.
 */
public class AdmobNativeAd extends MissingSdkNativeAd {
    public AdmobNativeAd(Context context, String adId, String platform) {
        super(context, adId, platform);
    }
}
