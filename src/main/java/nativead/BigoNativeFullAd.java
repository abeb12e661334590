/*
 * Wraps a Bigo native ad as a full-screen ad. load builds a NativeAdRequest for the slot id held
 * in extraInfo and gives it to a NativeAdLoader. adLoadListener then stores the returned NativeAd
 * and clears preloadEnabled, which serves as the in-flight flag that isLoading reports. show
 * starts BigoNativeAdActivity with the slot id, and renderInto or renderAd inflates the ad layout
 * into a container the caller supplies. releaseAd destroys the held ad.
 */
package nativead;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.BigoNativeAdActivity;
import co.mellevel.lib.ad.R;

import ads.nativead.FullNativeAd;

import app.util.Logger;

import java.util.Arrays;
import java.util.List;

import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdIconView;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.AdOptionsView;
import sg.bigo.ads.api.MediaView;
import sg.bigo.ads.api.NativeAd;
import sg.bigo.ads.api.NativeAdLoader;
import sg.bigo.ads.api.NativeAdRequest;
import sg.bigo.ads.api.NativeAdView;

public class BigoNativeFullAd extends FullNativeAd {

    /**
     * Set only by adLoadListener.onAdLoaded, and it must be non-null when renderAd runs.
     */
    private NativeAd nativeAd;
    /**
     * Read at click time by dispatchCloseClick, so a listener stored after rendering still takes
     * effect.
     */
    private View.OnClickListener closeClickListener;
    private ImageView closeView;

    public BigoNativeFullAd(Context context, String adId) {
        this.context = context;
        extraInfo = adId;
    }

    /**
     * Looks up closeClickListener on each click instead of capturing it, and ignores the click
     * when none is set.
     */
    private void dispatchCloseClick(View view) {
        View.OnClickListener listener = closeClickListener;
        if (listener != null) {
            listener.onClick(view);
        }
    }

    /**
     * preloadEnabled is cleared before load, which would otherwise skip the request. releaseAd
     * runs first so that isLoaded turns false.
     */
    @Override
    public void reload() {
        super.reload();
        preloadEnabled = false;
        releaseAd();
        load();
    }

    @Override
    public boolean show() {
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context such as the
        // application context.
        Intent intent = new Intent(context, BigoNativeAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("bigo_native_ad_id", extraInfo);
        // reportShowInvoke runs before startActivity, so the show call is reported even if the
        // start then fails; any throw is logged and becomes false.
        try {
            reportShowInvoke();
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Logger.error("BigoNativeFullAd", "startActivity: " + t.getMessage());
            return false;
        }
    }

    @Override
    public String getAdId() {
        return extraInfo;
    }

    @Override
    public String getFormatPlatform() {
        return "native_full_bigo";
    }

    public void releaseAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    /**
     * Precondition: nativeAd holds a loaded ad.
     */
    public void renderAd(ViewGroup adView) {
        if (adView == null) {
            return;
        }
        // With attachToRoot true, inflate returns adView itself, so the lookups below search the
        // whole container.
        View rootView = LayoutInflater.from(adView.getContext()).inflate(R.layout.ad_bigo_native, adView, true);
        NativeAdView nativeAdView = rootView.findViewById(R.id.native_ad_view);
        MediaView mediaView = rootView.findViewById(R.id.native_media_view);
        AdIconView iconView = rootView.findViewById(R.id.native_icon_view);
        AdOptionsView optionsView = rootView.findViewById(R.id.native_option_view);

        TextView title = rootView.findViewById(R.id.native_title);
        title.setTag(2);
        title.setText(nativeAd.getTitle());

        TextView desc = rootView.findViewById(R.id.native_description);
        desc.setTag(6);
        desc.setText(nativeAd.getDescription());

        Button cta = rootView.findViewById(R.id.native_cta);
        cta.setTag(7);
        cta.setText(nativeAd.getCallToAction());

        // Only the title, description and call-to-action are registered as click views; the media,
        // icon and options views take their own argument slots.
        List<View> clickViews = Arrays.asList(title, desc, cta);
        nativeAd.registerViewForInteraction(nativeAdView, mediaView, iconView, optionsView, clickViews);

        closeView = rootView.findViewById(R.id.iv_ad_close);
        // Going through dispatchCloseClick resolves the listener when the click happens;
        // setCloseClickListener later replaces this with the listener itself.
        closeView.setOnClickListener(this::dispatchCloseClick);
    }

    @Override
    public boolean isLoaded() {
        // A frozen ad always reports loaded, even with no NativeAd; otherwise both the wrapper's
        // expiry and the Bigo ad's own expiry are checked.
        if (hasPendingLoad) {
            return true;
        }
        return !isExpired() && nativeAd != null && !nativeAd.isExpired();
    }

    @Override
    public void renderInto(ViewGroup container, View.OnClickListener closeListener) {
        // The listener is stored first, so the close button that renderAd creates finds it.
        setCloseClickListener(closeListener);
        renderAd(container);
    }

    public BigoNativeFullAd closeAd() {
        // Only forwards the close event; nativeAd is not destroyed here.
        adInteractionListener.onAdClosed();
        return this;
    }

    public BigoNativeFullAd setCloseClickListener(View.OnClickListener listener) {
        this.closeClickListener = listener;
        // Also rewires a close button that is already rendered; before the first render, only the
        // field is set.
        if (closeView != null) {
            closeView.setOnClickListener(listener);
        }
        return this;
    }

    @Override
    public boolean isLoading() {
        return preloadEnabled;
    }

    @Override
    public void load() {
        // No request without an activity or while frozen, and super.load is then skipped as well.
        if (getActivity() == null || hasPendingLoad) {
            return;
        }

        super.load();

        if (isExpired()) {
            reportCacheExpired();
            setLoadReason("auto_load_after_expired");
        }

        // preloadEnabled blocks a second request while one is in flight, and isLoaded skips the
        // request while a usable ad is held.
        if (!preloadEnabled && !isLoaded()) {
            preloadEnabled = true;

            try {
                NativeAdRequest request = new NativeAdRequest.Builder().withSlotId(extraInfo).build();
                NativeAdLoader loader = new NativeAdLoader.Builder().withAdLoadListener(adLoadListener).build();
                loader.loadAd(request);
                reportLoadStart();
            } catch (Exception e) {
                Logger.error("BigoNativeFullAd", "load Exception : %s", e.getMessage());
                preloadEnabled = false;
                reportLoadFail(String.valueOf(e.getMessage()));
                if (listener != null) {
                    listener.onAdShowStart();
                }
            }
        }
    }

    private final AdLoadListener adLoadListener = new AdLoadListener() {
        @Override
        public void onAdLoaded(NativeAd ad) {
            nativeAd = ad;
            // Both callbacks clear the flag, which ends the in-flight state that isLoading
            // reports.
            preloadEnabled = false;
            reportLoadSuccess();
        }

        @Override
        public void onError(AdError error) {
            Logger.error("BigoNativeFullAd", "load error %s: %s", error.getCode(), error.getMessage());
            preloadEnabled = false;
            reportLoadFail(String.valueOf(error.getCode()));
        }
    };

    private final AdInteractionListener adInteractionListener = new AdInteractionListener() {

    };

}
