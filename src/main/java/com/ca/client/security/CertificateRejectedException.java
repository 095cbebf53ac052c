package com.ca.client.security;

/**
 * Thrown when the user refuses to trust the server's certificate.
 */
public class CertificateRejectedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CertificateRejectedException(String message) {
        super(message);
    }
}
