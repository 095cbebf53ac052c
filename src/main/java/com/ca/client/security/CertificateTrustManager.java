package com.ca.client.security;

import com.ca.client.ui.Messages;
import com.ca.client.ui.Platform;
import com.ca.client.ui.config.SettingsFile;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.util.HostnameChecker;

/**
 * Custom X509TrustManager, X509KeyManager and HostnameVerifier.
 *
 * Asks the user through a dialog whether an untrusted certificate chain or a
 * mismatching host name should be accepted.
 */
public class CertificateTrustManager implements HostnameVerifier, X509KeyManager, X509TrustManager {

    public static int ADD_CHAIN_FLAG = 0x1;
    public static int IGNORE_CN_FLAG = 0x2;

    private final static transient Logger logger = LoggerFactory.getLogger(CertificateTrustManager.class);

    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L; // 24 hours

    private String host;
    private File keystoreFile;
    private X509TrustManager defaultTrustManager;
    private boolean clientAliasChosen;
    // add chain that are accepted for single use
    private List acceptedChains = Collections.synchronizedList(new ArrayList());
    private Set ignoredCNs;
    private Window parentWindow;

    private long lastSyncTime;


    public CertificateTrustManager(Window parentWindow, String host, File keystoreFile) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        this.parentWindow = parentWindow;
        this.host = host;
        this.keystoreFile = keystoreFile;
        this.clientAliasChosen = false;

        ignoredCNs = ConnectivityPreferences.loadIgnoredCNMatching();

        loadTrustManager(keystoreFile);
    }


    /**
     * Was a client alias chosen?
     */
    public boolean isClientAliasChosen() {
        return clientAliasChosen;
    }

    /**
     * Check the client's chain.
     *
     * @param chain the client's certificate chain.
     * @param authType the authentication type.
     * @throws CertificateException
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Don't really care about client certs
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    /**
     * Check the server's chain, return normally; otherwise throw an exception if not trusted.
     *
     * @param chain the server's certificate chain.
     * @param authType the key exchange algorithm used.
     * @throws CertificateException
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        for (int i = 0; i < 2; i++) {
            try {
                // Check whether the server's certificate is trusted based on our keystore
                // This will throw a CertificateException if anything is wrong
                logger.debug("Default certs checking. " + this);
                defaultTrustManager.checkServerTrusted(chain, authType);
            } catch (Exception e) {
                // Check whether we've already accepted this overridden CertificateException
                for (Object acceptedChain : acceptedChains) {
                    X509Certificate[] accepted = (X509Certificate[]) acceptedChain;

                    if (Arrays.equals(chain, accepted)) {
                        logger.debug("Chain already accepted. " + this);
                        return;
                    }

                    logger.warn("Other already accepted chain. " + this);
                }

                if (i == 0 && resyncSystemCertificates()) {
                    continue;
                }

                boolean sslHostMatched;
                List chainList = Arrays.asList(chain);
                int displayFlags = ADD_CHAIN_FLAG;

                try {
                    String host = new URI(this.host).getHost();

                    if (host == null) {
                        host = this.host;
                        int colon = host.lastIndexOf(':');
                        if (colon > 0) {
                            host = host.substring(0, colon);
                        }
                    }

                    sslHostMatched = hostnameMatches(host, chain[0]);
                    if (!sslHostMatched) sslHostMatched = ignoredCNs.contains(cnMatchKey(chain[0]));

                    if (!sslHostMatched) {
                        displayFlags |= IGNORE_CN_FLAG;
                    }
                } catch (URISyntaxException e1) {
                    logger.warn("URI creation failed", e1);
                }

                showCertificateDialog(chainList, this.host, displayFlags);
            }
            break;
        }
    }

    /**
     * @return acceptable CA issuers
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }

    /**
     * @param keyType    key algorithm type.
     * @param issuers    list of acceptable CA issuer subject names.
     * @param socket     the socket used for this connection.
     * @return the alias name for the desired key, or null if there are no matches.
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        this.clientAliasChosen = true;
        return null;
    }

    /**
     * Get the matching aliases for authenticating the client side of a secure socket for the given key type and with the
     * issuers.
     *
     * @param keyType key algorithm type.
     * @param issuers the list of acceptable CA issuer subject names or null if it doesn't matter.
     * @return the client alias matches.
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return null;
    }

    /**
     * Server not supported
     *
     * @param keyType    key algorithm type.
     * @param issuers    list of acceptable CA issuer subject names.
     * @param socket     the socket used for this connection.
     * @return the alias name for the desired key, or null if there are no matches.
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    /**
     * Server not supported
     *
     * @param keyType key algorithm type.
     * @param issuers the list of acceptable CA issuer subject names or null if it doesn't matter.
     * @return the server alias matches.
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    /**
     * @param alias the alias name
     * @return the certificate chain (ordered with the user's certificate first and the root certificate authority last).
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return null;
    }

    /**
     * Get the key associated with the given alias.
     * This is client connections only so does not do any client alias mapping
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        return null;
    }

    /**
     * Must be used before any connections
     *
     * @param host
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Verify that the hostname specified matches the hostname in the peer certificate
     *
     * @param hostname  host name that has been used when creating the connection
     * @param sslSession  remote host SSLSession
     * @return always true; a mismatch is either accepted by the user or rejected with an exception
     */
    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        try {
            Certificate[] certificates = sslSession.getPeerCertificates();
            if (certificates.length <= 0 || !(certificates[0] instanceof X509Certificate)) {
                throw new RuntimeException("X509Certificate Certificate not found for SSLSession");
            }
            X509Certificate certificate = (X509Certificate) certificates[0];
            boolean verified = isTrusted(hostname, certificate);

            if (!verified) {
                showCertificateDialog(Arrays.asList((X509Certificate[]) certificates), host, IGNORE_CN_FLAG);
            }
        } catch (SSLPeerUnverifiedException e) {
            throw new RuntimeException("X509Certificate Certificate not found for SSLSession", e);
        }

        return true;
    }

    private boolean resyncSystemCertificates() {
        logger.debug("Starting system certificate resynchronization on demand");
        long localSyncTime = syncSystemCertsIfNeeded(keystoreFile.getAbsolutePath());
        boolean isChanged = localSyncTime > lastSyncTime;

        if (isChanged) {
            try {
                loadTrustManager(keystoreFile);
            } catch (Exception e) {
                isChanged = false;
                e.printStackTrace();
            }
        }
        return isChanged;
    }

    private boolean hostnameMatches(String host, X509Certificate certificate) {
        HostnameChecker checker = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);
        boolean matched;

        try {
            checker.match(host, certificate);
            matched = true;
        } catch (CertificateException e) {
            logger.warn("Hostname is not matched: " + e);
            matched = false;
        }

        return matched;
    }

    private boolean isTrusted(String host, X509Certificate certificate) {
        boolean sslHostMatched = hostnameMatches(host, certificate);
        if (!sslHostMatched) sslHostMatched = ignoredCNs.contains(cnMatchKey(certificate));
        return sslHostMatched;
    }

    private void showCertificateDialog(List chain, String uri, int flags) {
        CertificateDialog dialog = new CertificateDialog(parentWindow, chain, uri, flags);

        dialog.setVisible(true);

        if (dialog.getResult() == DialogResult.ABORT) {
            throw new CertificateRejectedException(Messages.getInstance().getMessage("CERTIFICATE_REJECTED"));
        } else if (dialog.getResult() == DialogResult.CONTINUE) {
            if ((flags & ADD_CHAIN_FLAG) != 0) {
                logger.warn("Added accepted chain. " + this);
                this.acceptedChains.add(chain.toArray(new X509Certificate[chain.size()]));

                if (dialog.isImportSelected()) {
                    for (Object entry : chain) {
                        X509Certificate certificate = (X509Certificate) entry;
                        if (!CertificateStore.importCertificate(certificate)) {
                            logger.warn("Failed to auto import certificate " + certificate.getSubjectDN());
                        }
                    }
                }
            }

            if ((flags & IGNORE_CN_FLAG) != 0) {
                logger.warn("Added ignore matching. " + this);
                String CNMatch = cnMatchKey((X509Certificate) chain.get(0));
                this.ignoredCNs.add(CNMatch);
                if (dialog.isImportSelected()) {
                    ConnectivityPreferences.saveIgnoredCNMatching(CNMatch);
                }
            }

        }
    }

    private String cnMatchKey(X509Certificate certificate) {
        return host + "." + certificate.hashCode();
    }


    private void loadTrustManager(File certFile) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore trustStore;

        // Get the user default TrustManager - should work out of the box
        if (certFile != null) {
            trustStore = CertificateStore.loadKeyStore(certFile.getAbsolutePath());
        } else {
            // There is no default keystore
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        }

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);

        defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
        lastSyncTime = System.currentTimeMillis();
    }

    /**
     * Synchronizes the keystore with the Windows certificate store if the last sync
     * is more than a day old, and returns the last sync time
     * @param keystorePath path of the keystore to synchronize
     * @return last sync time, or -1 if unknown
     */
    public synchronized static long syncSystemCertsIfNeeded(String keystorePath) {

        long syncedTime = -1;

        if (Platform.isWindows()) {
            boolean sync = true;
            Properties settings = SettingsFile.loadSettingsOrCreate(true);

            if (settings != null) {
                String syncTime = settings.getProperty("cert.sync.time");

                if (syncTime != null) {
                    try {
                        syncedTime = Long.parseLong(syncTime);
                        sync = System.currentTimeMillis() - syncedTime > ONE_DAY_MILLIS; // if more than 24 hours ago
                    } catch (NumberFormatException e) {
                        logger.error("Failed to parse cert.sync.time setting. Value is not a long number: " + syncTime);
                    }
                }
            }

            if (sync && CertificateStore.syncWithWindowsStore(keystorePath)) {
                if (settings != null) {
                    syncedTime = System.currentTimeMillis();
                    settings.setProperty("cert.sync.time", Long.toString(syncedTime));
                    SettingsFile.storeSettings(settings);
                }
            }
        }
        return syncedTime;
    }

}
