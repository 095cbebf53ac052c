package com.ca.client.security;

import com.ca.client.ui.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Validates jar signature and it's certificates against provided trusted certificates
 */
class JarCertificateChecker {

    URL url = null;

    JarCertificateChecker(URL url) {
        super();
        this.url = url;
    }


    private JarFile openJarFile(URL jarUrl) throws PrivilegedActionException, MalformedURLException {
        CertificateStore.logger.debug("Comparing cert to jar: " + jarUrl);
        this.url = jarUrl.getProtocol().equalsIgnoreCase("jar")?
                jarUrl:new URL("jar:" + jarUrl.toString() + "!/");

        // perform privileged operation
        return AccessController.doPrivileged(new JarOpenAction(this));
    }


    /**
     * 'verify' the Jar file.
     *
     * 'verification' in this scenario means checking that every signed jar entry
     * carries at least one of the known certificates.
     *
     * @param trustedCaCerts Contains the known certificates.
     */
    public void verifyJar(List<CertificateEntry> trustedCaCerts) throws IOException {
        JarFile jar = null;

        try {
            if (null == trustedCaCerts || trustedCaCerts.size() == 0) {
                throw new SecurityException(Messages.getInstance().getMessage("VLD_CERT_INVALID"));
            }
            try {
                jar = openJarFile(url);
            } catch (Exception e) {
                SecurityException e2 = new SecurityException();
                e2.initCause(e);
                throw e2;
            }

            // this vector will contain every non-directory entry in the archive
            Vector<JarEntry> certified = new Vector<JarEntry>();

            // an unsigned jar has no manifest
            Manifest man = jar.getManifest();
            if (null == man) {
                throw new SecurityException(Messages.getInstance().getMessage("VLD_PROVIDER_UNSIGNED"));
            }

            byte[] buffer = new byte[8192];

            // get the enumeration of the jar entries
            for (Enumeration<JarEntry> i = jar.entries(); i.hasMoreElements(); ) {

                JarEntry je = i.nextElement();

                // don't want to deal with directories
                if (je.isDirectory()) {
                    continue;
                }
                // remember the entry for the certificate check
                certified.addElement(je);

                // rip the entry into the buffer
                InputStream is = jar.getInputStream(je);
                while (is.read(buffer, 0, buffer.length) != -1) {
                    // we just read. This will throw a SecurityException
                    // if a signature/digest check fails.
                }
                is.close();
            }

            // for all entries in the jar, if they are signed, the certificates
            // are obtained and compared against the trusted certificates.
            for (Enumeration<JarEntry> i = certified.elements(); i.hasMoreElements(); ) {
                JarEntry je = i.nextElement();
                // extract the certificates from the entry.
                Certificate[] certs = je.getCertificates();

                // unsigned entries are only allowed for the manifest and signature files in META-INF
                if (null == certs || 0 == certs.length) {
                    if (isSignatureRelated(je.getName())) {
                        continue;
                    } else {
                        throw new SecurityException(Messages.getInstance().getMessage("VLD_CLASSES_UNSIGNED"));
                    }
                }

                // certificates from the jar entry have been extracted.
                // we now check their validity.
                    boolean found = false;

                    for (Certificate cert : certs) {
                        for (CertificateEntry entry : trustedCaCerts) {
                            if (entry.certificate.equals(cert)) {
                                found = true;
                                break;
                            }
                        }
                        if (found) break;
                    }

                    if (!found) {
                        throw new SecurityException(Messages.getInstance().getMessage("VLD_PROVIDER_UNTRUSTED"));
                    }
            }
        } finally {
            if (null != jar) {
                jar.close();
            }
        }
    }

    /**
     * Tells whether the entry is the manifest or a signature file directly in META-INF,
     * which are the entries a signed jar leaves unsigned.
     */
    private static boolean isSignatureRelated(String name) {
        String upper = name.toUpperCase(Locale.ENGLISH);
        if (!upper.startsWith("META-INF/")) {
            return false;
        }
        String file = upper.substring("META-INF/".length());
        if (file.isEmpty() || file.indexOf('/') != -1) {
            return false;
        }
        return file.equals("MANIFEST.MF") || file.endsWith(".SF") || file.endsWith(".DSA")
                || file.endsWith(".RSA") || file.endsWith(".EC") || file.startsWith("SIG-");
    }

    /**
     * Utility method.
     *
     * Extracts from a set of certificates in the correct (Leaf -> Root)
     * order the chain that begins at the given index and continues as long
     * as each certificate is issued by the next one.
     *
     * @param certificates certificates in leaf to root order
     * @param start index of the first certificate of the chain
     * @return the chain, or null if start is out of range
     */
    private static X509Certificate[] buildChain(Certificate[] certificates, int start) {
        int count = 0;

        if (start > (certificates.length - 1)) {
            return null;
        }

        for (count = start; count < (certificates.length - 1); count++) {
            X509Certificate next = (X509Certificate) certificates[count + 1];
            X509Certificate current = (X509Certificate) certificates[count];

            if (!next.getSubjectDN().equals(current.getIssuerDN())) {
                // end
                break;
            }
        }

        X509Certificate[] chain = new X509Certificate[(count - start) + 1];
        for (int j = 0; j < chain.length; j++) {
            chain[j] = (X509Certificate) certificates[start + j];
        }

        return chain;
    }
}
