package com.vmware.vcac.platform.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
     * Connects to the server and reads its certificate chain.
     *
     * @param acceptUntrusted whether to read the chain even if the JVM does not trust it or it does not name the host
     * @throws IOException if the server cannot be reached or the handshake fails
     */
    public void connect(boolean acceptUntrusted) throws IOException {
        SSLSocketFactory factory = acceptUntrusted ? acceptingSocketFactory()
                : (SSLSocketFactory) SSLSocketFactory.getDefault();
        try (SSLSocket socket = (SSLSocket) factory.createSocket(host, port)) {
            if (!acceptUntrusted) {
                SSLParameters parameters = socket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(parameters);
            }
            socket.startHandshake();
            List<X509Certificate> chain = new ArrayList<>();
            for (Certificate certificate : socket.getSession().getPeerCertificates()) {
                chain.add((X509Certificate) certificate);
            }
            certificateChain = chain;
        }
    }

    /**
     * @return the chain read by {@link #connect(boolean)}, the server certificate first; {@code null} before it
     */
    public List<X509Certificate> getCertificateChain() {
        return certificateChain;
    }

    private static SSLSocketFactory acceptingSocketFactory() throws IOException {
        TrustManager acceptAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { acceptAll }, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot set up TLS.", e);
        }
    }
}
