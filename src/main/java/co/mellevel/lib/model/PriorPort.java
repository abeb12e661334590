package co.mellevel.lib.model;

import android.text.TextUtils;

/**
 * An obscured OpenVPN port: packets are XORed with {@link #obscureKey}, and the config gets the
 * port's cipher, template and plugin. An empty key is stored as null (no obscuring).
 */
public class PriorPort extends Port {
    private static final long serialVersionUID = 1L;

    public PriorPort(String obscureKey, String host, String proto, int port, String templateId,
                     String cipher, String dataCipher, String pluginName, String plugin) {
        super(host, proto, port);
        this.obscureKey = TextUtils.isEmpty(obscureKey) ? null : obscureKey;
        this.templateId = templateId;
        this.cipher = cipher;
        this.dataCipher = dataCipher;
        this.pluginName = pluginName;
        this.plugin = plugin;
    }
}
