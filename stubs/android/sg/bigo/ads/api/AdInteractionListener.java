/* Stand-in for the Bigo Ads SDK (sg.bigo.ads.api, not served here): only the members the app calls. */
package sg.bigo.ads.api;

public interface AdInteractionListener {
    default void onAdClosed() {
    }
}
