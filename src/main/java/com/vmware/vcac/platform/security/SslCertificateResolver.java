package com.vmware.vcac.platform.security;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Connects to a TLS server and reads the certificate chain it presents.
 */
public class SslCertificateResolver {

    private final String host;
    private final int port;
    private List<X509Certificate> certificateChain;

    public SslCertificateResolver(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Connects to the server and reads its certificate chain. The JVM must trust the chain, and its certificate must
     * name the host.
     *
     * @throws IOException if the server cannot be reached or the handshake fails
     */
    public void connect() throws IOException {
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        try (SSLSocket socket = (SSLSocket) factory.createSocket(host, port)) {
            SSLParameters parameters = socket.getSSLParameters();
            // Makes the handshake fail if the certificate does not name the host. Without this
            // line, only trust in the chain is checked.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
            // Handshakes explicitly so a failure throws an IOException here, before the session is
            // read.
            socket.startHandshake();
            List<X509Certificate> chain = new ArrayList<>();
            for (Certificate certificate : socket.getSession().getPeerCertificates()) {
                chain.add((X509Certificate) certificate);
            }
            // Set only after the whole chain is read. A failed connect keeps the earlier value.
            certificateChain = chain;
        }
    }

    /**
     * @return the chain read by {@link #connect()}, the server certificate first; {@code null} before it
     */
    public List<X509Certificate> getCertificateChain() {
        return certificateChain;
    }
}
