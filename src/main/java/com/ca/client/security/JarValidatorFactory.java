package com.ca.client.security;

/**
 * Creates the validator that checks the signatures of downloaded jars.
 */
public interface JarValidatorFactory {
    ProviderValidator createValidator();
}
