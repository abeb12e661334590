package ads.open;

import ads.core.BaseAd;

/**
 * An app-open ad: a full-screen ad shown when the app is opened or comes back.
 */
public abstract class OpenAd extends BaseAd {
}
