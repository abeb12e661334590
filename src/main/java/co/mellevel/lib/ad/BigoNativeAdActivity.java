/*
 * Looks up the ad named by the intent extra in AdConfigManager.adsById. The screen finishes at
 * once when the id is empty, or the ad is not a loaded BigoNativeFullAd. Otherwise it renders the
 * ad into the content root of a transparent layout.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import ads.core.BaseAd;
import nativead.BigoNativeFullAd;

/**
 * The screen of a full-screen Bigo native ad (BigoNativeFullAd), named by the
 * "bigo_native_ad_id" extra. Its close button ends the screen.
 */
public class BigoNativeAdActivity extends Activity {
    public static final String EXTRA_AD_ID = "bigo_native_ad_id";

    private BigoNativeFullAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String adId = getIntent().getStringExtra(EXTRA_AD_ID);
        BaseAd found = TextUtils.isEmpty(adId) ? null : AdConfigManager.adsById.get(adId);
        if (!(found instanceof BigoNativeFullAd) || !found.isLoaded()) {
            finish();
            return;
        }
        ad = (BigoNativeFullAd) found;
        setContentView(R.layout.activity_transparent);
        ViewGroup container = findViewById(android.R.id.content);
        // The lambda is the ad's close action, and it ends this screen.
        ad.renderInto(container, v -> finish());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ad stays null when onCreate finished early, so closeAd runs only for an ad that was
        // rendered.
        if (ad != null) {
            ad.closeAd();
            ad = null;
        }
    }
}
