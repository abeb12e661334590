package ads.core;

/**
 * An AdEventListener2 that ignores every event, for listeners that override only the ones they
 * need. What the ads fire: onAdLoadSuccess when a load filled, onAdLoadFailed when it failed,
 * onAdShowStart when a house or native ad could not get its content (a failed download or
 * request), onAdShowSuccess when the user clicked the ad, onAdShown on an impression, onAdClosed
 * when the ad's screen closed (house natives: right after the impression), onAdShowError when a
 * show failed, onAdReloadRequested before an automatic reload.
 */
public class AdCallback implements AdEventListener2 {

    @Override
    public void onAdLoadStart() {
    }

    @Override
    public void onAdLoadSuccess() {
    }

    @Override
    public void onAdLoadFailed() {
    }

    @Override
    public void onAdShowStart() {
    }

    @Override
    public void onAdShowSuccess() {
    }

    @Override
    public void onAdShowError(BaseAd ad, String reason) {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdShown() {
    }

    @Override
    public void onAdReloadRequested(BaseAd ad) {
    }
}
