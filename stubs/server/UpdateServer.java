import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the HTTPS update server (stubs/, not the real server), bound to loopback. It serves
 * a site folder made by stubs/make-site.sh:
 * <ul>
 * <li>files/ - the client's files; structure.xml - their structure (tools/DirectoryStructureBuilder);</li>
 * <li>modules/NAME.zip and NAME.xml - module zips and their module XML (tools/ZipStructureBuilder);</li>
 * <li>tls.p12 - the TLS key (password changeit).</li>
 * </ul>
 * GET /client/structure.php: structure.xml with every module under &lt;modules&gt;, its download URL
 * pointing at this server; POST /client/diff.php: a zip of the files named in files[];
 * GET /modules/NAME.zip: the module.
 * Usage: java stubs/server/UpdateServer.java SITE [PORT]
 */
public class UpdateServer {
    private static final String PLACEHOLDER = "__URL_PLACEHOLDER__";

    private final File site;

    UpdateServer(File site) {
        this.site = site;
    }

    public static void main(String[] args) throws Exception {
        File site = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        UpdateServer server = new UpdateServer(site);

        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(new File(site, "tls.p12").toPath())) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", server::handle);
        https.start();
        System.out.println("Serving " + site + " at https://localhost:" + https.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/client/structure.php")) {
                send(exchange, 200, "text/xml", structure(baseUrl(exchange)));
            } else if (path.equals("/client/diff.php") && "POST".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "application/zip", diff(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.startsWith("/modules/") && new File(site, path).isFile()) {
                send(exchange, 200, "application/zip", Files.readAllBytes(new File(site, path).toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String baseUrl(HttpExchange exchange) {
        return "https://" + exchange.getRequestHeaders().getFirst("Host");
    }

    /** The site's structure with each module put under &lt;modules&gt;, downloaded from this server. */
    byte[] structure(String baseUrl) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(new File(site, "structure.xml"));
        Element modules = (Element) doc.getDocumentElement().getElementsByTagName("modules").item(0);
        File[] moduleFiles = new File(site, "modules").listFiles((dir, name) -> name.endsWith(".xml"));
        Arrays.sort(moduleFiles);
        for (File moduleFile : moduleFiles) {
            Element module = factory.newDocumentBuilder().parse(moduleFile).getDocumentElement();
            String zip = moduleFile.getName().replaceAll("\\.xml$", ".zip");
            NodeList downloads = module.getElementsByTagName("download");
            for (int i = 0; i < downloads.getLength(); i++) {
                Element download = (Element) downloads.item(i);
                download.setAttribute("url", download.getAttribute("url").replace(PLACEHOLDER, baseUrl + "/modules/" + zip));
            }
            modules.appendChild(doc.importNode(module, true));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /** A zip of the site's files named in the form's files[] values, each under its client path. */
    byte[] diff(String form) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8).equals("files[]")) {
                    String clientPath = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
                    zip.putNextEntry(new ZipEntry(clientPath));
                    zip.write(Files.readAllBytes(new File(new File(site, "files"), clientPath).toPath()));
                    zip.closeEntry();
                }
            }
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
