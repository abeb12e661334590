/* Stand-in for the Bigo Ads SDK (sg.bigo.ads.api, not served here): only the members the app calls. */
package sg.bigo.ads.api;

/** The loader's answer: an ad, or an error (the stand-in's loader always answers no fill). */
public interface AdLoadListener {
    default void onAdLoaded(NativeAd ad) {
    }

    default void onError(AdError error) {
    }
}
