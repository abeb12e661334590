/*
 * Wraps an InMobi banner behind BaseAd. load() starts SDK init when the inmobi_app_id string
 * resource is non-empty, and loadBanner then builds the banner for the numeric placement id and
 * loads it. The listener turns SDK events into load, show and click reports. The loaded and
 * preloadEnabled flags back isLoaded and isLoading; in this class preloadEnabled is set before
 * init and cleared only by onInitFailed. After a successful load, the banner's height is set to
 * 9/16 of its layout width when that width is known.
 */
package banner.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import co.mellevel.lib.ad.R;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;

import ads.core.BaseAd;
import sdk.InMobiSdk;
import app.util.Logger;

public class InMobiBannerAd extends BaseAd {
   private InMobiBanner inMobiBanner;
   /**
    * Makes a click and a leave-application event for the same banner count once; nothing in this
    * class sets it back to false.
    */
   private boolean clicked = false;
   private boolean loaded = false;
   private boolean customSize = false;
   private final BannerAdEventListener adEventListener = new BannerAdEventListener() {
      // Shared by onAdClicked and onUserLeftApplication, so only the first of these events calls
      // reportClick.
      private void recordWhenHasClick(String info) {
         Logger.info("InMobiBannerAd", "onAdDisplayFailed...." + info);
         if (!clicked) {
            clicked = true;
            reportClick();
         }

      }

      public void onAdLoadSucceeded(InMobiBanner inMobiBanner, AdMetaInfo adMetaInfo) {
         // The loaded flag is set before reporting, so anything reacting to reportLoadSuccess
         // already sees isLoaded as true.
         InMobiBannerAd.this.loaded = true;
         InMobiBannerAd.this.reportLoadSuccess();
         inMobiBanner.setListener(InMobiBannerAd.this.adEventListener);
         Logger.info("InMobiBannerAd", "onAdLoadSucceeded....AdMetaInfo>>bid%s", adMetaInfo.getBid());
         LayoutParams params = InMobiBannerAd.this.inMobiBanner.getLayoutParams();
         // Missing LayoutParams yield -1, so neither resize below runs.
         int width = params != null ? params.width : -1;
         // Wrap-style params (negative width and a height of 0 or less) are replaced by the view's
         // current pixel width and height.
         if (params != null && width < 0 && params.height <= 0) {
            InMobiBannerAd.this.inMobiBanner.setLayoutParams(new LayoutParams(InMobiBannerAd.this.inMobiBanner.getWidth(), InMobiBannerAd.this.inMobiBanner.getHeight()));
         }

         if (width >= 0) {
            // Integer math truncates: a width of 1080 gives 1080*9/16 = 607.
            int fullSize = width * 9 / 16;
            InMobiBannerAd.this.inMobiBanner.setLayoutParams(new LayoutParams(width, fullSize));
         }

         InMobiBannerAd.this.reportShowInvoke();
      }

      public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus adRequestStatus) {
         InMobiBannerAd.this.loaded = false;
         InMobiBannerAd.this.reportLoadFail(adRequestStatus.getMessage());
         Logger.error("InMobiBannerAd", "onAdLoadFailed...." + adRequestStatus.getMessage());
      }

      public void onAdFetchSuccessful(InMobiBanner inMobiBanner, AdMetaInfo adMetaInfo) {
         Logger.info("InMobiBannerAd", "onAdFetchSuccessful....");
      }

      public void onAdDisplayed(InMobiBanner inMobiBanner) {
         Logger.info("InMobiBannerAd", "onAdDisplayed....");
         InMobiBannerAd.this.reportShowSuccess();
      }

      public void onAdDisplayFailed(InMobiBanner inMobiBanner) {
         Logger.info("InMobiBannerAd", "onAdDisplayFailed....");
         InMobiBannerAd.this.reportShowError(-1, "onAdDisplayFailed");
      }

      public void onUserLeftApplication(InMobiBanner inMobiBanner) {
         this.recordWhenHasClick("onUserLeftApplication");
      }

      public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
         this.recordWhenHasClick("onAdClicked");
      }
   };

   /**
    * The adId is kept as extraInfo and later parsed as the InMobi placement id.
    */
   public InMobiBannerAd(Context context, String adId) {
      this.context = context;
      this.extraInfo = adId;
   }

   private void loadInMobiAd() {
      if (TextUtils.isEmpty(this.context.getString(R.string.inmobi_app_id))) {
         Logger.error("InMobiBannerAd", "inmobiLoad: InMobi Account ID is empty!!");
         this.reportLoadFail("InMobi Account Id CANNOT be empty");
      } else {
         // Marked as loading before init, so a second load() does not start another init while
         // this one is pending.
         this.preloadEnabled = true;
         InMobiSdk.getInstance().init(this.context, new InMobiInitCallback(this));
      }
   }

   /**
    * Called once the InMobi SDK is initialised: a banner view is made for the placement and
    * loaded.
    */
   void loadBanner() {
      // The banner view is created once and reused, and later calls only reload it. parseLong
      // throws NumberFormatException if extraInfo is not a decimal long.
      if (this.inMobiBanner == null) {
         this.inMobiBanner = new InMobiBanner(this.context, Long.parseLong(this.extraInfo));
         this.inMobiBanner.setListener(this.adEventListener);
      }
      this.inMobiBanner.load();
   }

   /**
    * Clearing the loading flag lets a later load() retry; the failure is reported with an init_
    * prefix.
    */
   void onInitFailed(String message) {
      this.preloadEnabled = false;
      this.reportLoadFail("init_" + message);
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
      return "banner_inmobi";
   }

   @Override
   public View getAdView() {
      return this.inMobiBanner;
   }

   @Override
   public void destroy() {
      if (this.inMobiBanner != null) {
         this.inMobiBanner.destroy();
      }

   }

   public Context getContext() {
      return this.context;
   }

   @Override
   public void hideAdView() {
      View bannerAd = this.getAdView();
      if (bannerAd != null) {
         bannerAd.setVisibility(View.INVISIBLE);
      }

   }

   @Override
   public boolean isLoaded() {
      return this.loaded;
   }

   /**
    * True when setCustomSize(true) was called or the base class reports full-screen.
    */
   public boolean hasCustomSize() {
      return this.customSize || this.isFullScreen();
   }

   @Override
   public boolean isLoading() {
      return this.preloadEnabled;
   }

   public void setCustomSize(boolean customSize) {
      this.customSize = customSize;
   }

   @Override
   public void load() {
      super.load();
      // While a load is pending, the call does nothing beyond super.load().
      if (!this.preloadEnabled) {
         Logger.warn("InMobiBannerAd", "load ad, %s", this.describe());
         this.loadInMobiAd();
      }

   }
}
