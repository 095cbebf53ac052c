package com.ca.client.proxy;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Manually entered proxies and the hosts reached without them.
 */
public class ManualConfiguration {
    private final Map<ProxyProtocol, ProxyInfo> proxies;
    private final List<String> bypassHosts;

    /**
     * @param proxies the proxy of each protocol
     * @param bypassHosts the hosts reached directly, or null for none
     */
    public ManualConfiguration(Map<ProxyProtocol, ProxyInfo> proxies, List<String> bypassHosts) {
        this.proxies = proxies;
        this.bypassHosts = bypassHosts == null ? Collections.emptyList() : bypassHosts;
    }

    /**
     * @param protocol the protocol
     * @return the proxy of the protocol, or null
     */
    public ProxyInfo getProxyInfo(ProxyProtocol protocol) {
        return proxies.get(protocol);
    }

    /**
     * @return the hosts reached directly
     */
    public List<String> getBypassHosts() {
        return bypassHosts;
    }

    @Override
    public String toString() {
        return "ManualConfiguration [proxies=" + proxies + ", bypassHosts=" + bypassHosts + "]";
    }
}
