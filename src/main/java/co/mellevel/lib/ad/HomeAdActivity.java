/*
 * Looks up the ad named by the intent extra in AdConfigManager.adsById. The screen finishes at
 * once when the id is empty, or the ad is not a loaded AdMarker. Otherwise it fills the house-ad
 * layout from the ad's fields and binds the content view to the ad. onDestroy unbinds that view
 * and reports the close.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ad.unity.AdMarker;
import ads.core.BaseAd;

/**
 * The screen of the full-screen house ad (AdMarker): its image, icon, title, text and button. A
 * tap on the ad goes where the ad points; the close button ends the screen.
 */
public class HomeAdActivity extends Activity {
    public static final String EXTRA_AD_ID = "home_ad_id";

    private AdMarker ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String adId = getIntent().getStringExtra(EXTRA_AD_ID);
        BaseAd found = TextUtils.isEmpty(adId) ? null : AdConfigManager.adsById.get(adId);
        // Finishing here leaves ad null, so onDestroy does nothing.
        if (!(found instanceof AdMarker) || !found.isLoaded()) {
            finish();
            return;
        }
        ad = (AdMarker) found;
        setContentView(R.layout.activity_home_ad);
        View adView = findViewById(R.id.home_ad_content);
        ImageView image = findViewById(R.id.home_ad_image);
        ImageView icon = findViewById(R.id.home_ad_icon);
        TextView title = findViewById(R.id.home_ad_title);
        TextView description = findViewById(R.id.home_ad_description);
        TextView action = findViewById(R.id.home_ad_action);
        // A missing bitmap hides its view rather than leaving an empty image slot, and the icon
        // below is handled the same way.
        if (ad.imageBitmap != null) {
            image.setImageBitmap(ad.imageBitmap);
        } else {
            image.setVisibility(View.GONE);
        }
        if (ad.iconBitmap != null) {
            icon.setImageBitmap(ad.iconBitmap);
        } else {
            icon.setVisibility(View.GONE);
        }
        title.setText(ad.title);
        description.setText(ad.description);
        // An empty call to action falls back to the app's own button text.
        action.setText(TextUtils.isEmpty(ad.callToAction) ? getString(R.string.home_ad_open) : ad.callToAction);
        findViewById(R.id.home_ad_close).setOnClickListener(v -> finish());
        // The whole content view is bound, not just the button.
        ad.bindView(adView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ad != null) {
            // Unbinding comes before onScreenClosed, and the field is cleared so the ad is not
            // released twice.
            ad.unbindView();
            ad.onScreenClosed();
            ad = null;
        }
    }
}
