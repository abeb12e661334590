/* Stand-in for the InMobi SDK (com.inmobi.ads, not served here): only the members the app calls. */
package com.inmobi.ads;

public class AdMetaInfo {

    public double getBid() {
        return 0;
    }
}
