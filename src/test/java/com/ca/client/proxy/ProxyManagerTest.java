/*
 * Exercises PacScriptResolver directly against a PAC file written to a temporary directory. It
 * then installs selectors through ProxyManager.setProxy in manual, direct and PAC modes and
 * queries the JVM default ProxySelector. Each test saves the default selector first and puts it
 * back afterwards, because setProxy changes it for the whole JVM.
 */
package com.ca.client.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ca.client.proxy.pac.PacScriptResolver;

/**
 * PAC scripts and the default ProxySelector installed by ProxyManager. Only literal IPs and
 * loopback names are used, so nothing is looked up or contacted.
 */
class ProxyManagerTest {
    /**
     * Each rule is reached by one URI below; "PROXY" entries become HTTP proxies and both SOCKS5
     * and SOCKS entries become SOCKS proxies, kept in the listed order.
     */
    private static final String SCRIPT = """
            function FindProxyForURL(url, host) {
                if (isPlainHostName(host)) return "DIRECT";
                if (dnsDomainIs(host, ".intra.test")) return "PROXY 127.0.0.1:8080";
                if (shExpMatch(url, "http://10.*/many/*")) return "PROXY 127.0.0.2:1; PROXY 127.0.0.3:2";
                if (isInNet(host, "10.0.0.0", "255.0.0.0")) return "PROXY 127.0.0.4:3128";
                if (host == "127.0.0.9") return "SOCKS5 127.0.0.5:1080; SOCKS 127.0.0.6:1081";
                return "DIRECT";
            }
            """;
    private static final List<Proxy> DIRECT = List.of(Proxy.NO_PROXY);

    @TempDir
    Path dir;
    private ProxySelector saved;

    @BeforeEach
    void saveSelector() {
        saved = ProxySelector.getDefault();
    }

    @AfterEach
    void restoreSelector() {
        ProxySelector.setDefault(saved);
    }

    private URL pacFile() throws IOException {
        return Files.writeString(dir.resolve("proxy.pac"), SCRIPT).toUri().toURL();
    }

    private static Proxy http(String ip, int port) {
        // Builds resolved addresses, as the PAC expectations need; the manual test compares with
        // unresolved ones instead, matching ProxyManager.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, port));
    }

    private static List<Proxy> select(String uri) {
        return ProxySelector.getDefault().select(URI.create(uri));
    }

    @Test
    void pacScriptPicksProxies() throws IOException {
        PacScriptResolver resolver = new PacScriptResolver(pacFile());
        assertEquals(DIRECT, resolver.findProxies(URI.create("http://intranet/")));
        assertEquals(List.of(http("127.0.0.1", 8080)), resolver.findProxies(URI.create("https://www.intra.test/")));
        assertEquals(List.of(http("127.0.0.2", 1), http("127.0.0.3", 2)),
                resolver.findProxies(URI.create("http://10.1.2.3/many/x")));
        assertEquals(List.of(http("127.0.0.4", 3128)), resolver.findProxies(URI.create("https://10.1.2.3/")));
        assertEquals(DIRECT, resolver.findProxies(URI.create("https://192.0.2.1/")));
        assertEquals(List.of(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.5", 1080)),
                new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.6", 1081))),
                resolver.findProxies(URI.create("https://127.0.0.9/")));
    }

    @Test
    void manualProxyExceptBypassAndLoopback() {
        // The second bypass entry has a leading space that the selector trims before comparing.
        ProxyManager.setProxy(ProxyConfiguration.manual("127.0.0.9", 3128, new String[] {"10.9.9.9", " 10.8.8.8"}));
        assertEquals(List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.9", 3128))),
                select("https://10.1.2.3/client/structure.php"));
        assertEquals(DIRECT, select("https://10.9.9.9/"));
        assertEquals(DIRECT, select("https://10.8.8.8/"));
        // Loopback and socket URIs stay direct even though a manual proxy is set.
        assertEquals(DIRECT, select("http://localhost:8080/"));
        assertEquals(DIRECT, select("socket://10.1.2.3:1099"));
    }

    @Test
    void directProxy() {
        ProxyManager.setProxy(ProxyConfiguration.directConfiguration());
        assertEquals(DIRECT, select("https://10.1.2.3/"));
    }

    @Test
    void pacProxyAndItsFailure() throws IOException {
        ProxyManager.setProxy(ProxyConfiguration.pacScript(pacFile()));
        assertEquals(List.of(http("127.0.0.4", 3128)), select("https://10.1.2.3/"));
        assertEquals(DIRECT, select("socket://10.1.2.3:1099"));
        assertEquals(DIRECT, select("http://127.0.0.1/"));

        // A missing script must not break selection, and the connection falls back to DIRECT.
        ProxyManager.setProxy(ProxyConfiguration.pacScript(dir.resolve("missing.pac").toUri().toURL()));
        assertEquals(DIRECT, select("https://10.1.2.3/"));
    }
}
