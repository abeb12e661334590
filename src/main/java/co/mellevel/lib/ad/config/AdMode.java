package co.mellevel.lib.ad.config;

/**
 * How an ad takes part in its placement, from the weight its "ads" entry gives it.
 */
public enum AdMode {
    HIGH,
    CAROUSEL,
    LOW
}
