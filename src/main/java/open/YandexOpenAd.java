package open;

import android.content.Context;

/**
 * Yandex app-open ad ("open_yandex"). This build has no Yandex app-open SDK for it, so the ad
 * never initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to
 * show.
 */
public class YandexOpenAd extends MissingSdkOpenAd {
    public YandexOpenAd(Context context, String adId) {
        super(context, adId, "open_yandex");
    }
}
