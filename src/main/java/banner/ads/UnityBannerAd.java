/*
 * Wraps a Unity Ads banner behind BaseAd. load() needs an activity and no load in progress.
 * loadUnityAd checks the unity_game_id meta-data and initialises the SDK; on completion it builds
 * the BannerView once, attaches it to the activity's content and loads it. reloadPending is the
 * loaded flag returned by isLoaded, preloadEnabled is the loading flag returned by isLoading, and
 * a loaded banner is left INVISIBLE.
 */
package banner.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import ads.core.BaseAd;
import adutils.MetaDataReader;
import sdk.UnityAdsSdk;
import app.util.Logger;

public class UnityBannerAd extends BaseAd {
   private BannerView bannerView;
   /**
    * Together with isFullScreen, selects the 16:9 height instead of 50 dp when the view is first
    * created.
    */
   private boolean customSize = false;
   private final BannerView.IListener bannerListener = new BannerView.IListener() {
      public void onBannerLoaded(BannerView bannerAdView) {
         UnityBannerAd.this.reportLoadSuccess();
         // reloadPending doubles as the loaded flag read by isLoaded.
         UnityBannerAd.this.reloadPending = true;
         UnityBannerAd.this.bannerView.setVisibility(View.INVISIBLE);
      }

      public void onBannerClick(BannerView bannerAdView) {
         Logger.debug("UnityBannerAd", "Unity Ads onBannerClick");
         UnityBannerAd.this.reportClick();
      }

      public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
         // A null error info still produces a failure report, with a fixed message.
         UnityBannerAd.this.reportLoadFail(errorInfo == null ? "unity banner error info is null" : errorInfo.errorMessage);
      }

      public void onBannerLeftApplication(BannerView bannerAdView) {
      }
   };

   public UnityBannerAd(Context context, String adId) {
      this.context = context;
      this.extraInfo = adId;
   }

   private void loadUnityAd() {
      String unityGameId = MetaDataReader.getMetaData(this.context, "unity_game_id");
      if (TextUtils.isEmpty(unityGameId)) {
         Logger.error("UnityBannerAd", "unityLoad: meta-data>>GAME ID empty");
         this.reportLoadFail("Unity Ad Game id CANNOT be empty");
      } else {
         // Both flags are reset before init: not loaded, but loading.
         this.reloadPending = false;
         this.preloadEnabled = true;
         UnityAdsSdk.getInstance().init(this.context, new IUnityAdsInitializationListener() {
            public void onInitializationComplete() {
               Logger.debug("UnityBannerAd", "onInitializationComplete " + UnityBannerAd.this.extraInfo);
               UnityBannerAd.this.reloadPending = false;
               // An empty placement id fails after init instead of creating a view.
               if (!UnityBannerAd.this.extraInfo.isEmpty()) {
                  Activity activity = UnityBannerAd.this.getActivity();
                  if (activity == null) {
                     UnityBannerAd.this.reportLoadFail("activity is null");
                     UnityBannerAd.this.preloadEnabled = false;
                     return;
                  }

                  DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                  // Screen width in dp: 1080 px at density 3.0 gives 360 dp, and a custom height
                  // of (int)202.5 = 202.
                  float width = (float)displayMetrics.widthPixels / displayMetrics.density;
                  float height = (UnityBannerAd.this.customSize || UnityBannerAd.this.isFullScreen()) ? (float)((int)(width * 9.0F / 16.0F)) : 50.0F;
                  // The size is fixed at creation; later loads reuse the view and its first
                  // UnityBannerSize even if customSize changes.
                  if (UnityBannerAd.this.bannerView == null) {
                     UnityBannerAd.this.bannerView = new BannerView(activity, UnityBannerAd.this.extraInfo, new UnityBannerSize((int)width, (int)height));
                     UnityBannerAd.this.bannerView.setListener(UnityBannerAd.this.bannerListener);
                  }

                  // Detaches the view from any earlier parent first, since Android refuses to add
                  // a view that already has a parent.
                  if (UnityBannerAd.this.bannerView.getParent() != null) {
                     ((ViewGroup)UnityBannerAd.this.bannerView.getParent()).removeView(UnityBannerAd.this.bannerView);
                  }

                  UnityBannerAd.this.bannerView.setLayoutParams(new LayoutParams((int)width, (int)height));
                  // Attached to the activity's content frame so the banner can load while hidden.
                  activity.addContentView(UnityBannerAd.this.bannerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                  UnityBannerAd.this.bannerView.load();
               } else {
                  UnityBannerAd.this.reportLoadFail("placement id is empty");
                  UnityBannerAd.this.preloadEnabled = false;
               }

            }

            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
               Logger.error("UnityBannerAd", "onInitializationFailed: " + error.name() + " - " + message);
               // Reports only if this wrapper had started a load; either way, both flags are
               // cleared afterwards.
               if (UnityBannerAd.this.preloadEnabled) {
                  UnityBannerAd.this.reportLoadFail("init_" + error.name());
               }

               UnityBannerAd.this.reloadPending = false;
               UnityBannerAd.this.preloadEnabled = false;
            }
         });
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
      return "banner_unity";
   }

   @Override
   public void destroy() {
      if (this.bannerView != null) {
         this.bannerView.destroy();
      }

   }

   @Override
   public View getAdView() {
      return this.bannerView;
   }

   @Override
   public void hideAdView() {
      View unityBanner = this.getAdView();
      if (unityBanner != null) {
         unityBanner.setVisibility(View.INVISIBLE);
      }

   }

   public void setCustomSize(boolean customSize) {
      this.customSize = customSize;
   }

   @Override
   public boolean isLoaded() {
      return this.reloadPending;
   }

   @Override
   public boolean isLoading() {
      return this.preloadEnabled;
   }

   @Override
   public void load() {
      super.load();
      if (!this.preloadEnabled) {
         // Without an activity the call does nothing, and isLoading stays false.
         if (this.getActivity() != null) {
            Logger.warn("UnityBannerAd", "load ad,  %s", this.describe());
            this.reloadPending = false;
            this.loadUnityAd();
         }

      }
   }
}
