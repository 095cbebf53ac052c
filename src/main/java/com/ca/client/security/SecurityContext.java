package com.ca.client.security;

/**
 * Validates jars against the trusted certificates of the keystore, read anew for each check.
 */
public class SecurityContext implements JarValidatorFactory {

    @Override
    public ProviderValidator createValidator() {
        return new CertificateStore();
    }
}
