package fullscreen;

import ads.core.BaseAd;

/**
 * A rewarded ad: a full-screen ad that the user watches to the end for a reward.
 */
public abstract class RewardAd extends BaseAd {
}
