/*
 * Fits FullAd to a network that is absent from the build by passing loading, load and show to a
 * MissingSdk made for this ad. The subclass constructor supplies the context, the ad id (kept in
 * extraInfo) and the platform string. isLoaded is always false, so the ad is never reported ready.
 */
package full;

import android.content.Context;

import ads.core.MissingSdk;
import fullscreen.FullAd;

/**
 * An interstitial whose network's SDK is not in this build: see MissingSdk.
 */
abstract class MissingSdkFullAd extends FullAd {
    /**
     * Built during field initialisation, before the constructor body sets context and extraInfo.
     */
    private final MissingSdk missingSdk = new MissingSdk(this);
    private final String platform;

    MissingSdkFullAd(Context context, String adId, String platform) {
        this.context = context;
        this.extraInfo = adId;
        this.platform = platform;
    }

    @Override
    public String getAdId() {
        return extraInfo;
    }

    @Override
    public String getFormatPlatform() {
        return platform;
    }

    @Override
    public boolean isLoading() {
        return missingSdk.isLoading();
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void load() {
        super.load();
        missingSdk.load();
    }

    @Override
    public boolean show() {
        return missingSdk.show();
    }
}
