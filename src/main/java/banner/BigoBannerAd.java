package banner;

import android.content.Context;

/**
 * Bigo banner ("banner_bigo"). This build has no Bigo banner SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class BigoBannerAd extends MissingSdkBannerAd {
    public BigoBannerAd(Context context, String adId) {
        super(context, adId, "banner_bigo");
    }
}
