package app.rate;

/** The host's callbacks for the rate dialog's actions. */
public interface RateListener {
    void onCloseClicked();

    void onFeedbackClicked();

    void onRateClicked();

    void onCancelClicked();

    void onStarClicked(int stars);

    void onDismiss();
}
