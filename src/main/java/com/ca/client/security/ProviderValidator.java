package com.ca.client.security;

import java.io.IOException;
import java.net.URL;

/**
 * Defines behaviour of provider validation
 */
public interface ProviderValidator {

    /**
     * Validates provide jar
     *
     * @param jarUrl Url to provider jar
     * @throws IOException       Failed to read data from jar
     * @throws SecurityException Provider is not secure, it is unsigned or untrusted
     */
    public void validateJar(URL jarUrl) throws IOException, SecurityException;
}
