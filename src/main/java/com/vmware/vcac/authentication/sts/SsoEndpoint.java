/*
 * Immutable holder for an SSO endpoint: its host and port, the X509 certificate of its SSL
 * connection, and a flag for whether the endpoint is a REST one.
 */
package com.vmware.vcac.authentication.sts;

import java.security.cert.X509Certificate;

/**
 * Encapsulates SSO Endpoint information
 */
public class SsoEndpoint {
    public final String host;
    public final int port;
    public final X509Certificate sslCertificate;
    public final boolean isRest;

    public SsoEndpoint(final String host, final int port, final X509Certificate sslCertificate, final boolean isRest) {
        this.host = host;
        this.port = port;
        this.sslCertificate = sslCertificate;
        this.isRest = isRest;
    }
}
