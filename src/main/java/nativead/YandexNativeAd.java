package nativead;

import android.content.Context;

/**
 * Yandex native ad ("native_yandex"). This build has no Yandex native SDK for it, so the ad never
 * initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to show.
 */
public class YandexNativeAd extends MissingSdkNativeAd {
    public YandexNativeAd(Context context, String adId) {
        super(context, adId, "native_yandex");
    }
}
