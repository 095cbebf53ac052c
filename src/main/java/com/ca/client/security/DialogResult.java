package com.ca.client.security;

/**
 * The user's answer to the certificate dialog.
 */
public enum DialogResult {
    ABORT, CONTINUE
}
