package reward;

import android.content.Context;

/**
 * Pangle rewarded video ("reward_pangle"). This build has no Pangle rewarded SDK for it, so the
 * ad never initialises: a load ends as failed with "sdk_not_initialized" and there is nothing to
 * show.
 */
public class PangleRewardAd extends MissingSdkRewardAd {
    public PangleRewardAd(Context context, String adId) {
        super(context, adId, "reward_pangle");
    }
}
