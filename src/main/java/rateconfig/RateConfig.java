package rateconfig;

import java.util.ArrayList;

/**
 * The rate dialog's settings (the rate_config remote config entry of the country, or "general").
 * Unset numbers and texts leave the dialog's defaults.
 */
public class RateConfig {
    private int template;
    private String title;
    private String desc;
    private String sureText;
    private String cancelText;
    private boolean customFlow;
    private String feedbackTitle;
    private String feedbackDesc;
    private String feedbackButtonText;
    private int ratingThreshold;
    private int backSecondsLimit;
    /** Countries where a low rating is still sent to the store. */
    private ArrayList<String> reviewTags = new ArrayList<>();
    private boolean doubleCheckEnabled;
    private String doubleCheckTitle;
    private String doubleCheckDesc;
    /** Star counts that get the double check first. */
    private ArrayList<Integer> doubleCheckStars = new ArrayList<>();

    public int getTemplate() {
        return template;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getSureText() {
        return sureText;
    }

    public String getCancelText() {
        return cancelText;
    }

    public boolean isCustomFlow() {
        return customFlow;
    }

    public String getFeedbackTitle() {
        return feedbackTitle;
    }

    public String getFeedbackDesc() {
        return feedbackDesc;
    }

    public String getFeedbackButtonText() {
        return feedbackButtonText;
    }

    public int getRatingThreshold() {
        return ratingThreshold;
    }

    public int getBackSecondsLimit() {
        return backSecondsLimit;
    }

    public ArrayList<String> getReviewTags() {
        return reviewTags;
    }

    public boolean isDoubleCheckEnabled() {
        return doubleCheckEnabled;
    }

    public String getDoubleCheckTitle() {
        return doubleCheckTitle;
    }

    public String getDoubleCheckDesc() {
        return doubleCheckDesc;
    }

    public ArrayList<Integer> getDoubleCheckStars() {
        return doubleCheckStars;
    }
}
