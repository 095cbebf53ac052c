/*
 * Opens the jar named by the checker's url under AccessController.doPrivileged and returns a
 * JarFile that the checker verifies and then closes.
 */
package com.ca.client.security;

import java.net.JarURLConnection;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

/**
 * Opens JAR
 */
class JarOpenAction implements PrivilegedExceptionAction<JarFile> {

    final JarCertificateChecker jarVerifier;

    JarOpenAction(JarCertificateChecker jarVerifier) {

        this.jarVerifier = jarVerifier;
    }


    public JarFile openJar() throws Exception {

        JarURLConnection jconn = (JarURLConnection) jarVerifier.url.openConnection();
        // Caching is turned off so the caller gets its own JarFile, which it can close.
        jconn.setUseCaches(false);
        return jconn.getJarFile();
    }


    @Override
    public JarFile run() throws Exception {

        return openJar();
    }
}
