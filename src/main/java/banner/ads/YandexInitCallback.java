/*
 * Bridges the Yandex SDK's init listener to one YandexBannerAd: completing init triggers that
 * banner's ad request through loadYandexBanner.
 */
package banner.ads;

import com.yandex.mobile.ads.common.InitializationListener;

public final class YandexInitCallback implements InitializationListener {
    public final YandexBannerAd yandexBannerAd;

    public YandexInitCallback(YandexBannerAd yandexBannerAd) {
        this.yandexBannerAd = yandexBannerAd;
    }

    @Override
    public final void onInitializationCompleted() {
        this.yandexBannerAd.loadYandexBanner();
    }
}
