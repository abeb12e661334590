/* Stand-in for the InMobi SDK (com.inmobi.ads, not served here): only the members the app calls. */
package com.inmobi.ads.listeners;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.util.Map;

public interface BannerAdEventListener {

    void onAdLoadSucceeded(InMobiBanner banner, AdMetaInfo info);

    void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

    void onAdFetchSuccessful(InMobiBanner banner, AdMetaInfo info);

    void onAdDisplayed(InMobiBanner banner);

    void onAdDisplayFailed(InMobiBanner banner);

    void onUserLeftApplication(InMobiBanner banner);

    void onAdClicked(InMobiBanner banner, Map<Object, Object> params);
}
