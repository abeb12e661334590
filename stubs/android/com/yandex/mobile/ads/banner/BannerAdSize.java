/* Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads, not served here): only the members the app calls. */
package com.yandex.mobile.ads.banner;

import android.content.Context;

public class BannerAdSize {

    public static BannerAdSize fixedSize(Context context, int width, int height) {
        return new BannerAdSize();
    }
}
