package com.vmware.vcac.platform.rest.client.impl;

import com.vmware.vcac.platform.rest.client.ConnectionConfiguration;
import com.vmware.vcac.platform.security.CertificateTrustManager;

import java.net.URI;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Sets up Apache HTTP clients for HTTPS calls whose server is trusted through a given trust manager.
 */
public final class HttpClientFactory {

    private static final HttpClientFactory INSTANCE = new HttpClientFactory();

    private HttpClientFactory() {
    }

    public static HttpClientFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param uri                 the server the credentials are for; may be {@code null} when there are none
     * @param credentials         credentials to authenticate to the server with, {@code null} for none
     * @param trustManager        decides which server certificates are trusted; host names are verified too
     * @param configuration       timeouts
     * @param useSystemProperties whether to take proxy and other settings from the JVM system properties
     * @return a builder for such a client
     */
    public HttpClientBuilder makeClientBuilder(URI uri, Credentials credentials, CertificateTrustManager trustManager,
            ConnectionConfiguration configuration, boolean useSystemProperties) {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { trustManager }, null);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot set up TLS.", e);
        }
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(configuration.getConnectTimeoutInMillis())
                .setConnectionRequestTimeout(configuration.getConnectTimeoutInMillis())
                .setSocketTimeout(configuration.getSocketTimeoutInMillis())
                .build();
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setSSLContext(sslContext)
                .setDefaultRequestConfig(requestConfig);
        if (credentials != null) {
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(new AuthScope(uri.getHost(), uri.getPort()), credentials);
            builder.setDefaultCredentialsProvider(credentialsProvider);
        }
        if (useSystemProperties) {
            builder.useSystemProperties();
        }
        return builder;
    }
}
