/* Stand-in for the InMobi SDK (com.inmobi.sdk, not served here): only the members the app calls. */
package com.inmobi.sdk;

/** A null error means the SDK initialised. */
public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
