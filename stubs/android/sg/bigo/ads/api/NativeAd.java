/* Stand-in for the Bigo Ads SDK (sg.bigo.ads.api, not served here): only the members the app calls. */
package sg.bigo.ads.api;

import android.view.View;

import java.util.List;

public interface NativeAd {
    String getTitle();

    String getDescription();

    String getCallToAction();

    boolean isExpired();

    void registerViewForInteraction(NativeAdView adView, MediaView mediaView, AdIconView iconView,
                                    AdOptionsView optionsView, List<View> clickableViews);

    void destroy();
}
