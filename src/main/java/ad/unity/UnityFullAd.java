/*
 * Wraps a Unity Ads full-screen placement in the shared ad interface. load() reads the game id
 * from manifest meta-data, initialises the SDK, and only then requests the placement whose id was
 * given to the constructor and is kept in extraInfo. The listeners turn SDK callbacks into the
 * base class's report calls. preloadEnabled is true from the start of an init until an outcome
 * arrives, and reloadPending is set only by a successful load.
 */
package ad.unity;

import android.content.Context;
import android.text.TextUtils;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import ads.core.BaseAd;
import co.mellevel.lib.ad.AdConfigManager;
import app.util.Logger;
import adutils.MetaDataReader;
import sdk.UnityAdsSdk;

public class UnityFullAd extends BaseAd {

    /**
     * A successful load sets reloadPending and clears preloadEnabled before reporting, so code
     * reacting to reportLoadSuccess already sees isLoading() as false.
     */
    private final IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String s) {
            Logger.debug("UnityFullAd", "onUnityAdsAdLoaded: s: " + s);
            reloadPending = true;
            preloadEnabled = false;
            reportLoadSuccess();
        }

        @Override
        public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String s1) {
            Logger.error("UnityFullAd", "onUnityAdsFailedToLoad: s:" + s + " unityAdsLoadError:" + unityAdsLoadError + " s1: " + s1);
            preloadEnabled = false;
            reportLoadFail("error " + unityAdsLoadError + ": " +s1);
        }
    };

    /**
     * Show start reports a show success, a click reports a click, and completion in any completion
     * state reports a close; a show failure reports code -1 with the SDK error and message.
     */
    private final IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1) {
            Logger.error("UnityFullAd", "onUnityAdsFailedToLoad: s:" + s + " unityAdsShowError:" + unityAdsShowError + " s1: " + s1);
            reportShowError(-1, "error " + unityAdsShowError + ": " + s1);
        }

        @Override
        public void onUnityAdsShowStart(String s) {
            Logger.debug("UnityFullAd", "onUnityAdsShowStart: s: " + s);
            reportShowSuccess();
        }

        @Override
        public void onUnityAdsShowClick(String s) {
            Logger.debug("UnityFullAd", "onUnityAdsShowClick: s: " + s);
            reportClick();
        }

        @Override
        public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
            Logger.debug("UnityFullAd", "onUnityAdsShowComplete: s: " + s + " unityAdsShowCompletionState: " + unityAdsShowCompletionState);
            reportClosed();
        }
    };

    public UnityFullAd(Context context, String adId) {
        super();
        this.context = context;
        this.extraInfo = adId;
    }

    private boolean isContextGone() {
        return activityRef == null || activityRef.get() == null;
    }

    /**
     * An empty or missing game id fails the load at once and leaves both flags as they were.
     * Otherwise the flags are set before the asynchronous init starts, so isLoading() is true
     * during init and load; the placement load runs only from the init-complete callback.
     */
    private void initUnityAds() {
        String code = MetaDataReader.getMetaData(context, "unity_game_id");
        if (TextUtils.isEmpty(code)) {
            Logger.debug("UnityFullAd", "unityLoad: meta-data>>GAME ID empty");
            reportLoadFail("Unity Ad Game id CANNOT be empty");
        } else {
            reloadPending = false;
            preloadEnabled = true;
            UnityAdsSdk.getInstance().init(context, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    Logger.debug("UnityFullAd", "Unity SDK Inited Successfully");
                    UnityAds.load(extraInfo, loadListener);
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String msg) {
                    Logger.error("UnityFullAd", "Unity SDK Inited Failed:" + unityAdsInitializationError + ">>" + msg);
                    preloadEnabled = false;
                    reportLoadFail("Unity SDK Init Failed - " + unityAdsInitializationError);
                }
            });
        }
    }

    @Override
    public void reload() {
        super.reload();
        load();
    }

    @Override
    public boolean show() {
        // Without a live activity this returns false and reports nothing.
        if (isContextGone()) {
            return false;
        }

        try {
            // The invocation is reported before UnityAds.show, so it is recorded even when show
            // throws; a thrown exception clears reloadPending, which turns isLoaded() false, and
            // is reported as show error -1.
            reportShowInvoke();

            AdConfigManager.getInstance(context).setFinishOnStop(true);
            UnityAds.show(activityRef.get(), extraInfo, showListener);
            return true;
        } catch (Exception e) {
            reloadPending = false;
            reportShowError(-1, e.getMessage());
            return false;
        }
    }

    @Override
    public String getAdId() {
        return extraInfo;
    }

    @Override
    public String getFormatPlatform() {
        return "full_unity";
    }

    @Override
    public boolean isLoaded() {
        // hasPendingLoad alone makes this true; otherwise the ad must be unexpired, have a load
        // since the last init, and isReshowAllowed() must be false.
        if (hasPendingLoad) {
            return true;
        }

        boolean isLoaded = !isExpired() && reloadPending;
        if (!isLoaded) {
            return false;
        }

        return !isReshowAllowed();
    }

    @Override
    public boolean isLoading() {
        return preloadEnabled;
    }

    @Override
    public void load() {
        super.load();
        if (hasPendingLoad) {
            return;
        }

        // An expired cache is reported and tagged with the reload reason before the new init and
        // load start.
        if (isExpired()) {
            reportCacheExpired();
            setLoadReason("auto_load_after_expired");
        }
        initUnityAds();
    }
}
