/* Stand-in for the Vungle (Liftoff) SDK (com.vungle.ads, not served here): only the members the app calls. */
package com.vungle.ads;

public class VungleAdSize {
    public static final VungleAdSize BANNER = new VungleAdSize();
}
