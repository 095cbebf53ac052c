package com.ca.client.proxy;

/**
 * Protocols of a manual proxy configuration.
 */
public enum ProxyProtocol {
    HTTPS
}
