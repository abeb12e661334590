/*
 * Builds and starts ad load requests for one named placement, taking the placement's ads and
 * settings from AdConfigManager. A builder collects the listener, platform filter, strategy and
 * delays; load() filters the placement's ads, cancels any unfinished request for the same
 * placement, and hands the filtered list to an order-first or return-first request object. The
 * static map keeps the latest request per placement and is shared by every loader, so
 * cancelRequest and a later load can reach it. getCachedAd skips loading and returns the first
 * already-loaded ad from the same filtered list.
 */
package co.mellevel.lib.ad.request;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.config.AdConfigManager;
import co.mellevel.lib.ad.config.AdPlacementAttr;
import co.mellevel.lib.ad.interfaces.AdLoaderListener;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.util.AdUtil;
import analytics.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdLoader {

    /**
     * ORDER_FIRST tries ads one at a time in list order; RETURN_FIRST starts the ads together and
     * returns the first one loaded, and is the builder's default.
     */
    public enum LoadStrategy {
        ORDER_FIRST, RETURN_FIRST
    }

    private Context mContext;
    /**
     * Latest request per placement name, static so it spans all AdLoader instances; load()
     * replaces the entry and cancelRequest reads it.
     */
    private static HashMap<String, BaseAdRequest> sAdRequestHashMap = new HashMap<>();
    private String mPlacementName;
    private List<String> mIncludedPlatforms;
    private List<String> mExcludedPlatforms;
    private LoadStrategy mLoadStrategy;
    private long mHomeReturnDelayMills;
    private AdLoaderListener mAdLoaderListener;
    private boolean mUseCache;
    private String mLoadScene;

    private AdLoader(AdRequestBuilder adRequestBuilder) {
        this.mContext = adRequestBuilder.mContext;
        this.mPlacementName = adRequestBuilder.mPlacementName;
        this.mIncludedPlatforms = adRequestBuilder.mIncludedPlatforms;
        this.mExcludedPlatforms = adRequestBuilder.mExcludedPlatforms;
        this.mLoadStrategy = adRequestBuilder.mLoadStrategy;
        this.mHomeReturnDelayMills = adRequestBuilder.mHomeReturnDelayMills;
        this.mAdLoaderListener = adRequestBuilder.mAdLoaderListener;
        this.mUseCache = adRequestBuilder.useCache;
        this.mLoadScene = adRequestBuilder.mLoadScene;
    }

    /**
     * 取消广告加载请求
     *
     * @param placementName
     */
    public static void cancelRequest(String placementName) {
        // Only an unfinished request is cancelled; a finished one stays in the map until the next
        // load for that placement replaces it.
        BaseAdRequest preRequest = sAdRequestHashMap.get(placementName);
        if (preRequest != null && !preRequest.isFinish()) {
            preRequest.cancelRequest();
        }
    }

    public static void destroyAd(BaseAd ad) {
        // AdmobAdvancedNativeAd goes through destroy(true); every other ad type gets the plain
        // destroy().
        if (ad instanceof AdmobAdvancedNativeAd) {
            ((AdmobAdvancedNativeAd) ad).destroy(true);
        } else {
            ad.destroy();
        }
    }

    public static void destroyAllAd(Context context) {
        // Every ad in the manager's existing-ad map gets plain destroy(), so an
        // AdmobAdvancedNativeAd here does not take the destroy(true) path used by destroyAd.
        for (Map.Entry<String, BaseAd> entry : AdConfigManager.getInstance(context).getExistAdMap().entrySet()) {
            BaseAd ad = entry.getValue();
            ad.destroy();
        }
    }

    /**
     * Destroys only the BaseNativeAd entries of the named placement; other ad kinds in its list
     * are left alone, and a missing config or placement returns quietly.
     */
    public static void destroyPlacementAd(Context context, String placementName) {
        HashMap<String, AdPlacementAttr> adConfigMap = AdConfigManager.getInstance(context).getAdConfigMap();

        if (adConfigMap == null || adConfigMap.isEmpty()) {
            return;
        }

        AdPlacementAttr placementAttr = adConfigMap.get(placementName);
        if (placementAttr == null) {
            return;
        }

        ArrayList<BaseAd> adList = placementAttr.getAds();
        if (adList.isEmpty()) {
            return;
        }

        for (BaseAd ad : adList) {
            if (ad instanceof BaseNativeAd) {
                BaseNativeAd baseNativeAd = (BaseNativeAd) ad;
                baseNativeAd.destory();
            }
        }
    }

    private HashMap<String, AdPlacementAttr> getAdsConfigMap() {
        return AdConfigManager.getInstance(mContext).getAdConfigMap();
    }

    /**
     * Compares each ad's getAdType() with the builder's platform names, keeping list order. The
     * include list is checked first; with neither list set, the source list itself is returned,
     * not a copy. Example: ads typed A, B, C with included [B] give [B]; with excluded [B] they
     * give [A, C].
     */
    private ArrayList<BaseAd> getTargetAdList(ArrayList<BaseAd> sourceAdsList) {
        ArrayList<BaseAd> targetAdList = new ArrayList<>();
        boolean isWhiteList;

        List<String> filterList = null;
        if (mIncludedPlatforms != null && !mIncludedPlatforms.isEmpty()) {
            filterList = mIncludedPlatforms;
            isWhiteList = true;
        } else if (mExcludedPlatforms != null && !mExcludedPlatforms.isEmpty()) {
            filterList = mExcludedPlatforms;
            isWhiteList = false;
        } else {
            isWhiteList = false;
        }

        if (filterList == null) {
            return sourceAdsList;
        }

        for (BaseAd ad : sourceAdsList) {
            String adType = ad.getAdType();
            boolean matched = false;
            for (String platformName : filterList) {
                // TextUtils.equals also treats two nulls as equal, so a null ad type matches a
                // null platform entry.
                if (TextUtils.equals(adType, platformName)) {
                    matched = true;
                    break;
                }
            }
            if (isWhiteList) {
                if (matched) {
                    targetAdList.add(ad);
                }
            } else {
                if (!matched) {
                    targetAdList.add(ad);
                }
            }
        }

        return targetAdList;
    }

    /**
     * Reports failure with an empty message and drops the listener, so this loader's listener
     * hears at most one failure.
     */
    private void returnListenerFail() {
        if (mAdLoaderListener != null) {
            mAdLoaderListener.onError("");
            mAdLoaderListener = null;
        }
    }

    /**
     * Logs an "ad_show_expected_all" analytics event carrying the placement name and the device's
     * country code.
     */
    private void sendExpectedAdStat(Context context, String placementName) {
        Map<String, String> map = new HashMap<>();
        map.put("placement", placementName);
        String countryCode = AdUtil.getCountryCode(context);
        map.put("country", countryCode);
        Analytics.logEvent(context, "ad_show_expected_all", map);
    }

    /**
     * 获取已经加载好的广告
     */
    public BaseAd getCachedAd() {
        return getCachedAd(true);
    }

    /**
     * Returns null when the config or placement is missing, the placement is disabled, it has no
     * ads, or no filtered ad is ready. The expected-show stat is sent before these checks, so it
     * is logged even when null comes back.
     */
    public BaseAd getCachedAd(boolean sendExtectedAllStat) {
        if (sendExtectedAllStat) {
            sendExpectedAdStat(mContext, mPlacementName);
        }

        BaseAd baseAd = null;

        HashMap<String, AdPlacementAttr> adConfigMap = getAdsConfigMap();
        if (adConfigMap == null) {
            return null;
        }

        AdPlacementAttr configAttr = adConfigMap.get(mPlacementName);
        if (configAttr == null) {
            return null;
        }

        if (!configAttr.isEnable()) {
            return null;
        }

        ArrayList<BaseAd> sourceAdList = configAttr.getAds();
        if (sourceAdList.isEmpty()) {
            return null;
        }

        ArrayList<BaseAd> targetAdList = getTargetAdList(sourceAdList);
        for (BaseAd ad : targetAdList) {
            if (ad.isReadyToShow()) {
                baseAd = ad;
                break;
            }
        }

        // Every filtered ad other than the returned one gets a show-fail stat; when nothing is
        // ready, all of them do.
        BaseAdRequest.sendShowFailStat(targetAdList, baseAd);
        return baseAd;
    }

    /**
     * 加载广告
     */
    public void load() {
        // Each early exit goes through returnListenerFail, so the listener hears back even when no
        // request is created.
        HashMap<String, AdPlacementAttr> adConfigMap = getAdsConfigMap();
        if (adConfigMap == null || adConfigMap.isEmpty()) {
            returnListenerFail();
            return;
        }

        AdPlacementAttr placementAttr = adConfigMap.get(mPlacementName);
        if (placementAttr == null) {
            returnListenerFail();
            return;
        }

        if (!placementAttr.isEnable()) {
            returnListenerFail();
            return;
        }

        ArrayList<BaseAd> adList = placementAttr.getAds();
        if (adList.size() == 0) {
            returnListenerFail();
            return;
        }

        // The earlier request's listener is detached before cancelling, so the earlier caller gets
        // no callback at all for that request.
        BaseAdRequest preAdRequest = sAdRequestHashMap.get(mPlacementName);
        if (preAdRequest != null && !preAdRequest.isFinish()) {
            preAdRequest.resetAdLoaderListener(null);
            preAdRequest.cancelRequest();
        }

        ArrayList<BaseAd> targetAdList = getTargetAdList(adList);

        // The old entry is removed before the new request starts and the new one is stored only
        // after doRequest returns, so during doRequest cancelRequest(placementName) finds nothing.
        sAdRequestHashMap.remove(mPlacementName);

        // The ad objects come from the shared placement config, so this overwrites scene and
        // placement tags set by earlier loaders on the same ads.
        for (BaseAd ad : targetAdList) {
            ad.setLoadScene(mLoadScene);
            ad.setPlacementName(mPlacementName);
        }

        BaseAdRequest baseAdRequest;
        // Both strategies receive the placement's configured return delay; only the return-first
        // one also gets the use-cache flag.
        if (mLoadStrategy == LoadStrategy.ORDER_FIRST) {
            baseAdRequest = new AdRequestOrderFirst(mContext, targetAdList, mAdLoaderListener, placementAttr.getReturnDelayMills());
        } else {
            baseAdRequest = new AdRequestReturnFirst(mContext, targetAdList, mAdLoaderListener, placementAttr.getReturnDelayMills(), mUseCache);
        }

        // Only a positive home delay is passed on; otherwise the request keeps the base default of
        // -1.
        if (mHomeReturnDelayMills > 0) {
            baseAdRequest.setHomeAdReturnDelayMills(mHomeReturnDelayMills);
        }

        baseAdRequest.setPlacementName(mPlacementName);
        baseAdRequest.doRequest();

        // A request that completes inside doRequest is stored already finished.
        sAdRequestHashMap.put(mPlacementName, baseAdRequest);

        // 发送预期的统计
        if (mAdLoaderListener != null) {
            // Skipped when no listener was given to the builder.
            sendExpectedAdStat(mContext, mPlacementName);
        }

    }

    /**
     * Collects load options for AdLoader; the strategy defaults to RETURN_FIRST and cache use to
     * false.
     */
    public static class AdRequestBuilder {
        private Context mContext;
        private String mPlacementName, mLoadScene;
        // 包含的平台名称
        private List<String> mIncludedPlatforms;
        // 排除的平台名称
        private List<String> mExcludedPlatforms;

        private LoadStrategy mLoadStrategy = LoadStrategy.RETURN_FIRST;
        private AdLoaderListener mAdLoaderListener;
        private long mHomeReturnDelayMills;
        private boolean useCache = false;

        /**
         * Keeps the application context instead of the one passed in; a null context leaves
         * mContext null.
         */
        public AdRequestBuilder(Context context) {
            if (context != null) {
                this.mContext = context.getApplicationContext();
            }
        }

        public AdLoader build() {
            return new AdLoader(this);
        }

        public AdRequestBuilder setAdLoaderListener(AdLoaderListener adLoaderListener) {
            this.mAdLoaderListener = adLoaderListener;
            return this;
        }

        /**
         * An empty call changes nothing; a non-empty one clears any include list, so whichever of
         * the two platform setters runs last wins.
         */
        public AdRequestBuilder setExcludedPlatforms(String... platformNames) {
            if (platformNames.length > 0) {
                this.mIncludedPlatforms = null;
                this.mExcludedPlatforms = new ArrayList<>();
                Collections.addAll(this.mExcludedPlatforms, platformNames);
            }
            return this;
        }

        /**
         * Zero or a negative value leaves the request's own default in place, since load() passes
         * on only positive values.
         */
        public AdRequestBuilder setHomeReturnDelayMills(long homeReturnDelayMills) {
            this.mHomeReturnDelayMills = homeReturnDelayMills;
            return this;
        }

        /**
         * An empty call changes nothing; a non-empty one clears any exclude list set earlier.
         */
        public AdRequestBuilder setIncludedPlatforms(String... platformNames) {
            if (platformNames.length > 0) {
                this.mExcludedPlatforms = null;
                this.mIncludedPlatforms = new ArrayList<>();
                Collections.addAll(this.mIncludedPlatforms, platformNames);
            }
            return this;
        }

        public AdRequestBuilder setLoadScene(String loadScene) {
            this.mLoadScene = loadScene;
            return this;
        }

        public AdRequestBuilder setLoadStrategy(LoadStrategy loadStrategy) {
            this.mLoadStrategy = loadStrategy;
            return this;
        }

        public AdRequestBuilder setPlacementName(String placementName) {
            this.mPlacementName = placementName;
            return this;
        }

        public AdRequestBuilder setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }
    }
}
