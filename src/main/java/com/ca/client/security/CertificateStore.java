/*
 * Reads, extends and resyncs the keystore named by the keystoreLocation system property, and
 * checks provider jars against the X.509 certificates in it. The constructor takes one snapshot of
 * those certificates, and validateJar hands that snapshot to JarCertificateChecker, so
 * certificates imported later are not used by an existing instance. The static helpers reload the
 * keystore from disk on each call and write it back after each change.
 */
package com.ca.client.security;

import com.ca.client.ui.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CA system certificates loader and validator
 */
public final class CertificateStore implements ProviderValidator {

    /**
     * Package-visible so JarCertificateChecker logs through it too.
     */
    final static transient Logger logger = LoggerFactory.getLogger(CertificateStore.class);

    /**
     * The prefixes keep user imports apart from Windows-synced entries, because
     * syncWithWindowsStore deletes only aliases with the system prefix.
     */
    public static final String IMPORT_ALIAS_PREFIX = "import_cert_";
    public static final String SYSTEM_ALIAS_PREFIX = "ca_system_cert_";

    private final List<CertificateEntry> certificates;

    public CertificateStore() {
        List<CertificateEntry> certs;
        try {
            certs = loadSystemCertificates();
        } catch (Exception e) {
            certs = null;
        }

        this.certificates = certs;
    }

    @Override
    public synchronized final void validateJar(URL jarUrl) throws IOException, SecurityException {
        JarCertificateChecker checker = new JarCertificateChecker(jarUrl);
        // verifyJar throws SecurityException when the snapshot is null or empty, so with no
        // trusted certificates every jar is rejected.
        checker.verifyJar(certificates);
    }

    public static String getKeystoreLocation() {
        // This is null when the property is unset, and loadKeyStore then fails in the File
        // constructor, so importCertificate returns false.
        return System.getProperty("keystoreLocation");
    }

    private static KeyStore loadDefaultKeyStore()
            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {

        return loadKeyStore(getKeystoreLocation());
    }

    public static KeyStore loadKeyStore(String keystoreLoc)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        logger.trace("Load keystore from cert file " + keystoreLoc);

        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

        File certFile = new File(keystoreLoc);
        // A missing or zero-length file yields a new empty keystore instead of an error, so the
        // first import or sync creates the file.
        if (certFile.exists() && certFile.length() > 0) {
            try (FileInputStream certStream = new FileInputStream(certFile)) {
                keystore.load(certStream, "changeit".toCharArray());
            }
        } else {
            // There is no keystore, so create new empty one
            keystore.load(null, null);
        }

        return keystore;
    }


    /**
     * Get list of certificates stored in the configured keystore
     *
     * @return List of certificates
     */
    public static List<CertificateEntry> loadSystemCertificates() throws IOException, CertificateException {

        try {
            List<CertificateEntry> trustedCerts = new ArrayList<>();
            final KeyStore cacerts = loadDefaultKeyStore();
            Enumeration<String> aliases = cacerts.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = cacerts.getCertificate(alias);

                // Only X.509 entries are kept, and any other type is logged and skipped rather
                // than failing the whole load.
                if (cert instanceof X509Certificate) {
                    trustedCerts.add(new CertificateEntry((X509Certificate) cert, alias));
                } else {
                    logger.error("Certificate " + cert +
                            " stored in unsupported format: only X509 certificates are allowed");
                }
            }

            return trustedCerts;
        } catch (Exception e) {
            // Every failure, including an unreadable keystore or missing location, is logged and
            // becomes an empty immutable list, so the declared checked exceptions never escape.
            logger.error(e.getLocalizedMessage());
            return Collections.emptyList();
        }
    }

    public static boolean importCertificate(Certificate toImport) {
        try {
            KeyStore cacerts = loadDefaultKeyStore();
            // The alias is the import prefix followed by the current time in milliseconds, which
            // the Windows sync never deletes.
            cacerts.setCertificateEntry(IMPORT_ALIAS_PREFIX + System.currentTimeMillis(), toImport);
            // The whole keystore is rewritten, and a failed load or write returns false.
            try (FileOutputStream fos = new FileOutputStream(getKeystoreLocation())) {
                cacerts.store(fos, "changeit".toCharArray());
            }
            return true;
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage());
            return false;
        }
    }


    /**
     * Syncs the defined keystore location with the Windows root certificates
     *
     * @param keystoreLoc path to java certs
     * @return true if the keystore was synchronized
     */
    public static boolean syncWithWindowsStore(String keystoreLoc) {

        // On any other platform nothing is touched and false is returned.
        if (Platform.isWindows()) {
            try {
                logger.info("Importing certificates from Windows Certificate Store");

                KeyStore windows = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
                windows.load(null, null);
                logger.info("Windows Certificate Store contains " + windows.size() + " root certificates");

                final KeyStore cacerts = loadKeyStore(keystoreLoc);

                // The aliases are copied into a list first so that entries can be deleted while
                // they are walked.
                Enumeration<String> aliases = Collections.enumeration(Collections.list(cacerts.aliases()));
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    // Dropping every earlier synced entry lets certificates removed from the
                    // Windows root store disappear here too, while imported entries stay.
                    if (alias.startsWith(SYSTEM_ALIAS_PREFIX)) cacerts.deleteEntry(alias);
                }

                aliases = windows.aliases();
                while (aliases.hasMoreElements()) {
                    final String alias = aliases.nextElement();
                    final Certificate cert = windows.getCertificate(alias);

                    // A certificate already stored under any alias is not added twice, and a new
                    // one is stored under the system prefix plus its Windows alias, e.g. X becomes
                    // ca_system_cert_X.
                    if (cacerts.getCertificateAlias(cert) == null) {
                        cacerts.setCertificateEntry(SYSTEM_ALIAS_PREFIX + alias, cert);
                    }
                }

                try (FileOutputStream fos = new FileOutputStream(keystoreLoc)) {
                    cacerts.store(fos, "changeit".toCharArray());
                }

                logger.info("System certificate were successfully synchronized");

                return true;
            } catch (Exception e) {
                // A failure before the store call leaves the file unchanged.
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }


    public static boolean containsCertificate(Certificate certificate)
            throws IOException, CertificateException {
        // The keystore is reloaded on each call, so a certificate imported a moment ago is found,
        // and a load failure gives false.
        for (CertificateEntry e : loadSystemCertificates()) {
            if (e.certificate.equals(certificate)) {
                return true;
            }
        }

        return false;
    }

    public static String getRdnValue(String distinguishedName, String type) {
        return getRdnValue(distinguishedName, type, distinguishedName);
    }

    public static String getRdnValue(String distinguishedName, String type, String defaultValue){
        String value = defaultValue;
        try {
            LdapName ldapDN = new LdapName(distinguishedName);
            // Types match case-insensitively and the first match wins, and LdapName lists RDNs
            // right to left, so CN=Foo,O=Bar with type cn gives Foo, and a repeated type gives its
            // rightmost value.
            for (Rdn rdn : ldapDN.getRdns()) {
                if (rdn.getType().equalsIgnoreCase(type)) {
                    value = rdn.getValue().toString();
                    break;
                }
            }
        } catch (InvalidNameException e) {
            // not a valid name, fall back to the default value
        }
        return value;
    }
}
