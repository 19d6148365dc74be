package com.vmware.vcac.platform.security;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Connects to a TLS server and reads the certificate chain it presents.
 */
public class SslCertificateResolver {

    private final String host;
    private final int port;

    public SslCertificateResolver(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Connects to the server and reads its certificate chain.
     *
     * @param acceptUntrusted whether to read the chain even if the JVM does not trust it
     * @throws IOException if the server cannot be reached or the handshake fails
     */
    public void connect(boolean acceptUntrusted) throws IOException {
        throw new UnsupportedOperationException("see the SSO-admin issue");
    }

    /**
     * @return the chain read by {@link #connect(boolean)}, the server certificate first
     */
    public List<X509Certificate> getCertificateChain() {
        throw new UnsupportedOperationException("see the SSO-admin issue");
    }
}
