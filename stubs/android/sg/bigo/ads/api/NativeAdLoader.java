/* Stand-in for the Bigo Ads SDK (sg.bigo.ads.api, not served here): only the members the app calls. */
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;

/** Loads never fill: the listener gets onError on the main looper. */
public class NativeAdLoader {

    private AdLoadListener listener;

    public static class Builder {
        private AdLoadListener listener;

        public Builder withAdLoadListener(AdLoadListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeAdLoader build() {
            NativeAdLoader loader = new NativeAdLoader();
            loader.listener = listener;
            return loader;
        }
    }

    public void loadAd(NativeAdRequest request) {
        AdLoadListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onError(new AdError(1001, "no fill")));
        }
    }
}
