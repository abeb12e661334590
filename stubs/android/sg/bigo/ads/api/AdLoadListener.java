/* Stand-in for the Bigo Ads SDK (sg.bigo.ads.api, not served here): only the members the app calls. */
package sg.bigo.ads.api;

/** The app's listener overrides nothing, so the stand-in loader has nothing to call. */
public interface AdLoadListener {
}
