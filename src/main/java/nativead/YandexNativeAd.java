package nativead;

import android.content.Context;
import android.view.View;

/**
 * Yandex native ad ("native_yandex"). This build has no Yandex native SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class YandexNativeAd extends BaseNativeAd {
    private boolean loading;

    public YandexNativeAd(Context context, String adId) {
        this.context = context;
        this.extraInfo = adId;
    }

    @Override
    public String getAdId() {
        return extraInfo;
    }

    @Override
    public String getFormatPlatform() {
        return "native_yandex";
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
