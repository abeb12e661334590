/*
 * Loads a placement's ads one at a time in list order and stops at the first success. doRequest
 * starts at index 0; each failure for the current ad's type moves on to the next ad, and the last
 * failure reports all collected error messages. An ad that is already loaded is reported at once;
 * otherwise it gets the shared listener, reloads, and a 50 second timeout that feeds a "timeout"
 * error for that ad type into the same failure path. After finishing or cancelling, further
 * callbacks are ignored.
 */
package co.mellevel.lib.ad.request;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.interfaces.AdLoaderListener;
import co.mellevel.lib.ad.native_ad.HomeNativeAd;

import java.util.ArrayList;

public class AdRequestOrderFirst extends BaseAdRequest {
    private Context mContext;
    private ArrayList<BaseAd> mAdsList;
    private AdLoaderListener mAdLoaderListener;
    private String mPlacementName;// 广告位置名称
    private StringBuilder mErrorBuilder = new StringBuilder();
    /**
     * Stays -1 until doRequest sets it to 0; hasNextSubTask compares it with the ad count minus
     * one.
     */
    private int mCurIndex = -1;
    private boolean mIsFinish = false;
    private boolean mIsCanceled = false;
    private final long REQUEST_TIMEOUT_INTERVAL = 50000; // 每个请求超时的间隔50秒
    private Runnable mTimeoutRunnable;
    /**
     * Errors whose type differs from this are ignored, screening out late callbacks from ads
     * already passed over.
     */
    private String mLastAdType = "";// 最新请求的广告类型

    public AdRequestOrderFirst(Context context, ArrayList<BaseAd> adList, AdLoaderListener adLoaderListener, int adReturnDelayMills) {
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                mBaseAdListener.onAdLoadError(mLastAdType, "timeout");
            }
        };
        this.mContext = context;
        this.mAdsList = adList;
        this.mAdLoaderListener = adLoaderListener;
        this.mIsFinish = false;
        this.mIsCanceled = false;
    }

    @Override
    public int getSubTaskCount() {
        return mAdsList == null ? 0 : mAdsList.size();
    }

    @Override
    public boolean hasNextSubTask() {
        if (mIsFinish || mIsCanceled) {
            return false;
        }
        // Example: with 3 ads, indexes 0 and 1 have a next task and index 2 does not.
        return getCurrentSubTaskIndex() < (getSubTaskCount() - 1);
    }

    @Override
    public int getCurrentSubTaskIndex() {
        return mCurIndex;
    }

    private void retrieveToLoadAd() {
        final BaseAd ad = mAdsList.get(getCurrentSubTaskIndex());
        mLastAdType = ad.getAdType();
        // A ready ad goes straight to onLoaded and no timeout is posted for it.
        if (ad.isReadyToShow()) {
            mBaseAdListener.onLoaded(ad);
        } else {
            if (ad instanceof HomeNativeAd) {
                HomeNativeAd homeNativeAd = (HomeNativeAd) ad;
                // Sets the home ad's return delay to -1 rather than the value set on this request.
                homeNativeAd.setHomeAdReturnDelayMills(-1);
            }

            ad.setAdListener(mBaseAdListener);
            ad.reload();

            AdSdkManager.postDelay(mTimeoutRunnable, REQUEST_TIMEOUT_INTERVAL);
        }
    }

    @Override
    public void doRequest() {
        // With an empty filtered list nothing is loaded and the listener is never called.
        if (getSubTaskCount() == 0) {
            return;
        }

        mCurIndex = 0;
        retrieveToLoadAd();
    }

    @Override
    public boolean isFinish() {
        return mIsFinish;
    }

    @Override
    public void cancelRequest() {
        // Cancelling only sets flags; a pending timeout still fires, but onAdLoadError then
        // returns after recording the message.
        mIsFinish = true;
        mIsCanceled = true;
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
        public void onLoaded(final BaseAd ad) {
            // The timer is removed before the state checks, so even a cancelled or finished
            // request stops it.
            AdSdkManager.removeRunnable(mTimeoutRunnable);

            if (mIsCanceled || isFinish()) {
                return;
            }

            // 返回成功
            if (mAdLoaderListener != null) {
                mAdLoaderListener.onAdLoaded(ad);
                mAdLoaderListener = null;

                // 发送广告显示失败的补充统计
                BaseAdRequest.sendShowFailStat(mAdsList, ad);
            }

            mIsFinish = true;
        }

        @Override
        public void onAdLoadError(String type, String errorMsg) {
            // Messages are appended before the checks, so errors from ignored callbacks still
            // appear in the final text.
            mErrorBuilder.append("\n").append(errorMsg);

            if (mIsCanceled || isFinish()) {
                return;
            }

            // 忽略非当前请求类型的错误回调
            if (!TextUtils.equals(mLastAdType, type)) {
                return;
            }

            // The failed ad's timer is removed before the next ad posts its own.
            AdSdkManager.removeRunnable(mTimeoutRunnable);

            if (hasNextSubTask()) {
                mCurIndex++;
                retrieveToLoadAd();
                return;
            }

            mIsFinish = true;

            if (mAdLoaderListener != null) {
                mAdLoaderListener.onError(mErrorBuilder.toString());
                mAdLoaderListener = null;

                // 发送广告显示失败的补充统计
                BaseAdRequest.sendShowFailStat(mAdsList, null);
            }

        }
    };

}
