/* Stand-in for the ShadowsocksR VPN library (not served here): the app only loads this class by
 * name and creates it. It is not the app's SSR proxy, so the app's SSR start reports failure. */
package com.github.shadowsocks.bg;

public class SSRVpnServiceProxy {
}
