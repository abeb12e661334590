/*
 * Fits BaseNativeAd to a network that is absent from the build by passing loading, load and show
 * to a MissingSdk made for this ad, with the ad id kept in extraInfo. isLoaded is always false,
 * and no title, texts or images are ever filled in.
 */
package nativead;

import android.content.Context;
import android.view.View;

import ads.core.MissingSdk;

/**
 * A native ad whose network's SDK is not in this build: see MissingSdk.
 */
abstract class MissingSdkNativeAd extends BaseNativeAd {
    private final MissingSdk missingSdk = new MissingSdk(this);
    private final String platform;

    MissingSdkNativeAd(Context context, String adId, String platform) {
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

    /**
     * No content ever arrives, so binding and unbinding leave the view as it is, with no
     * impression or click handling.
     */
    @Override
    public void bindView(View view) {
    }

    @Override
    public void unbindView() {
    }
}
