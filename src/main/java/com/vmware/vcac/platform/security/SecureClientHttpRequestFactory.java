package com.vmware.vcac.platform.security;

import com.vmware.vcac.platform.rest.client.ConnectionConfiguration;
import com.vmware.vcac.platform.rest.client.impl.HttpClientFactory;

import java.security.cert.X509Certificate;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * Request factory for HTTPS calls to a server known by its certificate: TLS trusts exactly that certificate (and
 * checks the host name).
 */
public class SecureClientHttpRequestFactory extends HttpComponentsClientHttpRequestFactory {

    /**
     * @param serverCertificate the certificate the server presents
     */
    public SecureClientHttpRequestFactory(X509Certificate serverCertificate) {
        super(HttpClientFactory.getInstance().makeClientBuilder(null, null,
                new CertificateTrustManager(serverCertificate), ConnectionConfiguration.defaultConfiguration(), false)
                .build());
    }

    /**
     * @param serverCertificateHandle handle of the certificate the server presents
     */
    public SecureClientHttpRequestFactory(CertificateHandle serverCertificateHandle) {
        this(serverCertificateHandle.getCertificate());
    }
}
