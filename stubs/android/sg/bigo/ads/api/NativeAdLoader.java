/* Stand-in for the Bigo Ads SDK (sg.bigo.ads.api, not served here): only the members the app calls. */
package sg.bigo.ads.api;

/** Loads never fill; the app's AdLoadListener has no callback to call. */
public class NativeAdLoader {

    public static class Builder {
        public Builder withAdLoadListener(AdLoadListener listener) {
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader();
        }
    }

    public void loadAd(NativeAdRequest request) {
    }
}
