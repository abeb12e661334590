/*
 * Wraps a Vungle banner behind BaseAd. load() needs an activity and no load in progress; it
 * reports a load start and initialises the SDK. On success it discards any previous banner, builds
 * a new standard-size VungleBannerView, attaches it to the activity's content and loads it. The
 * listener reports clicks, show starts and load results. reloadPending is the loaded flag behind
 * isLoaded, and a loaded banner is kept INVISIBLE.
 */
package banner.ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vungle.ads.BannerAdListener;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAdSize;
import com.vungle.ads.VungleBannerView;
import com.vungle.ads.VungleError;

import ads.core.BaseAd;
import sdk.VungleSdk;
import app.util.Logger;

public class VungleBannerAd extends BaseAd {
    private VungleBannerView vungleBannerView;
    /**
     * Only clicks, load results and onAdStart reach the report methods; the other events are only
     * logged.
     */
    private final BannerAdListener bannerListener = new BannerAdListener() {
        @Override
        public void onAdClicked(com.vungle.ads.BaseAd baseAd) {
            Logger.debug("VungleBannerAd", "onAdClicked: ");
            reportClick();
        }

        @Override
        public void onAdEnd(com.vungle.ads.BaseAd baseAd) {
            Logger.debug("VungleBannerAd", "onAdEnd: ");
        }

        @Override
        public void onAdImpression(com.vungle.ads.BaseAd baseAd) {
            Logger.debug("VungleBannerAd", "onAdImpression: ");
        }

        @Override
        public void onAdLeftApplication(com.vungle.ads.BaseAd baseAd) {
            Logger.debug("VungleBannerAd", "onAdLeftApplication: ");
        }

        @Override
        public void onAdLoaded(com.vungle.ads.BaseAd baseAd) {
            Logger.debug("VungleBannerAd", "onAdLoaded: ");
            reportLoadSuccess();
            // reloadPending is the flag isLoaded returns.
            reloadPending = true;
            vungleBannerView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAdFailedToLoad(com.vungle.ads.BaseAd baseAd, VungleError vungleError) {
            Logger.error("VungleBannerAd", "onAdFailedToLoad: " + vungleError.getErrorMessage());
            // A failed load clears the loaded flag, so isLoaded stays false until the next
            // success.
            reloadPending = false;
            reportLoadFail(vungleError.getErrorMessage());
        }

        @Override
        public void onAdFailedToPlay(com.vungle.ads.BaseAd baseAd, VungleError vungleError) {
            Logger.error("VungleBannerAd", "onAdFailedToPlay: " + vungleError.getErrorMessage());
        }

        @Override
        public void onAdStart(com.vungle.ads.BaseAd baseAd) {
            Logger.error("VungleBannerAd", "onAdStart: ");
            // onAdStart is what counts as a successful show for this network.
            reportShowSuccess();
        }
    };

    public VungleBannerAd(Context context, String adId) {
        this.context = context;
        this.extraInfo = adId;
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public String getAdId() {
        return extraInfo;
    }

    @Override
    public String getFormatPlatform() {
        return "banner_vungle";
    }

    /**
     * Finishes the ad, detaches the listener and drops the reference, so getAdView returns
     * null and the next load builds a new view.
     */
    @Override
    public void destroy() {
        if (vungleBannerView != null) {
            if (vungleBannerView.getParent() != null) {
                ((ViewGroup) vungleBannerView.getParent()).removeView(vungleBannerView);
            }
            vungleBannerView.finishAd();
            vungleBannerView.setAdListener(null);
            vungleBannerView = null;
        }
    }

    @Override
    public View getAdView() {
        return vungleBannerView;
    }

    @Override
    public void hideAdView() {
        View vungleBanner = getAdView();
        if (vungleBanner != null) {
            vungleBanner.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isLoaded() {
        return reloadPending;
    }

    @Override
    public boolean isLoading() {
        return preloadEnabled;
    }

    @Override
    public void load() {
        super.load();
        if (!preloadEnabled) {
            // Without an activity the call does nothing, not even a failure report.
            if (getActivity() == null)
                return;
            Logger.debug("VungleBannerAd", "load ad,  %s", describe());
            reportLoadStart();
            // Cleared before init so an earlier banner's success does not read as loaded.
            reloadPending = false;
            VungleSdk.getInstance().init(context, new InitializationListener() {
                @Override
                public void onSuccess() {
                    Activity activity = getActivity();
                    // The activity may have gone away while init ran; in that case nothing is
                    // built or reported.
                    if (activity == null) return;

                    // Any earlier view is removed and finished first, so each successful init
                    // leaves one attached banner.
                    destroy();
                    vungleBannerView = new VungleBannerView(activity, getAdId(), VungleAdSize.BANNER);
                    vungleBannerView.setAdListener(bannerListener);
                    if (vungleBannerView.getParent() != null) {
                        ((ViewGroup) vungleBannerView.getParent()).removeView(vungleBannerView);
                    }
                    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                    float density = dm.density;
                    float screenWidthDp = dm.widthPixels / density;
                    // Only full screen changes the height, to 16:9 of the screen width in dp,
                    // truncated (360 dp gives 202); otherwise it is 50.
                    float height = isFullScreen() ? (int) (screenWidthDp * 9.0f / 16) : 50f;
                    vungleBannerView.setLayoutParams(new LinearLayout.LayoutParams((int) screenWidthDp, (int) height));
                    activity.addContentView(vungleBannerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Loading starts only after the view is attached to the activity.
                    vungleBannerView.load(null);
                }

                @Override
                public void onError(VungleError vungleError) {
                    // An init error is reported as a load failure, and afterwards preloadEnabled
                    // is cleared.
                    reportLoadFail("init_" + vungleError.getCode());
                    reloadPending = false;
                    preloadEnabled = false;
                }
            });
        }
    }
}
