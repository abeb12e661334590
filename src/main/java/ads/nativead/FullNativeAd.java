package ads.nativead;

import android.view.View;
import android.view.ViewGroup;

import nativead.BaseNativeAd;

/**
 * A native ad that lays itself out: the screen gives it a container instead of binding views.
 */
public abstract class FullNativeAd extends BaseNativeAd {

    /**
     * Fills the container with the ad. The close listener, if any, gets the ad's close button.
     */
    public abstract void renderInto(ViewGroup container, View.OnClickListener closeListener);

    @Override
    public void bindView(View view) {
        if (view instanceof ViewGroup) {
            renderInto((ViewGroup) view, null);
        }
    }

    @Override
    public void unbindView() {
    }
}
