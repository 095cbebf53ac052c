/*
 * Wraps an SSLSocketFactory so that each socket creation first records the target "host[:port]" on
 * the connector's trust manager. The certificate and hostname checks during the handshake can then
 * refer to that server. Every factory method sets the host before delegating, and the cipher-suite
 * queries delegate unchanged.
 */
package com.ca.client.updater.connectors;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Wrapper that passes the target host and port to the trust manager before each socket is created
 */
class VerifyingSSLSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;
    final HttpServerConnector connector;

    public VerifyingSSLSocketFactory(
            HttpServerConnector connector,
            SSLSocketFactory delegate) {
        super();
        this.connector = connector;
        this.delegate = delegate;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        // The host must be set before delegating, because the handshake can run the trust
        // manager's checks.
        connector.clientTrustManager.setHost(hostWithPort(host, port));
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        connector.clientTrustManager.setHost(hostWithPort(host, port));
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        connector.clientTrustManager.setHost(hostWithPort(host.getHostAddress(), port));
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
            int localPort) throws IOException, UnknownHostException {
        connector.clientTrustManager.setHost(hostWithPort(host, port));
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException {
        connector.clientTrustManager.setHost(hostWithPort(address.getHostAddress(), port));
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    /**
     * Leaves the port out only when it is 443. For example, host "srv" with port 443 gives "srv",
     * and with port 8443 gives "srv:8443".
     */
    private String hostWithPort(String host, int port) {
        if (port != 443) {
            host = host + ':' + port;
        }
        return host;
    }

}
