package ad.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.ad.HomeAdActivity;
import nativead.HomeNativeAd;

/**
 * The full-screen house ad ("full_home"): a house ad from home_ad_config shown on its own screen,
 * HomeAdActivity, instead of inside a layout.
 */
public class AdMarker extends HomeNativeAd {

    public AdMarker(Context context, String adId) {
        super(context, adId);
    }

    @Override
    public String getFormatPlatform() {
        return "full_home";
    }

    /**
     * Opens HomeAdActivity for this ad. The show is counted as invoked before the start.
     */
    @Override
    public boolean show() {
        if (!isLoaded()) {
            return false;
        }
        Activity activity = getActivity();
        Context starter = activity != null ? activity : context;
        Intent intent = new Intent(starter, HomeAdActivity.class);
        intent.putExtra(HomeAdActivity.EXTRA_AD_ID, getAdId());
        if (!(starter instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        reportShowInvoke();
        starter.startActivity(intent);
        return true;
    }

    /**
     * HomeAdActivity was closed: the listeners hear it, then an auto-reloading ad picks its next
     * house ad.
     */
    public void onScreenClosed() {
        reportClosed();
        if (autoLoad) {
            reload();
        }
    }
}
