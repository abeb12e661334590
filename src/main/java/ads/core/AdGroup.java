package ads.core;

import java.util.ArrayList;
import java.util.List;

public class AdGroup {

    private List ads;
    private int threshold;
    private String name;

    public AdGroup() {
        ads = new ArrayList();
    }

    public List getAds() {
        return ads;
    }

    /**
     * Compares the shared static BaseAd.showCount, not a per-group count. threshold defaults to 0
     * until setThreshold is called.
     */
    public boolean isReady() {
        return BaseAd.showCount >= threshold;
    }

    public void setAds(List ads) {
        this.ads = ads;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // A null name still concatenates, giving a string starting with "null".
        String result = name;
        if (ads != null) {
            result += " / ads " + ads.toString();
        }

        return result;
    }
}
