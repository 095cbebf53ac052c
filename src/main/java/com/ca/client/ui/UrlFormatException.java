/*
 * A checked exception whose message is the localized text that UrlUtil builds when it rejects a
 * URL string.
 */
package com.ca.client.ui;

public class UrlFormatException extends Exception {
	private static final long serialVersionUID = 4721119171442214317L;

	public UrlFormatException(String message) {
		super(message);
	}
}
