/*
 * An immutable holder whose two public final fields are set only by the constructor, which does
 * not check them for null.
 */
package com.ca.client.security;

import java.security.cert.X509Certificate;

/**
 * A trusted certificate with its keystore alias.
 */
public class CertificateEntry {
    public final X509Certificate certificate;
    public final String alias;

    public CertificateEntry(X509Certificate certificate, String alias) {
        this.certificate = certificate;
        this.alias = alias;
    }
}
