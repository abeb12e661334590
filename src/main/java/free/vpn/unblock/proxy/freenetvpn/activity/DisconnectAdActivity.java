package free.vpn.unblock.proxy.freenetvpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ad.unity.AdMarker;
import ads.core.BaseAd;
import app.common.MiscUtils;
import app.support.ExitAdHelper;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdShow;
import nativead.BaseNativeAd;

import free.vpn.unblock.proxy.freenetvpn.R;

/**
 * The disconnect step of the home screen: takes the "disconnected" ad for the server still
 * connected, disconnects the VPN, shows the ad (a native one on its own screen) and ends with
 * RESULT_OK.
 */
public class DisconnectAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        BaseAd ad = new AdShow.Builder(this)
                .setPlacement("disconnected")
                .setServerFlag(MiscUtils.getCurrentServerFlag())
                .build()
                .getAd();
        VpnAgent.getInstance(this).disconnect();
        if (ad instanceof BaseNativeAd && !(ad instanceof AdMarker)) {
            Intent intent = new Intent(this, FullNativeAdActivity.class);
            intent.putExtra(FullNativeAdActivity.EXTRA_PLACEMENT, "disconnected");
            startActivity(intent);
        } else if (ad != null) {
            ExitAdHelper.showExitAd(this, ad);
        }
        setResult(RESULT_OK);
        finish();
    }
}
