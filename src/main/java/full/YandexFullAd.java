package full;

import android.content.Context;

/**
 * Yandex interstitial ("full_yandex"). This build has no Yandex interstitial SDK for it, so the
 * ad never initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to
 * show.
 */
public class YandexFullAd extends MissingSdkFullAd {
    public YandexFullAd(Context context, String adId) {
        super(context, adId, "full_yandex");
    }
}
