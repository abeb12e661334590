/*
 * Describes one proxy endpoint: address, certificate, API string, ini URI, DGA key, port and
 * status flags. Instances come only from ProxyNodeBuilder, because the constructor is private. The
 * ping, ready and failed status fields are changed after construction through setters. equals has
 * two comparison modes that depend on whether a DGA key is present, and hashCode uses only the
 * fields common to both modes. The two "WithPort" getters rewrite their stored field in place.
 */
package co.mellevel.lib.proxy.core;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.net.URI;

public class ProxyNode {

    String addr;
    String cert;
    String api;

    int port;

    String ini;
    String dga;


    /**
     * -1 until setPing stores a measured value.
     */
    long ping = -1;
    /**
     * Gson maps the JSON key "ping_enable" to this field when a node is deserialized; the builder
     * path sets it through the constructor instead.
     */
    @SerializedName("ping_enable")
    boolean pingEnable;


    /**
     * 标记是否真实可用
     */
    boolean ready = false;

    /**
     * 标记是否请求失败
     */
    boolean failed = false;

    boolean vip;

    /**
     * Whether the node may be used while the VPN is connected (traffic outside the tunnel).
     */
    boolean bypass;

    /**
     * 标记节点的来源，firebase、builtin、image
     */
    int proxySource;

    /**
     * The bypass, ready, failed and ping fields are not parameters here, so they keep their
     * defaults: false, false, false and -1.
     */
    private ProxyNode(String addr, String cert, String api, boolean vip, int proxySource, String dga, String ini, int port, boolean pingEnable) {
        this.addr = addr;
        this.cert = cert;
        this.api = api;
        this.vip = vip;
        this.proxySource = proxySource;
        this.dga = dga;
        this.ini = ini;

        this.port = port;
        this.pingEnable = pingEnable;
    }

    public String getApi() {
        return api;
    }

    public String getCert() {
        return cert;
    }

    public String getDga() {
        return dga;
    }

    public String getIniWithPort() {
        if (!TextUtils.isEmpty(ini)) {
            int portInAddr = -1;
            if (!TextUtils.isEmpty(addr)) {
                portInAddr = Uri.parse(addr).getPort();
            }
            int validPort = portInAddr == -1 ? port : portInAddr;
            if (validPort >= 0) {
                // insert port
                try {
                    URI iniUri = new URI(ini);
                    String hostPort = iniUri.getHost() + ":" + validPort;
                    String userInfo = iniUri.getUserInfo();
                    if (userInfo != null) {
                        hostPort = userInfo + "@" + hostPort;
                    }
                    URI newIniUri = new URI(iniUri.getScheme(), hostPort, iniUri.getPath(), iniUri.getQuery(), iniUri.getFragment());
                    // The rebuilt URI overwrites the field, so later calls and equals see the
                    // ported form.
                    ini = newIniUri.toString();
                } catch (Exception e) {
                    // If parsing or rebuilding fails, ini is returned unchanged.
                    e.printStackTrace();
                }
            }
        }
        return ini;
    }

    public long getPing() {
        return ping;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProxyNode) {
            ProxyNode o = (ProxyNode) obj;
            if (TextUtils.isEmpty(dga) && TextUtils.isEmpty(o.dga)) {
                return TextUtils.equals(addr, o.addr)
                        && port == o.port
                        && TextUtils.equals(cert, o.cert)
                        && TextUtils.equals(ini, o.ini)
                        && TextUtils.equals(api, o.api);
            } else {
                return TextUtils.equals(cert, o.cert)
                        && TextUtils.equals(dga, o.dga)
                        && TextUtils.equals(ini, o.ini)
                        && port == o.port
                        && TextUtils.equals(api, o.api);
            }
        }
        // Reached only for a non-ProxyNode argument; Object.equals compares identity, so it
        // returns false.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Leaves out addr and dga, so nodes that are equal in either equals mode still get the
        // same hash.
        int h = port;
        h = 31 * h + (cert == null ? 0 : cert.hashCode());
        h = 31 * h + (ini == null ? 0 : ini.hashCode());
        h = 31 * h + (api == null ? 0 : api.hashCode());
        return h;
    }

    public int getPort2() {
        return port;
    }

    public String getAddrWithPort() {
        // A negative port means no port was configured, and then addr is left untouched.
        if (!TextUtils.isEmpty(addr) && port >= 0) {
            try {
                URI uri = new URI(addr);
                int portInAddr = uri.getPort();
                if (portInAddr == -1) {
                    String hostPort = uri.getHost() + ":" + port;
                    String userInfo = uri.getUserInfo();
                    if (userInfo != null) {
                        hostPort = userInfo + "@" + hostPort;
                    }
                    URI newUri = new URI(uri.getScheme(), hostPort, uri.getPath(), uri.getQuery(), uri.getFragment());
                    addr = newUri.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return addr;
    }

    public int getProxySource() {
        return proxySource;
    }

    public String getSourceName() {
        // ProxyUtil passes 0 for the built-in asset and 1 for the remote config; any code outside
        // 0 to 4 is reported as "unknown".
        if (proxySource == 0) return "builtin";
        else if (proxySource == 1) return "firebase";
        else if (proxySource == 2) return "image";
        else if (proxySource == 3) return "Do53";
        else if (proxySource == 4) return "DoH";
        return "unknown";
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isPingEnable() {
        return pingEnable;
    }

    public boolean isVip() {
        return vip;
    }

    public boolean isBypass() {
        return bypass;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setPing(long ping) {
        this.ping = ping;
    }

    @Override
    public String toString() {
        // Every value is written as a quoted string, and the pingEnable key appears only when it
        // is false.
        return "{\"addr\":\"" + addr + "\",\"cert\":\"" + cert + "\",\"api\":\"" + api
                + "\",\"ping\":\"" + ping + "\",\"vip\":\"" + vip + "\",\"proxySource\":\"" + proxySource
                + "\",\"dga\":\"" + dga + "\",\"ini\":\"" + ini + "\",\"port\":\"" + port
                + (pingEnable ? "" : "\",\"pingEnable\":\"false") + "\"" + "}";
    }

    /**
     * Fluent builder; unset strings stay null, pingEnable defaults to true and port defaults to
     * -1.
     */
    public static class ProxyNodeBuilder {

        private String addr;
        private String cert;
        private String api;

        private boolean vip;

        private int proxySource;
        private String dga;
        private String ini;
        private boolean pingEnable = true;

        /**
         * -1 marks "no port", which both WithPort getters treat as absent.
         */
        private int port = -1;

        public ProxyNodeBuilder() {
        }

        public ProxyNodeBuilder setAddr(String addr) {
            this.addr = addr;
            return this;
        }

        public ProxyNodeBuilder setCert(String cert) {
            this.cert = cert;
            return this;
        }

        public ProxyNodeBuilder setApi(String api) {
            this.api = api;
            return this;
        }

        public ProxyNodeBuilder setProxySource(int proxySource) {
            this.proxySource = proxySource;
            return this;
        }

        public ProxyNodeBuilder setDga(String dga) {
            this.dga = dga;
            return this;
        }

        public ProxyNodeBuilder setVip(boolean vip) {
            this.vip = vip;
            return this;
        }

        public ProxyNodeBuilder setIni(String ini) {
            this.ini = ini;
            return this;
        }

        public ProxyNodeBuilder setPort(int port) {
            this.port = port;
            return this;
        }

        public ProxyNodeBuilder setPingEnable(boolean pingEnable) {
            this.pingEnable = pingEnable;
            return this;
        }

        public ProxyNode build() {
            return new ProxyNode(addr, cert, api, vip, proxySource, dga, ini, port, pingEnable);
        }
    }
}
