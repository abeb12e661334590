package co.mellevel.lib.plugin;

/**
 * A local transport that OpenVPN's traffic goes through (created by name by
 * OpenVpnServiceProxy): it rewrites the OpenVPN config to dial the plugin, and runs it.
 */
public interface OpenVpnPlugin {

    /**
     * The config to give OpenVPN; socksServerConfig is the server's plugin setting.
     */
    String interceptOpenVpnConfig(String vpnConfig, String socksServerConfig);

    void startPlugin(String deviceId);

    void stopPlugin();
}
