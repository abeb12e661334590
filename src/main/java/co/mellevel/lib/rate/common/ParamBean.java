/*
 * Holds the rate guide's settings as a mutable bean: each field has a getter and a setter that
 * store and return the value exactly as given, with no range checks or validation, and toString
 * prints every field for logging. Until set, the ints read 0, the texts null, the country list
 * empty, enable and needFbPage true, and showMarketHint false. A caller that fills only some
 * fields therefore inherits these defaults rather than getting an error.
 */
package co.mellevel.lib.rate.common;

import java.util.ArrayList;

/**
 * Configuration parameters of the rate guide
 */
public class ParamBean {
    /**
     * Starts true, so a bean that never calls setEnable reads as enabled.
     */
    private boolean enable = true;
    //Pop-up style
    private int template;
    //How many times to show up for new users
    private int newShowTimes;
    /**
     * Like every int field here, this stays 0 until set; nothing checks sign or range, so a zero
     * or negative value reaches readers unchanged.
     */
    private int newUserDayMaxShow;
    private int rateInterval;
    private int timesAfterCycle;
    private int minStarToMarket;
    //Allowed low-star guidance countries
    private ArrayList<String> allowLowStarRateCountry = new ArrayList<>();
    /**
     * Zero until set; the setter accepts any int, including negatives.
     */
    private int rateDelayLowStar;
    private int backSecondsLimit;
    private int timesAfterLowStar;
    //Daily display maximum number of times
    private int dayMaxShow;
    private int ratingIntervalMins;
    //Does Facebook fans need to be guided
    private boolean needFbPage = true;
    //Whether market evaluation is recommended
    private boolean showMarketHint = false;

    //Rating page UI configuration
    private String rateTitle;
    /**
     * The text fields default to null rather than empty, so any code that shows them must handle
     * null when the configuration leaves a string out.
     */
    private String rateDesc;
    private String cancelText;
    private String rateText;

    //Facebook page UI configuration
    private String fbTitle;
    /**
     * Null until set, like the rating texts above.
     */
    private String fbDesc;
    private String fbText;

    /**
     * Returns the stored list itself, not a copy, so a caller's edits change this bean's list; it
     * is null only if null was passed to the setter.
     */
    public ArrayList<String> getAllowLowStarRateCountry() {
        return allowLowStarRateCountry;
    }

    public int getBackSecondsLimit() {
        return backSecondsLimit;
    }

    public String getCancelText() {
        return cancelText;
    }

    public int getDayMaxShow() {
        return dayMaxShow;
    }

    public String getFbDesc() {
        return fbDesc;
    }

    public String getFbText() {
        return fbText;
    }

    public String getFbTitle() {
        return fbTitle;
    }

    public int getMinStarToMarket() {
        return minStarToMarket;
    }

    public int getNewShowTimes() {
        return newShowTimes;
    }

    public int getNewUserDayMaxShow() {
        return newUserDayMaxShow;
    }

    public int getRateDelayLowStar() {
        return rateDelayLowStar;
    }

    public String getRateDesc() {
        return rateDesc;
    }

    public int getRateInterval() {
        return rateInterval;
    }

    public String getRateText() {
        return rateText;
    }

    public String getRateTitle() {
        return rateTitle;
    }

    public int getRatingIntervalMins() {
        return ratingIntervalMins;
    }

    public int getTemplate() {
        return template;
    }

    public int getTimesAfterCycle() {
        return timesAfterCycle;
    }

    public int getTimesAfterLowStar() {
        return timesAfterLowStar;
    }

    /**
     * Reads true unless setEnable(false) was called, because of the field default.
     */
    public boolean isEnable() {
        return enable;
    }

    /**
     * Reads true unless turned off, because of the field default.
     */
    public boolean isNeedFbPage() {
        return needFbPage;
    }

    /**
     * Reads false unless turned on, because of the field default.
     */
    public boolean isShowMarketHint() {
        return showMarketHint;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show
     * through the getter; passing null replaces the empty default with null.
     */
    public void setAllowLowStarRateCountry(ArrayList<String> allowLowStarRateCountry) {
        this.allowLowStarRateCountry = allowLowStarRateCountry;
    }

    public void setBackSecondsLimit(int backSecondsLimit) {
        this.backSecondsLimit = backSecondsLimit;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setDayMaxShow(int dayMaxShow) {
        this.dayMaxShow = dayMaxShow;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setFbDesc(String fbDesc) {
        this.fbDesc = fbDesc;
    }

    public void setFbText(String fbText) {
        this.fbText = fbText;
    }

    public void setFbTitle(String fbTitle) {
        this.fbTitle = fbTitle;
    }

    public void setMinStarToMarket(int minStarToMarket) {
        this.minStarToMarket = minStarToMarket;
    }

    public void setNeedFbPage(boolean needFbPage) {
        this.needFbPage = needFbPage;
    }

    public void setNewShowTimes(int newShowTimes) {
        this.newShowTimes = newShowTimes;
    }

    public void setNewUserDayMaxShow(int newUserDayMaxShow) {
        this.newUserDayMaxShow = newUserDayMaxShow;
    }

    public void setRateDelayLowStar(int rateDelayLowStar) {
        this.rateDelayLowStar = rateDelayLowStar;
    }

    public void setRateDesc(String rateDesc) {
        this.rateDesc = rateDesc;
    }

    public void setRateInterval(int rateInterval) {
        this.rateInterval = rateInterval;
    }

    public void setRateText(String rateText) {
        this.rateText = rateText;
    }

    public void setRateTitle(String rateTitle) {
        this.rateTitle = rateTitle;
    }

    public void setRatingIntervalMins(int ratingIntervalMins) {
        this.ratingIntervalMins = ratingIntervalMins;
    }

    public void setShowMarketHint(boolean showMarketHint) {
        this.showMarketHint = showMarketHint;
    }

    public void setTemplate(int template) {
        this.template = template;
    }

    public void setTimesAfterCycle(int timesAfterCycle) {
        this.timesAfterCycle = timesAfterCycle;
    }

    public void setTimesAfterLowStar(int timesAfterLowStar) {
        this.timesAfterLowStar = timesAfterLowStar;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes, so a null text prints as 'null'. The country list
        // prints through ArrayList's own toString, for example [A, B].
        return "ParamBean{" +
                "enable=" + enable +
                ", template=" + template +
                ", newShowTimes=" + newShowTimes +
                ", rateInterval=" + rateInterval +
                ", timesAfterCycle=" + timesAfterCycle +
                ", minStarToMarket=" + minStarToMarket +
                ", allowLowStarRateCountry=" + allowLowStarRateCountry +
                ", rateDelayLowStar=" + rateDelayLowStar +
                ", backSecondsLimit=" + backSecondsLimit +
                ", timesAfterLowStar=" + timesAfterLowStar +
                ", newUserDayMaxShow=" + newUserDayMaxShow +
                ", dayMaxShow=" + dayMaxShow +
                ", ratingIntervalMins=" + ratingIntervalMins +
                ", needFbPage=" + needFbPage +
                ", showMarketHint=" + showMarketHint +
                ", rateTitle='" + rateTitle + '\'' +
                ", rateDesc='" + rateDesc + '\'' +
                ", cancelText='" + cancelText + '\'' +
                ", rateText='" + rateText + '\'' +
                ", fbTitle='" + fbTitle + '\'' +
                ", fbDesc='" + fbDesc + '\'' +
                ", fbText='" + fbText + '\'' +
                '}';
    }
}
