/*
 * Callbacks for an ad's load, load failure and close, each receiving the ad concerned.
 */
package ads.core;

public interface AdEventListener {
    void onAdLoaded(BaseAd ad);

    void onAdFailed(BaseAd ad);

    void onAdClosed(BaseAd ad);
}
