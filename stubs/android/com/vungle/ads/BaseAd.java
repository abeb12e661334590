/* Stand-in for the Vungle (Liftoff) SDK (com.vungle.ads, not served here): only the members the app calls. */
package com.vungle.ads;

/** The SDK's ad, as its listeners name it; the stand-in hands none out. */
public interface BaseAd {
}
