/*
 * Callbacks for the steps of an ad's load, show, close and reload; BaseAd invokes several of them
 * through its listener field.
 */
package ads.core;

public interface AdEventListener2 {
    void onAdLoadStart();
    void onAdLoadSuccess();
    void onAdLoadFailed();
    void onAdShowStart();
    void onAdShowSuccess();
    void onAdShowError(BaseAd ad, String reason);
    void onAdClosed();
    /**
     * The ad reported an impression.
     */
    void onAdShown();
    void onAdReloadRequested(BaseAd ad);
}
