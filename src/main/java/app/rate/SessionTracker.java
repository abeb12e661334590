package app.rate;

/**
 * The rate prompt's state for this app session: the "tap 5 stars" hint over the store shows once
 * per session, and again after reset (a low rating sent to the store).
 */
final class SessionTracker {
    private static boolean hintShown;

    private SessionTracker() {
    }

    static void reset() {
        hintShown = false;
    }

    /** True once per session: the caller shows the hint. */
    static boolean isHintEnabled() {
        if (hintShown) {
            return false;
        }
        hintShown = true;
        return true;
    }
}
