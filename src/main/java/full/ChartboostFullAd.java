package full;

import android.content.Context;

import fullscreen.FullAd;

/**
 * Chartboost interstitial ("full_cb"). This build has no Chartboost SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class ChartboostFullAd extends FullAd {
    private boolean loading;

    public ChartboostFullAd(Context context, String adId) {
        this.context = context;
        this.extraInfo = adId;
    }

    @Override
    public String getAdId() {
        return extraInfo;
    }

    @Override
    public String getFormatPlatform() {
        return "full_cb";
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
