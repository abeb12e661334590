package free.vpn.unblock.proxy.freenetvpn.model;

/**
 * The disconnect_ad remote config entry, read by ExitAdHelper.getDisconnectAd. The app reads none
 * of its fields yet, so none are declared.
 */
public class DisconnectAdBean {
}
