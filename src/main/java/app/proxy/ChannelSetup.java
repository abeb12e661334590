package app.proxy;

/**
 * Called before the VPN notification channel is made. The channel needs nothing set up first:
 * NotificationChannels builds it whole.
 */
final class ChannelSetup {

    private ChannelSetup() {
    }

    static void prepare() {
    }
}
