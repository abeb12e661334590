package free.vpn.unblock.proxy.freenetvpn.activity;

import android.content.Intent;

import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;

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
            AdLoaderV2.loadAd(this, scene, AdLoaderV2.LoadStrategy.RETURN_FIRST, new AdLoaderV2.AdLoaderListener() {
                @Override
                public void onAdLoaded(BaseAd ad) {
                    // Native ads are never shown here. Only a non-null, non-native ad is shown,
                    // recorded and marks adShown.
                    if (ad != null && !(ad instanceof BaseNativeAd)) {
                        ad.show();
                        free.vpn.unblock.proxy.freenetvpn.ad.FullAdRecorder.recordShown();
                        adShown = true;
                    }
                }

                @Override
                public void onError(String error) {
                }
            }, true);
            // The exit broadcast and finish follow the load request at once, not the listener
            // callback.
            sendBroadcast(new Intent("com.quickdy.vpn.app.AdActivity.Exit"));
            finish();
        }
    }
}
