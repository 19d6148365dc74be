package com.vmware.vcac.platform.rest.client;

import com.vmware.vcac.platform.security.SecureClientHttpRequestFactory;

import java.net.URI;
import java.security.cert.X509Certificate;

import org.springframework.web.client.RestTemplate;

/**
 * REST client factory for an HTTPS server known by its SSL certificate: the template trusts exactly that certificate.
 */
public class SslAwareRestClientFactory implements RestClientFactory {

    private final URI uri;
    private final X509Certificate sslCertificate;
    private volatile RestTemplate restTemplate;

    /**
     * @param uri            base URI of the server
     * @param sslCertificate the certificate the server presents
     */
    public SslAwareRestClientFactory(URI uri, X509Certificate sslCertificate) {
        this.uri = uri;
        this.sslCertificate = sslCertificate;
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public RestTemplate getRestTemplate() {
        if (restTemplate == null) {
            restTemplate = new RestTemplate(new SecureClientHttpRequestFactory(sslCertificate));
        }
        return restTemplate;
    }
}
