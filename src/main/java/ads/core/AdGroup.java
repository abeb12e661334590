/*
 * Holds a placement name, its list of ad configurations and a show-count threshold that decides
 * when the group counts as ready.
 */
package ads.core;

import java.util.ArrayList;
import java.util.List;

import app.ad.model.AdPlacementConfig;

public class AdGroup {

    /**
     * Starts as an empty list, but setAds can replace it with any list, including null.
     */
    private List<AdPlacementConfig> ads;
    private int threshold;
    private String name;

    public AdGroup() {
        ads = new ArrayList<>();
    }

    public List<AdPlacementConfig> getAds() {
        return ads;
    }

    /**
     * Compares the shared static BaseAd.showCount, not a per-group count. threshold defaults to 0
     * until setEnableAfterShowTimes is called.
     */
    public boolean isReady() {
        return BaseAd.showCount >= threshold;
    }

    public void setAds(List<AdPlacementConfig> ads) {
        this.ads = ads;
    }

    public void setEnableAfterShowTimes(int threshold) {
        this.threshold = threshold;
    }

    public void setPlacement(String name) {
        this.name = name;
    }

    public String getPlacement() {
        return name;
    }

    @Override
    public String toString() {
        // A null name makes the text begin with the word null when ads is set; with ads also null,
        // toString returns null itself.
        String result = name;
        if (ads != null) {
            result += " / ads " + ads.toString();
        }

        return result;
    }
}
