package com.ca.client.ui;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UrlUtil {
	private static final String httpsPrefix = "https://";

	private UrlUtil() {
	}

	public static URL parse(String urlString) throws UrlFormatException {
		if (urlString == null || urlString.trim().isEmpty()) {
			throw new UrlFormatException(Messages.getInstance().getMessage("EMPTY_URL"));
		}
		urlString = urlString.trim();

		// Check if it starts with a URL schema, and default to https if nonexistent. Reject any schema
		// other than https.
		Matcher m = Pattern.compile("^[^#]*?://.*").matcher(urlString);
		if (!m.matches()) {
			urlString = httpsPrefix + urlString;
		} else if (!urlString.startsWith(httpsPrefix)) {
			throw new UrlFormatException(Messages.getInstance().getMessage("WRONG_SCHEMA")+ ": " + urlString);
		}

		URL urlObj = null;
		try {
			// Use URI to weed out a lot of the bad strings
			URI uri = new URI(urlString);

			String host = uri.getHost();
			if (host == null) {
				throw new UrlFormatException(Messages.getInstance().getMessage("INVALID_URL") + ": " + urlString);
			}

			URL url = uri.toURL();
			String protocol = url.getProtocol();
			host = url.getHost();
			int port = url.getPort();

			// Allow default port
			if (port != -1 && (port < 1 || port > 65535)) {
				throw new UrlFormatException(Messages.getInstance().getMessage("WRONG_PORT") + ": " + port);
			}

			urlObj = new URL(protocol, host, port, "");

		} catch (MalformedURLException | URISyntaxException e) {
			throw new UrlFormatException(Messages.getInstance().getMessage("INVALID_URL") + ": " + urlString);
		}

		return urlObj;
	}

	public static String toNormalizedString(URL url) {
		// The entire external form is lowercased, so two URLs differing only in letter case
		// compare equal as strings.
		return url.toExternalForm().toLowerCase();
	}

	// Ports rejected by parseSafe
	private static final List unsafePorts = Arrays.asList(
        1, 7, 9, 11, 13, 15, 17, 19,
        20, 21, 22, 23, 25, 37, 42,
        43, 53, 77, 79, 87, 95, 101,
        102, 103, 104, 109, 110, 111,
        113, 115, 117, 119, 123, 135,
        139, 143, 179, 389, 465, 512,
        513, 514, 515, 526, 530, 531,
        532, 540, 556, 563, 587, 601,
        636, 993, 995, 2049, 3659, 4045,
        6000, 6665, 6666, 6667, 6668,
        6669
    );

	public static URL parseSafe(String urlString) throws UrlFormatException {
		URL url = parse(urlString);
		int port = url.getPort();
		// Ports are boxed to Integer to match the list's elements; a URL without an explicit port
		// has -1, so it passes this check.
		if (unsafePorts.contains(port)) {
			throw new UrlFormatException(Messages.getInstance().getMessage("UNSAFE_PORT", port));
		}
		return url;
	}

	public static String getHostAndPort(URL obj) {
		// The colon and port are added only when the URL has an explicit port; otherwise just the
		// host is returned.
		return obj.getHost() + (obj.getPort() != -1 ? ":" + obj.getPort() : "");
	}
}
