/*
 * Base rewarded ad whose ad id is the extraInfo value inherited from BaseAd.
 */
package co.mellevel.lib.ad.rewarded;

import ads.core.BaseAd;

public abstract class RewardedAdBase extends BaseAd {

    @Override
    public String getAdId() {
        return extraInfo;
    }

}
