/*
 * Connects the updater to the update server over HTTP or HTTPS and is exported as an RMI remote
 * object. requestClientStructure loads the file structure and may handle an incompatibility notice
 * or a licence (EULA) prompt on the way. requestDiffs then downloads the changed files as zip
 * streams and hands them to the listener one entry at a time. serverUrl is shared mutable state: a
 * redirected structure request replaces it, and every later EULA, diff or getServerURL call builds
 * on the new value. Certificate rejections found anywhere in a cause chain are rethrown to the
 * caller instead of being reported through the listener's fail callback.
 */
package com.ca.client.updater.connectors;

import com.ca.client.proxy.pac.CalendarSource;
import com.ca.client.security.CertificateRejectedException;
import com.ca.client.security.CertificateTrustManager;
import com.ca.client.ui.UrlFormatException;
import com.ca.client.ui.UrlUtil;
import com.ca.client.ui.Messages;
import com.ca.client.updater.ByteSinkProvider;
import com.ca.client.updater.CancelledException;
import com.ca.client.updater.ClientStructureListener;
import com.ca.client.updater.FileSourceImpl;
import com.ca.client.updater.IterableActionListener;
import com.ca.client.updater.PlannedFile;
import com.ca.client.updater.RMIInputStreamImpl;
import com.ca.client.updater.RemoteInputStream;
import com.ca.client.updater.UpdateDiff;
import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.model.FileGroup;
import com.ca.client.updater.model.NamedItems;
import com.ca.client.updater.model.Version;
import com.ca.client.updater.xml.StructureException;
import com.ca.client.updater.xml.StructureReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerConnector extends UnicastRemoteObject implements ServerConnector {
    private static final transient Logger LOG = LoggerFactory.getLogger(HttpServerConnector.class);

    /**
     * The "os_name" placeholder is replaced with the result of detectOS(), for example
     * "/client/structure.php?os=win".
     */
    private static final String STRUCTURE_URL = "/client/structure.php?os=os_name";
    private static final String DIFF_URL = "/client/diff.php";

    private static final String EULA_URL = "/cspm/loginConfig";
    private static final String CSPM_HOME_PAGE = "/cspm/home";

    /**
     * Batch size for files outside any group. For example, 120 such files are sent as three POST
     * requests of 50, 50 and 20 paths.
     */
    private final int REQUEST_FILE_COUNT = 50;
    private final CalendarSource timeProvider;
    /**
     * Package-private so that VerifyingSSLSocketFactory can tell it the target host before each
     * socket is created.
     */
    final CertificateTrustManager clientTrustManager;
    private final SSLContext sslContext;
    /**
     * Not final, because requestClientStructure replaces it with the address a redirected response
     * came from.
     */
    private URL serverUrl;
    private final Version clientVersion;

    /**
     * Builds one SSLContext whose only trust manager is the given one, and every HTTPS connection
     * of this connector reuses it. Any setup failure is rethrown as a RuntimeException, so no
     * connector is created without this context.
     */
    public HttpServerConnector(
            URL serverUrl,
            CalendarSource timeSource,
            CertificateTrustManager clientTrustManager,
            Version clientVersion) throws RemoteException {
        this.timeProvider = timeSource;
        this.serverUrl = serverUrl;
        this.clientVersion = clientVersion;
        this.clientTrustManager = clientTrustManager;

        try {
            TrustManager[] trustManagers = new TrustManager[] {clientTrustManager};
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
        } catch (Exception e) {
            LOG.error("Failed SSL verification configuration", e);
            throw new RuntimeException("Failed to configure SSL verification", e);
        }
    }

    /**
     * Plain HTTP connections are left unchanged. Each HTTPS connection gets a new wrapper factory,
     * so the trust manager learns the host before the handshake, and the same trust manager also
     * checks the hostname.
     */
    private void configureSSL(URLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            httpsConnection.setSSLSocketFactory(new VerifyingSSLSocketFactory(
                    this,
                    sslContext.getSocketFactory()));
            httpsConnection.setHostnameVerifier(clientTrustManager);
        }
    }

    /**
     * Must run before the connection connects, because URLConnection rejects request properties
     * once connected. The time header carries Calendar.toString() in GMT, not a formatted HTTP
     * date.
     */
    private void configureConnection(URLConnection connection) {
        configureSSL(connection);
        Calendar calendar = timeProvider.getCalendar(TimeZone.getTimeZone("GMT"));
        LOG.debug("X-Client-Time: " + calendar.toString());
        connection.setRequestProperty("X-Client-Time", calendar.toString());
        connection.setRequestProperty("Cookie", "xclient=Xsuite Client " + clientVersion.toString());
    }
    
    /**
     * Loops until one of three things happens. It reports incompatible or success, or it fails to
     * the listener, or it rethrows a certificate rejection. A retry happens once after an SSL
     * handshake or socket error, or after the EULA is accepted, and both share the requestRepeated
     * flag. After a EULA retry, a later handshake error is therefore not retried.
     */
    @Override
    public void requestClientStructure(ClientStructureListener hostClient) {
        InputStream inputStream = null;
        String url = serverUrl.toExternalForm() + STRUCTURE_URL.replace("os_name", detectOS());

        try {
            boolean requestRepeated = false;
            while (true) {
                LOG.trace("Loading client structure from " + url);
                URL inquiredUrl = new URL(url);
                URLConnection connection = inquiredUrl.openConnection();
                configureConnection(connection);

                // Reading the headers opens the connection and follows same-protocol redirects.
                // That is why getURL() afterwards can differ from the URL that was asked for.
                Map<String, List<String>> headers = connection.getHeaderFields();
                URL actualURL = connection.getURL();
                if (!inquiredUrl.equals(actualURL)) {
                    LOG.info("Client structure was loaded from cluster node with URL " + actualURL);
                    try {
                        // The whole redirected URL becomes the new server address. The local url
                        // variable is not updated, so a retry in this loop still asks for the
                        // original address.
                        serverUrl = UrlUtil.parseSafe(actualURL.toExternalForm());
                        LOG.info("New target server address " + serverUrl);
                    } catch (UrlFormatException e) {
                        throw new RuntimeException("Unreachable error occurred during the redirection", e);
                    }
                }

                if (serverUrl.getHost() != null) {
                    // Publishes the server's resolved IP address as a system property. A failed
                    // lookup throws UnknownHostException, which is an IOException and ends in
                    // hostClient.fail.
                    System.setProperty("hostaddressip", InetAddress.getByName(serverUrl.getHost()).getHostAddress());
                }

                // An incompatibility header ends the request without reading the body. Its first
                // value is the version, and missing installer URLs become an empty list.
                if (headers.get("X-Client-Incompatible") != null
                        && !headers.get("X-Client-Incompatible").isEmpty()) {
                    String version = headers.get("X-Client-Incompatible").get(0);
                    List<String> installerUrl = headers.get("X-Client-Installer-Url");
                    if (installerUrl == null) {
                        installerUrl = new ArrayList<String>(0);
                    }
                    hostClient.incompatible(new NamedItems(version, installerUrl));
                    break;
                }

                try {
                    // HTTP error statuses show up here as IOException, which is why the
                    // status-specific handling is in these catch blocks.
                    inputStream = connection.getInputStream();
                } catch (SSLHandshakeException | SocketException e) {
                    // A certificate rejection is never retried. Other handshake or socket errors
                    // get a single second attempt.
                    if (requestRepeated || findCertificateAbortedException(e) != null) {
                        throw e;
                    }
                    LOG.info("SSL Handshake timed out. Trying to request client structure one more time");
                    requestRepeated = true;
                    continue;
                } catch (IOException e) {
                    // Status 406 is recognised only from the exception message text. If the user
                    // declines, or the acceptance POST does not confirm, the original exception is
                    // rethrown and reported through fail.
                    if (e.getMessage() != null && e.getMessage().contains("response code: 406")) {
                        // 406 Not Acceptable: the server asks the client to accept the EULA first.
                        if (hostClient.acceptLicense(requestEULA())) {
                            if (acceptEula()) { // EULA accepted, try to request client structure one more time
                                requestRepeated = true;
                                continue;
                            }
                        }
                    }
                    throw e;
                }
                ClientStructure clientStructure = new StructureReader().readStructure(inputStream);
                LOG.trace("Client structure loaded from " + url);
                hostClient.success(clientStructure);
                break;
            }
        } catch (IOException | StructureException e) {
            // The certificate rejection is thrown unwrapped to the caller, and fail is not called
            // for it.
            final CertificateRejectedException certEx = findCertificateAbortedException(e);
            if (certEx != null) {
                throw certEx;
            }
            LOG.warn("Loading client structure failed from " + url + ". Reason: " + e);
            try {
                // fail is itself a remote call; if it fails, that is only logged.
                hostClient.fail(e);
            } catch (RemoteException e1) {
                LOG.error("Error calling instance manager - ", e1);
            }
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Fetches the licence text as JSON with a GET request. Accept-Language comes from the UI
     * locale, for example "en_US" becomes "en-US". The body is parsed with the JavaScript script
     * engine and its eula_text field is read. Any failure is logged and returns the empty string,
     * which the caller still passes to acceptLicense.
     */
    private String requestEULA() {
        String eulaText = "";
        InputStream inputStream = null;

        try {
            String url = serverUrl.toExternalForm() + EULA_URL;
            LOG.trace("Requesting license EULA from " + url);
            final URL eulaURL = new URL(url);
            HttpURLConnection con = (HttpURLConnection) eulaURL.openConnection();
            configureConnection(con);

            con.setDoOutput(true);
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("GET");
            con.setRequestProperty("charset", "UTF-8");
            con.setRequestProperty("Accept-Language", Messages.getInstance().getLocale().toString().replace("_", "-"));
            con.setUseCaches(false);

            inputStream = con.getInputStream();
            StringBuilder response = readResponse(inputStream);

            // parse JSON response from cspm
            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName("JavaScript");
            engine.put("response", response.toString());
            Object result = engine.eval("JSON.parse(response)['eula_text'];");
            eulaText = result.toString();
        } catch (Exception e) {
            LOG.error("Failed to load license EULA", e);
        } finally {
            closeQuietly(inputStream);
        }
        return eulaText;
    }

    /**
     * Sends a POST with no body to record acceptance. It counts as accepted only if the response
     * text contains the quoted word "success", for example {"status":"success"}. Any exception
     * gives false.
     */
    private boolean acceptEula() {
        InputStream inputStream = null;
        boolean accepted = false;

        try {
            String url = serverUrl.toExternalForm() + CSPM_HOME_PAGE;
            LOG.trace("Sending POST request to " + url + " to accept EULA");
            final URL eulaAcceptURL = new URL(url);
            HttpURLConnection con = (HttpURLConnection) eulaAcceptURL.openConnection();
            configureConnection(con);

            con.setDoOutput(true);
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("charset", "UTF-8");
            con.setUseCaches(false);

            inputStream = con.getInputStream();

            StringBuilder response = readResponse(inputStream);
            LOG.debug("Accept EULA response: " + response);
            if (response.toString().contains("\"success\"")) {
                accepted = true;
            }
        } catch (Exception e) {
            LOG.error("Failed to accept license EULA", e);
        } finally {
            closeQuietly(inputStream);
        }
        return accepted;
    }

    /**
     * Builds a form body with one files[] entry per path plus the OS. For example, "a b.txt" and
     * "lib/x.jar" give "files[]=a+b.txt&files[]=lib%2Fx.jar&os=win". Content-Length is the UTF-8
     * byte count, not the character count. The zipped response is streamed to the listener.
     */
    private void partRequest(IterableActionListener hostClient, List<PlannedFile> files) throws IOException {
        InputStream inputStream = null;
        StringBuilder poster = new StringBuilder();
        for (PlannedFile file : files) {
            if (poster.length() > 0) {
                poster.append("&");
            }
            String filePath = file.getClientFile().getPath();
            poster.append("files[]=");
            poster.append(URLEncoder.encode(filePath, StandardCharsets.UTF_8));
        }
        poster.append("&os=").append(detectOS());
        byte[] requestPostData = poster.toString().getBytes(StandardCharsets.UTF_8);
        int postDataLength = requestPostData.length;

        try {
            String url = serverUrl.toExternalForm() + DIFF_URL;
            LOG.trace(
                "Requesting client diff for " + files.size() + " files from " + url + " POST = " + poster.toString());
            final URL requestDiffsURL = new URL(url);
            HttpURLConnection con = (HttpURLConnection) requestDiffsURL.openConnection();
            configureConnection(con);
            con.setDoOutput(true);
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("charset", "UTF-8");
            con.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            con.setUseCaches(false);
            con.getOutputStream().write(requestPostData);
            con.getOutputStream().flush();
            inputStream = con.getInputStream();
            processZippedFiles(inputStream, hostClient);
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Every non-directory entry is passed to the listener as a FileSourceImpl that reads from the
     * shared zip stream. The listener must read the entry's bytes before item returns, because
     * getNextEntry skips any unread data. getSize() is -1 when the entry header does not record
     * the size.
     */
    private void processZippedFiles(InputStream inputStream, IterableActionListener hostClient) throws IOException {
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(inputStream);

            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String name = zipEntry.getName();

                if (zipEntry.isDirectory()) {
                    LOG.trace("Skipped folder " + name);
                    continue;
                }

                // Turns zip entry names into Windows path separators, for example "lib/a.jar"
                // becomes "lib\a.jar".
                if ("win".equals(detectOS())) {
                    name = name.replace('/', '\\');
                }

                LOG.trace("Processing file " + name);

                RMIInputStreamImpl rmiInputStream = new RMIInputStreamImpl(zipInputStream);
                RemoteInputStream remoteInputStream = new RemoteInputStream(rmiInputStream);
                hostClient.item(new FileSourceImpl(name, remoteInputStream, zipEntry.getSize()));
            }
        } finally {
            closeQuietly(zipInputStream);
        }
    }

    /**
     * Files without a group are fetched by path. A file in a group only adds its group, because
     * the whole group is downloaded as one archive. The set keeps one download per group, based on
     * FileGroup equality.
     */
    private void separateDiffByModules(UpdateDiff updatePlan, List<PlannedFile> ownFilesList,
            Set<FileGroup> modulesSet) {
        List<PlannedFile> updatePlanFiles = updatePlan.getFiles();
        for (PlannedFile file : updatePlanFiles) {
            ClientFile clientFile = file.getClientFile();
            if (clientFile.getGroup() == null) {
                ownFilesList.add(file);
            } else {
                FileGroup module = clientFile.getGroup();
                modulesSet.add(module);
            }
        }
    }

    /**
     * Downloads all groups first and then the ungrouped files in batches. success(null) is sent
     * only after everything has been processed. The first IOException stops all remaining
     * downloads and is reported through fail, unless it wraps a certificate rejection.
     */
    @Override
    public void requestDiffs(UpdateDiff updatePlan, IterableActionListener hostClient) {
        try {
            List<PlannedFile> ownFilesList = new ArrayList<PlannedFile>();
            Set<FileGroup> modulesSet = new HashSet<FileGroup>();
            separateDiffByModules(updatePlan, ownFilesList, modulesSet);

            LOG.trace("Processing modules " + modulesSet.size());
            for (FileGroup module : modulesSet) {
                requestModuleFiles(module, hostClient);
            }
            LOG.trace("Processing own files " + ownFilesList.size());
            // For 120 files, i takes the values 0, 50 and 100, and endIndex takes 50, 100 and 120.
            // Each batch is a copy of the subList view.
            for (int i = 0; i < ownFilesList.size(); i = i + REQUEST_FILE_COUNT) {
                int endIndex = Math.min(i + REQUEST_FILE_COUNT, ownFilesList.size());
                partRequest(hostClient, new ArrayList<PlannedFile>(ownFilesList.subList(i, endIndex)));
            }

            LOG.trace("Client DIFF processed successfully");
            hostClient.success(null);
        } catch (IOException e) {
            final CertificateRejectedException certEx = findCertificateAbortedException(e);
            if (certEx != null) {
                throw certEx;
            }

            LOG.error("Failed Client DIFF requesting or processing", e);
            try {
                hostClient.fail(e);
            } catch (RemoteException e1) {
                LOG.error("Error calling instance manager ", e1);
            }
        }
    }

    /**
     * Tries the group's download paths in order and returns after the first success. Only
     * IOExceptions from opening a location move on to the next one. A ModuleLoadException from
     * processing the archive leaves the loop at once and is rethrown as an IOException. If every
     * location fails, one IOException names the first path.
     */
    private void requestModuleFiles(FileGroup module, IterableActionListener hostClient) throws IOException {
        try {
            for (String location : module.getDownloadPaths()) {
                try {
                    requestModuleFiles(location, hostClient);
                    return;
                } catch (IOException e) {
                    final CertificateRejectedException certEx = findCertificateAbortedException(e);
                    if (certEx != null) {
                        throw certEx;
                    }
                    LOG.warn("Failed request module files by URL " + location);
                    // Try another URL.
                }
            }
            throw new IOException("Failed loading module files for Module " + module.getDownloadPaths().get(0));
        } catch (ModuleLoadException e) {
            throw new IOException("Failed loading module files. " + e.getMessage(), e);
        }
    }

    /**
     * Uses only configureSSL, so these downloads send no time header and no version cookie.
     * CancelledException passes through unchanged, and any other failure while unpacking is
     * wrapped in ModuleLoadException.
     */
    private void requestModuleFiles(String location, IterableActionListener hostClient)
            throws ModuleLoadException, IOException {
        InputStream inputStream = null;
        try {
            URL url = new URL(location.trim());
            URLConnection connection = url.openConnection();
            configureSSL(connection);
            inputStream = connection.getInputStream();

            try {
                processZippedFiles(inputStream, hostClient);
            } catch (Exception e) {
                if (e instanceof CancelledException) {
                    throw e;
                } else {
                    throw new ModuleLoadException(e);
                }
            }
        } finally {
            closeQuietly(inputStream);
        }
    }

    @Override
    public ByteSinkProvider checkSumCalculatorProvider() {
        return new Md5ChecksumProvider();
    }

    /**
     * A null stream is allowed, and a failure to close is only logged.
     */
    private static void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e1) {
                LOG.warn("URL connection closing failed", e1);
            }
        }
    }

    /**
     * Lines are joined without separators, so "a\nb" becomes "ab". Bytes are decoded with the
     * platform default charset.
     */
    private static StringBuilder readResponse(InputStream inputStream) throws IOException {
        StringBuilder response = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        return response;
    }

    /**
     * Checks in this order: "win", then "linux", then "mac". On Linux, an architecture containing
     * "64", such as "amd64" or "aarch64", gives "linux64", and anything else gives "linux86". Any
     * other OS throws IllegalStateException.
     */
    private static String detectOS() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("win") >= 0) {
            return "win";
        } else if (os.indexOf("linux") >= 0) {
            String arch = System.getProperty("os.arch").toLowerCase();
            if (arch.indexOf("64") >= 0) {
                return "linux64";
            }
            return "linux86";
        } else if (os.indexOf("mac") >= 0)
            return "mac";

        LOG.error("Failed OS detection. 'unknownOS' returned");
        throw new IllegalStateException("OS detection failed");
    }

    @Override
    public URL getServerURL () {
        // May differ from the constructor's URL after a redirected structure request.
        return serverUrl;
    }

    /**
     * Accessor.
     * @return the trust manager used for the SSL connections of this connector
     */
    public CertificateTrustManager getTrustManager() {
        return clientTrustManager;
    }

    /**
     * Walks the cause chain, starting with e itself, and returns the first
     * CertificateRejectedException found, or null if there is none.
     */
    private CertificateRejectedException findCertificateAbortedException(Throwable e) {
        Throwable cur = e;
        while (cur != null) {
            if (cur instanceof CertificateRejectedException) {
                return (CertificateRejectedException) cur;
            }
            cur = cur.getCause();
        }

        return null;
    }
}
