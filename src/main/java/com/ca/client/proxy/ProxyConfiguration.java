/*
 * Immutable description of how network connections should be routed: a mode plus, depending on the
 * mode, either a manual HTTPS host and port setting or a PAC script URL, with the other left null.
 * Instances come only from the static factories because the constructor is private. The direct,
 * system and auto-detect factories return shared instances, while pacScript and manual create new
 * objects and check their input.
 */
package com.ca.client.proxy;

import java.net.URL;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Proxy configuration description.
 */
public class ProxyConfiguration {
    /**
     * One shared object per mode is enough here, because these modes carry no further data.
     */
    private static final ProxyConfiguration DIRECT_CONFIGURATION =
            new ProxyConfiguration(ProxyMode.DIRECT, null, null);
    private static final ProxyConfiguration SYSTEM_CONFIGURATION =
            new ProxyConfiguration(ProxyMode.SYSTEM, null, null);
    private static final ProxyConfiguration AUTO_DETECT_CONFIGURATION =
            new ProxyConfiguration(ProxyMode.AUTO_DETECT, null, null);

    /**
     * The mode decides which of the next two fields is set: MANUAL has only manualConfiguration,
     * PAC_SCRIPT has only pacScriptUrl, and every other mode has neither.
     */
    private final ProxyMode mode;
	private final ManualConfiguration manualConfiguration;
	private final URL pacScriptUrl;


    public static ProxyConfiguration directConfiguration() {
        return DIRECT_CONFIGURATION;
    }

    public static ProxyConfiguration systemConfiguration() {
        return SYSTEM_CONFIGURATION;
    }

    public static ProxyConfiguration autoDetectConfiguration() {
        return AUTO_DETECT_CONFIGURATION;
    }


	/**
	 * A null URL throws NullPointerException with the given message instead of creating a PAC
	 * configuration without a script.
	 */
	public static ProxyConfiguration pacScript(URL pacScriptUrl) {
        Objects.requireNonNull(pacScriptUrl, "Proxy auto-configuration URL is null");
		return new ProxyConfiguration(ProxyMode.PAC_SCRIPT, null, pacScriptUrl);
	}

    /**
     * Only an HTTPS entry is added to the protocol map. The ProxyInfo constructor trims the host
     * and throws IllegalArgumentException for an empty host or a port outside 1 to 65535.
     */
    public static ProxyConfiguration manual(String host, int port, String[] bypassHostsList) {
        Map<ProxyProtocol, ProxyInfo> map = new EnumMap<>(ProxyProtocol.class);
        map.put(ProxyProtocol.HTTPS, new ProxyInfo(host, port));
        // A null bypass array stays null rather than becoming an empty list; a non-null one is
        // wrapped by Arrays.asList, so the list is backed by the caller's array.
        ManualConfiguration mc = new ManualConfiguration(map, bypassHostsList == null ? null : Arrays.asList(bypassHostsList));
        Objects.requireNonNull(mc, "Configuration is null");
        return new ProxyConfiguration(ProxyMode.MANUAL, mc, null);
    }

	private ProxyConfiguration(final ProxyMode mode, final ManualConfiguration manualConfiguration,
			final URL pacScriptUrl) {
        this.mode = mode;
        this.manualConfiguration = manualConfiguration;
        this.pacScriptUrl = pacScriptUrl;
	}

    public ProxyMode getMode() {
        return mode;
    }

	public ManualConfiguration getManualConfiguration() {
		return manualConfiguration;
	}

	public URL getPacScriptUrl() {
        return pacScriptUrl;
	}

	@Override
	public String toString() {
		return "ProxyConfiguration [mode=" + mode + ", manualConfiguration=" + manualConfiguration + ", pacScriptUrl="
				+ pacScriptUrl + "]";
	}
}
