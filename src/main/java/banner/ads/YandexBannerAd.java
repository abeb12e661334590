/*
 * Wraps a Yandex banner behind BaseAd. load() marks the ad as loading and reads the stored banner
 * size for this placement. It creates the BannerAdView once, with a fixed size and the ad unit id,
 * then initialises the SDK; YandexInitCallback calls loadYandexBanner, which attaches the listener
 * and requests the ad. The customSize field serves as the loaded flag that onAdLoaded sets and
 * isLoaded returns, and preloadEnabled is the loading flag.
 */
package banner.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import co.mellevel.lib.ad.R;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import ads.core.BaseAd;
import adutils.AdStorage;
import sdk.YandexSdk;
import app.util.Logger;

public class YandexBannerAd extends BaseAd {
   private BannerAdView bannerView;
   private boolean customSize;
   /**
    * A single request object, built in the constructor, is reused for every load.
    */
   private final AdRequest adRequest;
   private final BannerAdEventListener bannerListener = new BannerAdEventListener() {
      public void onAdLoaded() {
         Logger.debug("YandexBannerAd", "onAdLoaded: ");
         // customSize is the loaded flag here; nothing in this class sets it back to false, not
         // even destroy.
         YandexBannerAd.this.customSize = true;
         // Load success and a show invoke are reported together.
         YandexBannerAd.this.reportLoadSuccess();
         YandexBannerAd.this.reportShowInvoke();
      }

      public void onAdFailedToLoad(AdRequestError adRequestError) {
         Logger.error("YandexBannerAd", "onAdFailedToLoad: " + adRequestError.getCode() + "  " + adRequestError.getDescription());
         YandexBannerAd.this.reportLoadFail(adRequestError.getDescription());
      }

      public void onAdClicked() {
         Logger.debug("YandexBannerAd", "onAdClicked");
         YandexBannerAd.this.reportClick();
      }

      public void onLeftApplication() {
         Logger.debug("YandexBannerAd", "onLeftApplication: ");
      }

      public void onReturnedToApplication() {
         Logger.debug("YandexBannerAd", "onReturnedToApplication: ");
      }

      public void onImpression(ImpressionData impressionData) {
         Logger.debug("YandexBannerAd", "onImpression: " + impressionData.getRawData());
         YandexBannerAd.this.reportShowSuccess();
      }
   };

   public YandexBannerAd(Context context, String adId) {
      this.context = context;
      this.extraInfo = adId;
      this.adRequest = (new AdRequest.Builder()).build();
   }

   // Called once the Yandex SDK has finished initializing
   void loadYandexBanner() {
      // Does nothing if destroy ran before init completed, because the view is then null.
      if (this.bannerView != null) {
         this.bannerView.setBannerAdEventListener(this.bannerListener);
         this.bannerView.loadAd(this.adRequest);
      }
   }

   @Override
   public boolean show() {
      return false;
   }

   @Override
   public String getAdId() {
      return this.extraInfo;
   }

   @Override
   public String getFormatPlatform() {
      return "banner_yandex";
   }

   @Override
   public void destroy() {
      if (this.bannerView != null) {
         this.bannerView.destroy();
         // Dropping the view makes the next load build a new one with freshly read sizes.
         this.bannerView = null;
      }

   }

   @Override
   public BannerAdView getAdView() {
      return this.bannerView;
   }

   @Override
   public void hideAdView() {
      BannerAdView bannerView = this.getAdView();
      if (bannerView != null) {
         bannerView.setVisibility(View.INVISIBLE);
      }

   }

   @Override
   public boolean isLoaded() {
      return this.customSize;
   }

   @Override
   public boolean isLoading() {
      return this.preloadEnabled;
   }

   @Override
   public void load() {
      super.load();
      if (!this.preloadEnabled) {
         // The loading flag is set before the size checks and cleared again on the early
         // return.
         this.preloadEnabled = true;
         Logger.warn("YandexBannerAd", "load ad,  %s", this.describe());
         int width = AdStorage.getBannerWidth(this.context, this.getPlacement());
         int height = AdStorage.getBannerHeight(this.context, this.getPlacement());
         // Full screen needs both stored sizes to be positive; the zero fallbacks below apply only
         // to the normal banner.
         if (this.isFullScreen() && (height <= 0 || width <= 0)) {
            Logger.error("YandexBannerAd", "can not preload custom size");
            this.preloadEnabled = false;
            this.reportLoadFail("can not preload custom size");
            return;
         }

         // Size and unit id are set only when the view is created, so a reused view keeps its
         // first size.
         if (this.bannerView == null) {
            this.bannerView = new BannerAdView(this.context);
            this.bannerView.setId(R.id.yandexBannerRootView);
            // A zero width falls back to the screen width in dp.
            if (width == 0) {
               DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
               float density = dm.density;
               float screenWidthDp = dm.widthPixels / density;
               width = (int)screenWidthDp;
            }

            if (height == 0) {
               // Full screen uses a 300:250 box and the normal banner a 320:50 strip; with width
               // 360 that is 300, or 56 (360*50/320 = 56.25, truncated).
               height = this.isFullScreen() ? width * 250 / 300 : width * 50 / 320;
            }

            BannerAdSize size = BannerAdSize.fixedSize(this.context, width, height);
            this.bannerView.setAdSize(size);
            this.bannerView.setAdUnitId(this.extraInfo);
         }

         // Init is requested on every load; the banner request itself is made from its callback.
         YandexSdk.init(this.context, new YandexInitCallback(this));
      }

   }
}
