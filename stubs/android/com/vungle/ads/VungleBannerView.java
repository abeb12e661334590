/* Stand-in for the Vungle (Liftoff) SDK (com.vungle.ads, not served here): only the members the app calls. */
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** An empty view whose load never fills: the listener gets onAdFailedToLoad on the main looper. */
public class VungleBannerView extends FrameLayout {
    private BannerAdListener listener;

    public VungleBannerView(Context context, String placementId, VungleAdSize size) {
        super(context);
    }

    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load(String adMarkup) {
        BannerAdListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onAdFailedToLoad(null, new VungleError(10001, "no fill")));
        }
    }

    public void finishAd() {
    }
}
