package app.config;

/**
 * App-level ad timings.
 */
public final class AdConfig {

    /** The return-ad page waits this long for a return ad to be ready before it shows one. */
    private static final int RETURN_AD_DELAY_SECONDS = 1;

    private AdConfig() {
    }

    public static int getDelaySeconds() {
        return RETURN_AD_DELAY_SECONDS;
    }
}
