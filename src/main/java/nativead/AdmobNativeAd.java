package nativead;

import android.content.Context;
import android.view.View;

/**
 * AdMob or AdX native ad ("native_admob" or "native_adx"). This build has no Google Mobile Ads
 * SDK for it, so the ad never initialises: a load ends as failed with "sdk_not_initialized" and
 * there is nothing to show.
 */
public class AdmobNativeAd extends BaseNativeAd {
    private boolean loading;
    private final String platform;

    public AdmobNativeAd(Context context, String adId, String platform) {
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

    @Override
    public void bindView(View view) {
    }

    @Override
    public void unbindView() {
    }
}
