package com.vmware.vcac.platform.rest.client.authentication;

import java.net.URI;

import org.apache.http.HttpRequest;
import org.springframework.http.HttpHeaders;

/**
 * Authentication of an outgoing REST call: adds the credentials (e.g. a signed SAML token or an OAuth2 bearer
 * token) to the request before it is sent.
 */
public abstract class Authentication {

    /**
     * @return the name of the header the credentials go in
     */
    public String getAuthorizationHeaderName() {
        return "Authorization";
    }

    /**
     * Adds the credentials to an Apache HTTP client request.
     *
     * @param request the request
     * @param payload the body as it is sent, empty for none
     */
    public abstract void postProcessRequest(HttpRequest request, byte[] payload);

    /**
     * Adds the credentials to the headers of a request (e.g. one sent through a Spring RestTemplate).
     *
     * @param uri        the request URI
     * @param httpMethod the request method, e.g. {@code GET}
     * @param headers    the headers to add the credentials to
     * @param payload    the body as it is sent, empty for none
     */
    public abstract void postProcessRequest(URI uri, String httpMethod, HttpHeaders headers, byte[] payload);

    /**
     * @return whether the credentials can still be used
     */
    public abstract boolean isValid();
}
