/*
 * Starts loading the ads together and returns the first one that is loaded. With a positive return
 * delay, a success is held back until that delay has passed since doRequest, and a runnable posted
 * for the delay plus 100 ms then hands over the first ready ad; with cache use, an already-loaded
 * ad can be returned before any load starts. Failures are counted and reported together once the
 * count equals the number of ads. Cancelling clears both listeners so later callbacks do nothing.
 */
package co.mellevel.lib.ad.request;

import android.content.Context;
import android.os.Handler;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.interfaces.AdLoaderListener;
import co.mellevel.lib.ad.native_ad.HomeNativeAd;

import java.util.ArrayList;

public class AdRequestReturnFirst extends BaseAdRequest {

    private Context mContext;
    private ArrayList<BaseAd> mAdsList;
    private AdLoaderListener mAdLoaderListener;
    private DelayReturnRunnable mDelayReturnRunnable;
    private Handler mHandler;
    private int mAdReturnDelayMills = 0;
    private String mPlacementName;// 广告位置名称
    private StringBuilder mErrorBuilder = new StringBuilder();
    private boolean mIsFinish = false, mIsCanceled = false;
    /**
     * Compared with the ad count in onAdLoadError; reaching it means as many errors as ads have
     * come back.
     */
    private int mErrorReturnCount = 0;// 错误回调返回的计数
    private long mRequestStartTime = 0L;
    private boolean mUseCache = false;

    public AdRequestReturnFirst(Context context, ArrayList<BaseAd> adList, AdLoaderListener adLoaderListener, int adReturnDelayMills, boolean useCache) {
        this.mContext = context;
        this.mAdsList = adList;
        this.mAdLoaderListener = adLoaderListener;
        this.mAdReturnDelayMills = adReturnDelayMills;
        this.mIsFinish = false;
        this.mIsCanceled = false;
        mErrorReturnCount = 0;
        mUseCache = useCache;
    }

    @Override
    public int getSubTaskCount() {
        return mAdsList == null ? 0 : mAdsList.size();
    }

    @Override
    public boolean hasNextSubTask() {
        // The current index is always 0, so this is true whenever there are at least two ads.
        return getCurrentSubTaskIndex() < getSubTaskCount() - 1;
    }

    @Override
    protected int getCurrentSubTaskIndex() {
        return 0;
    }

    private boolean needDelayReturn() {
        return mAdReturnDelayMills > 0;
    }

    /**
     * Home native ads receive this request's home return delay before reloading.
     */
    private void retrieveToLoadAd(BaseAd ad) {
        if (ad instanceof HomeNativeAd) {
            HomeNativeAd homeNativeAd = (HomeNativeAd) ad;
            homeNativeAd.setHomeAdReturnDelayMills(getHomeAdReturnDelayMills());
        }
        ad.setAdListener(mBaseAdListener);
        ad.reload();
    }

    /**
     * A HomeNativeAd is handed over after the home return delay when it is positive; other ads,
     * and non-positive delays, go straight to onLoaded.
     */
    private void returnAdToListener(final BaseAd ad) {
        if (ad instanceof HomeNativeAd) {
            long delayReturnMills = getHomeAdReturnDelayMills();
            if (delayReturnMills > 0) {
                AdSdkManager.postDelay(new Runnable() {
                    @Override
                    public void run() {
                        if (mBaseAdListener != null) {
                            mBaseAdListener.onLoaded(ad);
                        }
                    }
                }, delayReturnMills);
            } else {
                if (mBaseAdListener != null) {
                    mBaseAdListener.onLoaded(ad);
                }
            }
        } else {
            if (mBaseAdListener != null) {
                mBaseAdListener.onLoaded(ad);
            }
        }
    }

    @Override
    public void doRequest() {
        // Baseline for the elapsed-time check in onLoaded.
        this.mRequestStartTime = System.currentTimeMillis();
        boolean needDealyReturn = needDelayReturn();
        if (needDealyReturn) {
            mDelayReturnRunnable = new DelayReturnRunnable();
            // Posted 100 ms past the delay so the elapsed time already meets onLoaded's check when
            // it runs; for a 2000 ms delay it runs at about 2100 ms.
            AdSdkManager.postDelay(mDelayReturnRunnable, mAdReturnDelayMills + 100);
        }

        // With cache on, the first ready ad ends the call before any reload; under a delay it is
        // left for DelayReturnRunnable to return.
        if (mUseCache) {
            for (BaseAd ad : mAdsList) {
                if (ad.isReadyToShow()) {
                    if (needDealyReturn) {
                        return;
                    }
                    returnAdToListener(ad);
                    return;
                }
            }
        }

        // Ads before the first ready one are reloaded and the loop stops there, so later ads are
        // not started. Example: not ready, ready, not ready reloads the first, returns or holds
        // the second, and leaves the third untouched.
        for (BaseAd ad : mAdsList) {
            if (!ad.isReadyToShow()) {
                retrieveToLoadAd(ad);
                continue;
            }

            if (needDealyReturn) {
                break;
            } else {
                returnAdToListener(ad);
                break;
            }
        }
    }

    @Override
    public boolean isFinish() {
        return mIsFinish;
    }

    @Override
    public void cancelRequest() {
        // With mBaseAdListener null, returnAdToListener and DelayReturnRunnable skip their calls;
        // ads that already hold the old listener object are stopped by the flags in it.
        mIsFinish = true;
        mIsCanceled = true;
        this.mAdLoaderListener = null;
        this.mBaseAdListener = null;

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public void setPlacementName(String placementName) {
        this.mPlacementName = placementName;
    }

    /**
     * 若需重新定义加载回调，使用此方法重置
     *
     * @param adLoaderListener
     */
    public void resetAdLoaderListener(AdLoaderListener adLoaderListener) {
        this.mAdLoaderListener = adLoaderListener;
    }

    private BaseAdListener mBaseAdListener = new AdListenerAdapter() {
        @Override
        public void onLoaded(BaseAd ad) {
            if (mIsCanceled || isFinish()) {
                return;
            }

            // 判断是否在等待最小的延迟时间
            boolean isNeedDelayReturn = needDelayReturn();
            // Example: with a 3000 ms delay, an ad loaded after 1200 ms is dropped here and picked
            // up later by DelayReturnRunnable if still ready.
            boolean isDelayTimeReached = System.currentTimeMillis() - mRequestStartTime >= mAdReturnDelayMills;

            // 需要延迟返回，且延迟未到时间，直接返回
            if (isNeedDelayReturn && !isDelayTimeReached) {
                return;
            }

            // 返回成功
            mIsFinish = true;
            if (mAdLoaderListener != null) {
                // The ad's listener is cleared before handing it over, so its later events no
                // longer reach this request.
                ad.setAdListener(null);
                mAdLoaderListener.onAdLoaded(ad);
                mAdLoaderListener = null;

                // 发送广告显示失败的补充统计
                BaseAdRequest.sendShowFailStat(mAdsList, ad);
            }

        }

        @Override
        public void onAdLoadError(String type, String errorMsg) {
            mErrorBuilder.append("\n").append(errorMsg);
            mErrorReturnCount += 1;

            // After cancelling, an error is only recorded and counted.
            if (mIsCanceled) {
                mIsFinish = true;
                return;
            }

            // Equality makes the report fire once, on the error that brings the count to the ad
            // count.
            if (mErrorReturnCount == getSubTaskCount()) {// 错误回调达到广告数量
                mIsFinish = true;

                if (mAdLoaderListener != null) {
                    mAdLoaderListener.onError(mErrorBuilder.toString());
                    mAdLoaderListener = null;
                }

                // 发送广告显示失败的补充统计
                BaseAdRequest.sendShowFailStat(mAdsList, null);
            }
        }
    };

    private class DelayReturnRunnable implements Runnable {
        @Override
        public void run() {
            // Calls onLoaded for each ready ad in order; the first one finishes the request and
            // the rest return early there.
            for (int i = 0; i < mAdsList.size(); i++) {
                BaseAd ad = mAdsList.get(i);
                if (ad.isReadyToShow()) {
                    if (mBaseAdListener != null) {
                        mBaseAdListener.onLoaded(ad);
                    }
                }
            }
        }
    }

}
