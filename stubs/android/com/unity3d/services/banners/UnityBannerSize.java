/* Stand-in for Unity Ads banners (com.unity3d.services.banners, not served here): only the members the app calls. */
package com.unity3d.services.banners;

public class UnityBannerSize {

    public UnityBannerSize(int width, int height) {
    }
}
