/* Stand-in for the InMobi SDK (com.inmobi.ads, not served here): only the members the app calls. */
package com.inmobi.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

/** An empty view: it never loads an ad. */
public class InMobiBanner extends FrameLayout {

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public void setListener(BannerAdEventListener listener) {
    }

    public void load() {
    }

    public void destroy() {
    }
}
