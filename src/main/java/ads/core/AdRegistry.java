/*
 * Offers a static register that takes a listener and an ad and has an empty body.
 */
package ads.core;

public abstract class AdRegistry {
    public static void register(AdEventListener listener, BaseAd ad) {
    }
}
