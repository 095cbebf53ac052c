package com.ca.client.proxy;

import com.ca.client.ui.Messages;

import java.util.Objects;

/**
 * Proxy host and port.
 */
public class ProxyInfo {
	private final String host;
	private final int port;

	/**
	 * Constructor with Proxy Host and Port
	 *
	 * @param host Proxy Host
	 * @param port Proxy Port
	 */
	public ProxyInfo(String host, int port) {
		String h = Objects.requireNonNull(host, "Proxy host is null").trim();
        if (h.isEmpty()) {
			throw new IllegalArgumentException(
                    Messages.getInstance().getMessage("VLD_PROXY_HOST_EMPTY"));
		}
		if (port <= 0 || port > 65535) {
			throw new IllegalArgumentException(
                    Messages.getInstance().getMessage("WRONG_PORT"));
		}
        this.host = h;
		this.port = port;
	}

	/**
	 * @return Proxy Host
	 */
	public String getHost() {
        return host;
	}

	/**
	 * @return Proxy Port
	 */
	public int getPort() {
        return port;
	}

	@Override
	public String toString() {
		return "ProxyInfo [host=" + host + ", port=" + port + "]";
	}
}
