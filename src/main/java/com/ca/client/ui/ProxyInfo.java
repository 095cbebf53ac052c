package com.ca.client.ui;

import com.ca.client.proxy.ProxyConfiguration;

/**
 * Proxy settings, immutable except for proxy. proxy stays null until setProxy is called. The
 * password is held as a plain String.
 */
public class ProxyInfo {
    private final String host;
    private final String username;
    private final String password;
    private final String domain;
    private final boolean enabled;
    private ProxyConfiguration proxy;

    public ProxyInfo(String host, String username, String password, String domain, boolean enabled) {
        this.host = host;
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.enabled = enabled;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ProxyConfiguration getProxy() {
        return proxy;
    }

    public void setProxy(ProxyConfiguration proxy) {
        this.proxy = proxy;
    }
}
