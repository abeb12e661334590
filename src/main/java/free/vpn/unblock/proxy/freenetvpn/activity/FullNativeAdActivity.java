/*
 * Asks AdShow for the ad of the placement extra and shows it full screen only when it is a native
 * ad. A FullNativeAd renders itself into the container, and any other native ad is bound to the
 * fixed layout by bindContent. The ad is kept in a field so onDestroy can unbind it, and the show
 * is recorded with AdShowLimiter once the views are set up.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ads.core.BaseAd;
import ads.nativead.FullNativeAd;
import app.common.MiscUtils;
import app.image.ImageLoader;
import app.lifecycle.AdShowLimiter;
import co.mellevel.lib.ad.AdShow;
import nativead.BaseNativeAd;

import free.vpn.unblock.proxy.freenetvpn.R;

/**
 * Shows the native ad of the placement in the "placement" extra over the whole screen. The close
 * button (or back) ends it with RESULT_OK; with no native ad to show it ends at once with
 * RESULT_CANCELED.
 */
public class FullNativeAdActivity extends Activity {
    public static final String EXTRA_PLACEMENT = "placement";

    private BaseNativeAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String placement = getIntent().getStringExtra(EXTRA_PLACEMENT);
        BaseAd found = new AdShow.Builder(this)
                .setPlacement(placement)
                .setServerFlag(MiscUtils.getCurrentServerFlag())
                .build()
                .getAd();
        // A null result also fails instanceof, so a missing ad and a non-native ad both end here
        // before any layout is set.
        if (!(found instanceof BaseNativeAd)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ad = (BaseNativeAd) found;
        setContentView(R.layout.activity_full_native_ad);
        findViewById(R.id.full_native_ad_close).setOnClickListener(v -> close());
        // The container is emptied first, then the FullNativeAd draws its own views; its close
        // callback leads to the same close as the button.
        if (ad instanceof FullNativeAd) {
            ViewGroup container = findViewById(R.id.full_native_ad_container);
            container.removeAllViews();
            ((FullNativeAd) ad).renderInto(container, v -> close());
        } else {
            bindContent();
        }
        // The show is counted only after a native ad was placed, because the early return above
        // skips this line.
        AdShowLimiter.recordAdShown(this, ad.getPlacement());
    }

    private void bindContent() {
        View content = findViewById(R.id.full_native_ad_content);
        ImageView image = findViewById(R.id.full_native_ad_image);
        ImageView icon = findViewById(R.id.full_native_ad_icon);
        TextView title = findViewById(R.id.full_native_ad_title);
        TextView description = findViewById(R.id.full_native_ad_description);
        TextView action = findViewById(R.id.full_native_ad_action);
        // Image and icon each try a bitmap the ad already holds, then loading from its URL, and
        // otherwise hide the view so no empty frame remains.
        if (ad.imageBitmap != null) {
            image.setImageBitmap(ad.imageBitmap);
        } else if (!TextUtils.isEmpty(ad.imageUrl)) {
            ImageLoader.loadAdImage(this, ad.imageUrl, image);
        } else {
            image.setVisibility(View.GONE);
        }
        if (ad.iconBitmap != null) {
            icon.setImageBitmap(ad.iconBitmap);
        } else if (!TextUtils.isEmpty(ad.iconUrl)) {
            ImageLoader.loadAdIcon(this, ad.iconUrl, icon);
        } else {
            icon.setVisibility(View.GONE);
        }
        title.setText(ad.title);
        description.setText(ad.description);
        // An empty call to action falls back to the home_ad_open string.
        action.setText(TextUtils.isEmpty(ad.callToAction) ? getString(R.string.home_ad_open) : ad.callToAction);
        ad.bindView(content);
    }

    private void close() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ad is still null when onCreate returned early, so there is nothing to unbind then.
        if (ad != null) {
            ad.unbindView();
            ad = null;
        }
    }
}
