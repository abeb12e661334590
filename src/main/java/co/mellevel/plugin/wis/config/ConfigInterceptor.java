package co.mellevel.plugin.wis.config;

import java.util.Locale;

/**
 * Points an OpenVPN config at the wis plugin listening on a local port: the remote becomes the
 * loopback port, and the real server (in the plugin setting) is left to the plugin.
 */
public abstract class ConfigInterceptor {

    public static String intercept(String config, String socksConfig, int localPort) {
        String proto = "udp";
        java.util.regex.Matcher protoMatcher = java.util.regex.Pattern.compile("(?m)^proto[ \\t]+(\\S+)").matcher(config);
        if (protoMatcher.find()) {
            proto = protoMatcher.group(1);
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(?m)^remote[ \\t]+\\S+[ \\t]+\\d+[ \\t]+(\\S+)").matcher(config);
        if (matcher.find()) {
            proto = matcher.group(1);
        }
        return config.replaceAll("(?m)^remote([ \\t].*)?$", String.format(Locale.US, "remote 127.0.0.1 %d %s", localPort, proto));
    }
}
