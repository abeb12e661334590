/*
 * Wraps a Pangle express banner behind BaseAd. Each load() calls loadBannerAd, which initialises
 * TTAdSdk first when needed (the init callback then calls loadBannerAd again). Otherwise it
 * requests a banner sized to the screen width. The ad listener keeps the first returned ad: a
 * custom-size ad is rendered and becomes ready in onRenderSuccess, while a standard one is ready
 * at once. adReady backs isLoaded and preloadEnabled backs isLoading, and the ready view stays
 * INVISIBLE until show().
 */
package banner.ads;

import android.content.Context;
import android.view.View;

import co.mellevel.lib.ad.R;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

import ads.core.BaseAd;
import adutils.MetaDataReader;
import app.util.Logger;

public class PangleBannerAd extends BaseAd {
   private View adView;
   /**
    * Set true only when a view is available; cleared at the start of every load and on any error
    * or empty result.
    */
   private boolean adReady;
   private TTAdNative adNative;
   private AdSlot adSlot;
   private TTNativeExpressAd expressAd;
   private boolean customSize;
   TTAdNative.NativeExpressAdListener nativeAdListener = new TTAdNative.NativeExpressAdListener() {
      public void onError(int code, String msg) {
         PangleBannerAd.this.adReady = false;
         PangleBannerAd.this.reportLoadFail(String.valueOf(code));
         Logger.error("ad-pangleBanner", "onError: " + code + " " + msg);
      }

      public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
         Logger.debug("ad-pangleBanner", "onNativeExpressAdLoad: size = " + list.size());
         // An empty list counts as no fill, not as an error.
         if (list.size() <= 0) {
            PangleBannerAd.this.adReady = false;
            PangleBannerAd.this.reportNoFill();
         } else {
            // Only the first ad is used; any others in the list are ignored.
            PangleBannerAd.this.expressAd = list.get(0);
            PangleBannerAd.this.expressAd.setExpressInteractionListener(PangleBannerAd.this.interactionListener);
            if (PangleBannerAd.this.hasCustomSize()) {
               if (PangleBannerAd.this.expressAd != null) {
                  // A slide interval of 30000 ms, i.e. 30 seconds, applied only to custom-size
                  // banners before rendering.
                  PangleBannerAd.this.expressAd.setSlideIntervalTime(30000);
                  PangleBannerAd.this.expressAd.render();
               }
            } else {
               // Standard banners need no render step, so the express view is taken directly.
               PangleBannerAd.this.adReady = true;
               PangleBannerAd.this.adView = PangleBannerAd.this.expressAd.getExpressAdView();
               PangleBannerAd.this.reportLoadSuccess();
               PangleBannerAd.this.adView.setVisibility(View.INVISIBLE);
            }
         }

      }
   };
   private TTNativeExpressAd.ExpressAdInteractionListener interactionListener = new TTNativeExpressAd.ExpressAdInteractionListener() {
      public void onAdClicked(View view, int type) {
         Logger.debug("ad-pangleBanner", "onAdClicked");
         PangleBannerAd.this.reportClick();
      }

      public void onAdShow(View view, int type) {
         Logger.debug("ad-pangleBanner", "onAdShow");
         PangleBannerAd.this.reportShowSuccess();
      }

      // For custom-size ads this follows the render() call in onNativeExpressAdLoad; only then
      // does the ad count as ready.
      public void onRenderSuccess(View view, float width, float height) {
         Logger.debug("ad-pangleBanner", "onRenderSuccess: width = " + width + " height = " + height);
         PangleBannerAd.this.adReady = true;
         PangleBannerAd.this.adView = view;
         PangleBannerAd.this.adView.setVisibility(View.INVISIBLE);
         PangleBannerAd.this.reportLoadSuccess();
      }

      public void onRenderFail(View view, String msg, int code) {
         PangleBannerAd.this.adReady = false;
         PangleBannerAd.this.reportLoadFail(String.valueOf(code));
         Logger.error("ad-pangleBanner", "RenderFail: " + msg + " code = " + code);
      }
   };
   private TTAdSdk.InitCallback initCallback = new TTAdSdk.InitCallback() {
      public void success() {
         // Re-enters loadBannerAd, which takes the request branch once TTAdSdk reports init
         // success.
         PangleBannerAd.this.loadBannerAd();
         Logger.debug("ad-pangleBanner", "init success");
      }

      public void fail(int code, String msg) {
         // Clearing preloadEnabled lets a later load() retry the init.
         PangleBannerAd.this.preloadEnabled = false;
         Logger.error("ad-pangleBanner", "init fail: " + code + " " + msg);
         PangleBannerAd.this.reportLoadFail("init_" + code);
      }
   };

   public PangleBannerAd(Context context, String adId) {
      this.context = context;
      this.extraInfo = adId;
   }

   private void loadBannerAd() {
      this.preloadEnabled = true;
      this.adReady = false;
      // Width is in dp. The height is 9/16 of it for custom size (360 dp wide gives 202.5 dp),
      // otherwise a fixed 50 dp.
      float PX = MetaDataReader.getScreenWidthDp(this.context);
      float DP = this.hasCustomSize() ? 9.0F * PX / 16.0F : 50.0F;
      // Before init succeeds only the SDK init runs; reportLoadStart is issued only in the request
      // branch.
      if (TTAdSdk.isInitSuccess()) {
         Logger.debug("ad-pangleBanner", "load");
         reportLoadStart();
         this.adSlot = (new AdSlot.Builder()).setCodeId(this.extraInfo).setExpressViewAcceptedSize(PX, DP).build();
         this.adNative = TTAdSdk.getAdManager().createAdNative(this.context);
         // A fresh TTAdNative is created for each request.
         this.adNative.loadBannerExpressAd(this.adSlot, this.nativeAdListener);
      } else {
         Logger.debug("ad-pangleBanner", "init start");
         TTAdConfig config = (new TTAdConfig.Builder()).appId(this.context.getString(R.string.pangle_app_id)).setGDPR(0).setCCPA(0).debug(Logger.isLoggable(3)).build();
         TTAdSdk.init(this.context, config, this.initCallback);
      }

   }

   @Override
   public boolean show() {
      // Makes the loaded view visible; returns false when nothing has loaded yet.
      View adView = this.getAdView();
      if (adView != null) {
         adView.setVisibility(View.VISIBLE);
      }
      return adView != null;
   }

   @Override
   public String getAdId() {
      return this.extraInfo;
   }

   @Override
   public String getFormatPlatform() {
      return "banner_pangle";
   }

   @Override
   public void destroy() {
      // Only the express ad is destroyed; adView and adReady keep their values.
      if (this.expressAd != null) {
         this.expressAd.destroy();
      }

   }

   @Override
   public View getAdView() {
      return this.adView;
   }

   @Override
   public void hideAdView() {
      View adView = this.getAdView();
      if (adView != null) {
         adView.setVisibility(View.INVISIBLE);
      }

   }

   public boolean hasCustomSize() {
      return this.customSize || this.isFullScreen();
   }

   @Override
   public boolean isLoaded() {
      return this.adReady;
   }

   public void setCustomSize(boolean customSize) {
      this.customSize = customSize;
   }

   @Override
   public boolean isLoading() {
      return this.preloadEnabled;
   }

   @Override
   public void load() {
      super.load();

      // There is no pending-load check here, so each call starts a new request. An exception
      // clears the loading flag and is only logged, with no failure report.
      try {
         this.loadBannerAd();
      } catch (Exception e) {
         this.preloadEnabled = false;
         Logger.error("ad-pangleBanner", "load exception: " + e.getMessage());
      }

   }
}
