package banner.ads;

import com.inmobi.sdk.SdkInitializationListener;

/**
 * Init listener that starts the banner load once the InMobi SDK has initialised, or fails the
 * load when it could not.
 */
public final class InMobiInitCallback implements SdkInitializationListener {
    private final InMobiBannerAd inMobiBannerAd;

    public InMobiInitCallback(InMobiBannerAd inMobiBannerAd) {
        this.inMobiBannerAd = inMobiBannerAd;
    }

    @Override
    public void onInitializationComplete(Error error) {
        if (error == null) {
            this.inMobiBannerAd.loadBanner();
        } else {
            this.inMobiBannerAd.onInitFailed(error.getMessage());
        }
    }
}
