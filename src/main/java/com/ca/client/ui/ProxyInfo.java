package com.ca.client.ui;

import com.ca.client.proxy.ProxyConfiguration;

/**
 * Proxy settings, immutable except for proxy. proxy stays null until setProxy is called. The
 * other values are the raw text of the proxy panel's fields.
 */
public class ProxyInfo {
    private final String host;
    private final String port;
    private final String bypassList;
    private final String pacUrl;
    private final boolean vpnLogin;
    private ProxyConfiguration proxy;

    public ProxyInfo(String host, String port, String bypassList, String pacUrl, boolean vpnLogin) {
        this.host = host;
        this.port = port;
        this.bypassList = bypassList;
        this.pacUrl = pacUrl;
        this.vpnLogin = vpnLogin;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getBypassList() {
        return bypassList;
    }

    public String getPacUrl() {
        return pacUrl;
    }

    public boolean isVpnLogin() {
        return vpnLogin;
    }

    public ProxyConfiguration getProxy() {
        return proxy;
    }

    public void setProxy(ProxyConfiguration proxy) {
        this.proxy = proxy;
    }
}
