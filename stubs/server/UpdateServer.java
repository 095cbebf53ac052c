import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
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
 * <li>tls.p12 - the TLS key (password changeit);</li>
 * <li>answer (optional, read on each request) - how structure.php answers instead: a status code
 * (403, 404, 503, 509; 406 asks for the licence of eula.txt until POST /cspm/home accepts it), or
 * "incompatible VERSION INSTALLER_URL".</li>
 * </ul>
 * GET /client/structure.php: structure.xml with every module under &lt;modules&gt;, its download URL
 * pointing at this server; POST /client/diff.php: a zip of the files named in files[];
 * GET /modules/NAME.zip: the module.
 * It speaks plain HTTP/1.1 over TLS itself, one request a connection, so that its headers keep the
 * case the client looks them up in.
 * Usage: java stubs/server/UpdateServer.java SITE [PORT]
 */
public class UpdateServer {
    private static final String PLACEHOLDER = "__URL_PLACEHOLDER__";

    private final File site;
    private volatile boolean eulaAccepted;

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

        ServerSocket listener = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Serving " + site + " at https://localhost:" + listener.getLocalPort());
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> server.serve(socket)).start();
        }
    }

    /** Reads one request and writes its answer. */
    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                String[] header = line.split(":", 2);
                headers.put(header[0].trim().toLowerCase(), header[1].trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Map<String, String> answerHeaders = new LinkedHashMap<>();
            byte[] answer;
            int status = 200;
            try {
                String method = requestLine[0];
                String path = requestLine[1].split("\\?")[0];
                String[] setting = answer();
                if (path.equals("/client/structure.php") && setting[0].equals("incompatible")) {
                    answerHeaders.put("X-Client-Incompatible", setting[1]);
                    answerHeaders.put("X-Client-Installer-Url", setting[2]);
                    answer = new byte[0];
                } else if (path.equals("/client/structure.php") && setting[0].matches("\\d+")
                        && !(setting[0].equals("406") && eulaAccepted)) {
                    status = Integer.parseInt(setting[0]);
                    answer = setting[0].getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/client/structure.php")) {
                    answer = structure("https://" + headers.get("host"));
                } else if (path.equals("/client/diff.php") && method.equals("POST")) {
                    answer = diff(new String(body, StandardCharsets.UTF_8));
                } else if (path.equals("/cspm/loginConfig")) {
                    String eula = Files.readString(new File(site, "eula.txt").toPath())
                            .replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
                    answer = ("{\"eula_text\": \"" + eula + "\"}").getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/cspm/home") && method.equals("POST")) {
                    eulaAccepted = true;
                    answer = "{\"status\": \"success\"}".getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/modules/") && new File(site, path).isFile()) {
                    answer = Files.readAllBytes(new File(site, path).toPath());
                } else {
                    status = 404;
                    answer = "Not found".getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " Status " + status + "\r\n");
            answerHeaders.put("Content-Length", String.valueOf(answer.length));
            answerHeaders.put("Connection", "close");
            answerHeaders.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(answer);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** The words of the site's answer file, or one empty word when there is none. */
    private String[] answer() throws IOException {
        File file = new File(site, "answer");
        return file.isFile() ? (Files.readString(file.toPath()).trim() + " ").split("\\s+") : new String[] {""};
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
}
