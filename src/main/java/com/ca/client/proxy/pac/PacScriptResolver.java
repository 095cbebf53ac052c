/*
 * Decides which proxies to use for a URI by running the FindProxyForURL function of a PAC script
 * in a JavaScript engine and turning its text result into java.net.Proxy objects. The script is
 * fetched and evaluated lazily on the first lookup through getEngine and initEngine, and the
 * prepared engine is then reused for later lookups. The resolving flag is true only while that
 * setup is running. Each lookup passes through findProxies, then findProxyForUrl run under an
 * access context without permissions, then parseProxyList and parseSocketAddress. The no-argument
 * constructor uses a fixed WPAD address as the script location.
 */
package com.ca.client.proxy.pac;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves proxies by calling the <code>FindProxyForURL</code> function of a PAC script.
 */

public class PacScriptResolver {
    private static final transient Logger LOG = LoggerFactory.getLogger(PacScriptResolver.class);

    /**
     * A single helper object is shared by every resolver, and installHelperFunctions exposes it to
     * each engine under the name "helper".
     */
    private static final PACHelperFunctions HELPER_FUNCTIONS = new PACHelperFunctions();

    /**
     * The only protection domain here has no code source and no permissions, so code run with this
     * context in doPrivileged gets no extra permissions when a security manager is active.
     */
    private static final AccessControlContext ACCESS_CONTEXT = new AccessControlContext(
            new ProtectionDomain[] {new ProtectionDomain(null, null)});
    
    private final URL pacUrl;

    /**
     * Volatile so that the unlocked null check in getEngine sees an engine that initEngine has
     * fully prepared.
     */
    private volatile Invocable engine;
    
    private volatile boolean resolving = false;

    public PacScriptResolver() {
        this(defaultPacUrl());
    }
    
    private static URL defaultPacUrl() {
        try {
            return new URL("http://wpad/wpad.dat");
        } catch (MalformedURLException e) {
            throw new RuntimeException("Internal error. Should not appears never.", e);
        }
    }
    
    public PacScriptResolver(URL pacUrl) {
        this.pacUrl = pacUrl;
    }
    
    /**
     * The engine is checked again under the lock, so threads that race on the first call fetch and
     * evaluate the script only once. Any failure is logged and rethrown as a RuntimeException, and
     * engine stays null, so a later call tries the whole setup again.
     */
    private synchronized void initEngine() {
        if (engine != null) {
            return;
        }
        ScriptEngine tmpEngine;
        try {
            resolving = true;
            String script = fetchScript(pacUrl);
            
            ScriptEngineManager manager = new ScriptEngineManager();
            // This is null when the running Java platform provides no JavaScript engine.
            tmpEngine = manager.getEngineByName("JavaScript");
            if (tmpEngine == null) {
                throw new IllegalStateException("JavaScript engine instantiation error");
            }

            // The helpers are installed before the script is evaluated, so both the script's
            // top-level code and FindProxyForURL can call them.
            installHelperFunctions(tmpEngine);
            
            tmpEngine.eval(script);

            if (!(tmpEngine instanceof Invocable)) {
                throw new IllegalStateException("JavaScript engine is not Invocable");
            }
            // Assigned only after every step has succeeded, so other threads never get a
            // half-prepared engine.
            engine = (Invocable) tmpEngine;
        } catch (Exception e) {
            LOG.error("Error instantiation ProxyAutoconfigResolver", e);
            throw new RuntimeException("Error instantiation ProxyAutoconfigResolver", e);
        } finally {
            // Runs on both success and failure, so isResolving never stays true after a failed
            // setup.
            resolving = false;
        }
    }

    public Invocable getEngine() {
        if (engine == null) {
            initEngine();
        }
        return engine;
    }

    /**
     * Executes findProxyForURL function with JavaScriptEngine and parsing the returned values.
     * @param uri the URI
     * @return a list of proxies
     */
	public List<Proxy> findProxies(final URI uri) {
        return findProxiesPrivileged(uri);
	}

    // The script is called under a context without permissions
	private List<Proxy> findProxiesPrivileged(final URI uri) {
        return parseProxyList(AccessController.doPrivileged(
            (PrivilegedAction<String>) () -> findProxyForUrl(uri),
                ACCESS_CONTEXT));
    }

    private List<Proxy> parseProxyList(final String proxy) {
        // The script's result lists entries separated by ";", and their order is kept. For
        // example, "PROXY proxy.example:8080; DIRECT" gives an HTTP proxy to proxy.example:8080
        // followed by Proxy.NO_PROXY. Entries with none of the three prefixes are dropped, and an
        // empty result gives an empty list.
        final StringTokenizer st = new StringTokenizer(proxy, ";");
        final ArrayList<Proxy> proxyList = new ArrayList<>();
        while (st.hasMoreTokens()) {
            final String token = st.nextToken().trim();
            final String upperCaseToken = token.toUpperCase();
            if (upperCaseToken.startsWith("DIRECT")) {
                proxyList.add(Proxy.NO_PROXY);
            } else if (upperCaseToken.startsWith("PROXY")) {
                // substring(5) removes exactly the five letters of the keyword in any case, and
                // parseSocketAddress trims the leftover space.
                proxyList.add(new Proxy(Proxy.Type.HTTP, parseSocketAddress(token.substring(5))));
            } else if (upperCaseToken.startsWith("SOCKS")) {
                // Removes "SOCKS", "SOCKS4" or "SOCKS5" in any case, so "socks5 host:1080" leaves
                // " host:1080".
                proxyList.add(new Proxy(Proxy.Type.SOCKS, parseSocketAddress(token.replaceFirst("^(?i)SOCKS[45]?", ""))));
            }
        }
        proxyList.trimToSize();
		return proxyList;
    }

    private SocketAddress parseSocketAddress(final String hostStr) {
        int colonPos = hostStr.indexOf(":");
        // Covers both a missing colon and a colon in the first position. A port that is not a
        // number throws NumberFormatException from parseInt, and InetSocketAddress rejects ports
        // outside 0 to 65535.
        if (colonPos <= 0) {
            throw new RuntimeException("Invalid proxy configuration " + hostStr + ": port is missing");
        }
        final String hostName = (hostStr.substring(0, colonPos)).trim();
        final String portStr = (hostStr.substring(colonPos + 1)).trim();
        return new InetSocketAddress(hostName, Integer.parseInt(portStr));
    }

    /**
     * Calls the FindProxyForURL function
     * @param uri the URI for proxy checking
     * @return the result of the PAC function
     */
    @SuppressWarnings("null")
	final String findProxyForUrl(URI uri) {
        try {
            LOG.trace("Calling FindProxyForURL JS function");
            String urlStr = uri.toString();
            // For a URI without a host part, getHost returns null, and that null is passed to the
            // script.
            String host = uri.getHost();
            Object res = getEngine().invokeFunction("FindProxyForURL", urlStr, host);
            LOG.trace(String.format("FindProxyForURL(%1$s, %2$s) result - %3$s", urlStr, host, res));
            // The script must return a string, because any other type fails this cast.
            return (String) res;
        } catch (ScriptException e) {
            throw new RuntimeException("JavaScript engine evaluation failed", e);
        } catch(NoSuchMethodException e) {
            throw new RuntimeException("FindProxyForURL evaluation failed", e);
        }
    }

    private void installHelperFunctions(ScriptEngine engine) throws ScriptException {
        String helperName = "helper";
        engine.put(helperName, HELPER_FUNCTIONS);
        // The helper object builds the JavaScript glue that defines the standard PAC functions on
        // top of the "helper" variable put into the engine just above.
        String adaptationScript = HELPER_FUNCTIONS.buildFunctionsAdaptation(helperName);
        LOG.trace("PAC functions adaptation script:\n" + adaptationScript);
        engine.eval(adaptationScript);
    }

    private String fetchScript(URL url) throws IOException {
        LOG.info("Retrieving PAC script from URL " + url);
        StringBuilder sb = new StringBuilder();
        Scanner s = null;
        try {
            
            // A file URL is read directly. Any other URL is opened with Proxy.NO_PROXY, so
            // fetching the script never depends on proxy settings. It uses a 20 second connect
            // timeout.
            if("file".equalsIgnoreCase(url.getProtocol())) {
                // Do not use connections for local files
                s = new Scanner(url.openStream()); 
            } else {
                URLConnection connection = url.openConnection(Proxy.NO_PROXY);
                connection.setConnectTimeout(20000);
                connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");
                s = new Scanner(connection.getInputStream());
            }
            while (s.hasNextLine()) {
                // Lines are joined again with "\n", whatever line endings the source used.
                sb.append(s.nextLine()).append("\n");
            }
            String script = sb.toString();
            LOG.trace("PAC script:\n" + script);
            return script;
        } finally {
            // Closing the Scanner also closes the stream it reads, on both success and failure.
            if (s != null) {
                s.close();
            }
        }
    }
    
    /**
     * Returns whether the PAC script engine is initializing currently.
     * @return true while the PAC script is being loaded
     */
    public boolean isResolving() {
        return resolving;
    }
}
