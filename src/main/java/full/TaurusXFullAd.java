package full;

import android.content.Context;

import fullscreen.FullAd;

/**
 * TaurusX interstitial ("full_taurusx"). This build has no TaurusX SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class TaurusXFullAd extends FullAd {
    private boolean loading;

    public TaurusXFullAd(Context context, String adId) {
        this.context = context;
        this.extraInfo = adId;
    }

    @Override
    public String getAdId() {
        return extraInfo;
    }

    @Override
    public String getFormatPlatform() {
        return "full_taurusx";
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void load() {
        super.load();
        if (loading) {
            return;
        }
        loading = true;
        reportLoadStart();
        mainHandler.post(() -> {
            loading = false;
            reportLoadFail("sdk_not_initialized");
        });
    }

    @Override
    public boolean show() {
        reportShowFail(false);
        return false;
    }
}
