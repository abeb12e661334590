package open;

import android.content.Context;

import ads.open.OpenAd;

/**
 * Bigo app-open ad ("open_bigo"). This build has no Bigo app-open SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class BigoOpenAd extends OpenAd {
    private boolean loading;

    public BigoOpenAd(Context context, String adId) {
        this.context = context;
        this.extraInfo = adId;
    }

    @Override
    public String getAdId() {
        return extraInfo;
    }

    @Override
    public String getFormatPlatform() {
        return "open_bigo";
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
