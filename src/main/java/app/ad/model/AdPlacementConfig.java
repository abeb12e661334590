/*
 * Pairs a loaded ad with its mode, turning an integer code into an AdMode.
 */
package app.ad.model;

import co.mellevel.lib.ad.config.AdMode;

import ads.core.BaseAd;

public class AdPlacementConfig {
    public BaseAd ad;
    public AdMode adMode;

    public AdPlacementConfig(BaseAd ad, int adMode) {
        this.ad = ad;
        // 0 maps to HIGH, 1 to CAROUSEL, and any other value, such as 2 or -1, to LOW.
        if (adMode == 0) {
            this.adMode = AdMode.HIGH;
        } else if (adMode == 1) {
            this.adMode = AdMode.CAROUSEL;
        } else {
            this.adMode = AdMode.LOW;
        }
    }

    @Override
    public String toString() {
        return "ad " + ad + " / adMode " + adMode;
    }
}
