package com.ca.client.proxy;

/**
 * How connections find their proxy; stored by name.
 */
public enum ProxyMode {
    DIRECT, SYSTEM, AUTO_DETECT, PAC_SCRIPT, MANUAL
}
