/* Stand-in for the Vungle (Liftoff) SDK (com.vungle.ads, not served here): only the members the app calls. */
package com.vungle.ads;

/** The stand-in passes null for the ad. */
public interface BannerAdListener {
    void onAdClicked(BaseAd baseAd);

    void onAdEnd(BaseAd baseAd);

    void onAdImpression(BaseAd baseAd);

    void onAdLeftApplication(BaseAd baseAd);

    void onAdLoaded(BaseAd baseAd);

    void onAdFailedToLoad(BaseAd baseAd, VungleError error);

    void onAdFailedToPlay(BaseAd baseAd, VungleError error);

    void onAdStart(BaseAd baseAd);
}
