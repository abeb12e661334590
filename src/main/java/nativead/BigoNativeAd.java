package nativead;

import android.content.Context;
import android.view.View;

/**
 * Bigo native ad ("native_bigo"). This build has no Bigo native SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class BigoNativeAd extends BaseNativeAd {
    private boolean loading;

    public BigoNativeAd(Context context, String adId) {
        this.context = context;
        this.extraInfo = adId;
    }

    @Override
    public String getAdId() {
        return extraInfo;
    }

    @Override
    public String getFormatPlatform() {
        return "native_bigo";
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
