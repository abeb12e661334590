package free.vpn.unblock.proxy.freenetvpn.activity;

import android.content.Intent;

import ads.core.AdEventListener;
import ads.core.BaseAd;
import app.lifecycle.AdShowLimiter;
import co.mellevel.lib.ad.AdShow;
import nativead.BaseNativeAd;

import free.vpn.unblock.proxy.freenetvpn.R;

public class FullAdActivity extends BaseActivity {
    private String scene = "";
    private boolean adShown;

    @Override
    public int getLayoutId() {
        return R.layout.activity_transparent;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {
        readScene();
    }

    private void readScene() {
        scene = getIntent().getStringExtra("scene");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a resume after an ad was shown, this broadcasts the exit action and closes the
        // activity.
        if (adShown) {
            sendBroadcast(new Intent("com.quickdy.vpn.app.AdActivity.Exit"));
            finish();
        } else {
            AdEventListener listener = new AdEventListener() {
                @Override
                public void onAdLoaded(BaseAd ad) {
                    // Native ads are never shown here. Only a non-null, non-native ad is shown,
                    // recorded and marks adShown, and only while this activity is not finishing.
                    if (ad != null && !(ad instanceof BaseNativeAd) && !isFinishing()) {
                        ad.show();
                        AdShowLimiter.recordAdShown(FullAdActivity.this, scene);
                        adShown = true;
                    }
                }

                @Override
                public void onAdFailed(BaseAd ad) {
                }

                @Override
                public void onAdClosed(BaseAd ad) {
                }
            };
            // The scene's ready ad now; one that loads after the finish below is not shown.
            listener.onAdLoaded(new AdShow.Builder(this).setPlacement(scene).setListener(listener).build().getAd());
            // With no ad shown now, the exit broadcast and finish follow at once; a shown ad
            // ends the activity on the resume after it.
            if (!adShown) {
                sendBroadcast(new Intent("com.quickdy.vpn.app.AdActivity.Exit"));
                finish();
            }
        }
    }
}
