package fullscreen;

import ads.core.BaseAd;

/**
 * An interstitial: a full-screen ad with its own screen.
 */
public abstract class FullAd extends BaseAd {
}
