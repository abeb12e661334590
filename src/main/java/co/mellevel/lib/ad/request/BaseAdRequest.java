/*
 * Shared contract for the placement load strategies: start, cancel, finish state, placement name,
 * listener swap and sub-task bookkeeping. Also holds the home ad return delay and a static helper
 * that logs a show-fail stat for every ad except the one returned.
 */
package co.mellevel.lib.ad.request;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interfaces.AdLoaderListener;

import java.util.ArrayList;

public abstract class BaseAdRequest {
    /**
     * Defaults to -1; AdLoader only ever sets a positive value.
     */
    private long mHoneReturnDelayMills = -1;

    public abstract void doRequest();

    protected abstract boolean hasNextSubTask();

    protected abstract int getCurrentSubTaskIndex();

    protected abstract int getSubTaskCount();

    public abstract boolean isFinish();

    public abstract void cancelRequest();

    public abstract void setPlacementName(String placementName);

    public abstract void resetAdLoaderListener(AdLoaderListener adLoaderListener);

    public static void sendShowFailStat(ArrayList<BaseAd> adsList, BaseAd totalResultAd) {
        for (BaseAd ad : adsList) {
            // 非加载成功的广告，都补充显示失败的统计
            if (ad != totalResultAd) {
                ad.onShowFialStat(ad);
            }
        }
    }

    public long getHomeAdReturnDelayMills() {
        return mHoneReturnDelayMills;
    }

    public void setHomeAdReturnDelayMills(long homeReturnDelayMills) {
        this.mHoneReturnDelayMills = homeReturnDelayMills;
    }
}
