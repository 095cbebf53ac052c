/*
 * Installs a selector built from a ProxyConfiguration as the JVM-wide default ProxySelector, so
 * every later connection that asks the default selector is routed by it. Each select call first
 * sends socket-scheme URIs, host-less URIs and loopback hosts direct, and then dispatches on the
 * mode. SYSTEM defers to the JDK selector, which is captured at class initialization before
 * setProxy can replace the default. AUTO_DETECT and PAC_SCRIPT ask a PacScriptResolver made once
 * per configuration. MANUAL uses the HTTPS entry unless the host is bypassed, and any other mode
 * connects directly.
 */
package com.ca.client.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ca.client.proxy.pac.PacScriptResolver;

/**
 * Applies a proxy configuration to the connections of this JVM through the default ProxySelector.
 */
public final class ProxyManager {
    private static final Logger LOG = LoggerFactory.getLogger(ProxyManager.class);

    /** The JDK's own selector, which follows the system proxy settings. */
    private static final ProxySelector SYSTEM_SELECTOR = ProxySelector.getDefault();

    /**
     * One shared immutable answer for every direct connection.
     */
    private static final List<Proxy> DIRECT = List.of(Proxy.NO_PROXY);

    private ProxyManager() {
    }

    /**
     * Makes the configuration the one of every following connection.
     * @param configuration the proxy configuration
     */
    public static void setProxy(ProxyConfiguration configuration) {
        LOG.info("Using " + configuration);
        // The previous default is not kept, so a second call replaces the first selector.
        ProxySelector.setDefault(new ConfiguredSelector(configuration));
    }

    /**
     * Selects the proxies of a configuration; loopback hosts and sockets (RMI) are reached directly.
     */
    private static final class ConfiguredSelector extends ProxySelector {
        private final ProxyConfiguration configuration;
        private final PacScriptResolver pacResolver;

        ConfiguredSelector(ProxyConfiguration configuration) {
            this.configuration = configuration;
            // Other modes leave the resolver null, and only the PAC branch of select reads it.
            switch (configuration.getMode()) {
                case AUTO_DETECT:
                    pacResolver = new PacScriptResolver();
                    break;
                case PAC_SCRIPT:
                    pacResolver = new PacScriptResolver(configuration.getPacScriptUrl());
                    break;
                default:
                    pacResolver = null;
            }
        }

        @Override
        public List<Proxy> select(URI uri) {
            String host = uri.getHost();
            // These checks run before the mode switch, so even MANUAL and PAC modes connect
            // loopback and RMI socket addresses directly.
            if ("socket".equalsIgnoreCase(uri.getScheme()) || host == null || isLoopback(host)) {
                return DIRECT;
            }
            switch (configuration.getMode()) {
                case SYSTEM:
                    return SYSTEM_SELECTOR.select(uri);
                case AUTO_DETECT:
                case PAC_SCRIPT:
                    return pacProxies(uri);
                case MANUAL:
                    return manualProxies(host);
                default:
                    return DIRECT;
            }
        }

        private List<Proxy> pacProxies(URI uri) {
            try {
                List<Proxy> proxies = pacResolver.findProxies(uri);
                // An empty answer from the script still means a direct connection, and a script
                // failure below does too.
                return proxies.isEmpty() ? DIRECT : proxies;
            } catch (RuntimeException e) {
                LOG.error("PAC script failed for " + uri + ", connecting directly", e);
                return DIRECT;
            }
        }

        private List<Proxy> manualProxies(String host) {
            ManualConfiguration manual = configuration.getManualConfiguration();
            for (String bypassHost : manual.getBypassHosts()) {
                if (bypassHost.trim().equalsIgnoreCase(host)) {
                    return DIRECT;
                }
            }
            ProxyInfo proxy = manual.getProxyInfo(ProxyProtocol.HTTPS);
            // The address is left unresolved, so no name lookup happens while selecting, and the
            // HTTPS entry serves every scheme.
            return List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxy.getHost(), proxy.getPort())));
        }

        private static boolean isLoopback(String host) {
            return "localhost".equalsIgnoreCase(host) || host.startsWith("127.") || "[::1]".equals(host);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
            LOG.warn("Connection to " + uri + " through proxy " + address + " failed", e);
        }
    }
}
