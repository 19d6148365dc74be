/*
 * Adapts a URI, an HTTP method name and a body to the SSO library's Request interface so
 * AuthCalculatorImpl can sign it. When the URI has no explicit port, both the URI string and the
 * port fall back to 443 for https and 80 for any other scheme, so the signed URI always names a
 * port.
 */
package com.vmware.vcac.authentication.sso.client;

import com.vmware.vim.sso.http.Request;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;

/**
 * Signable request for a URI, method and a body.
 */
public class SignableRequest implements Request {

    private final Request.Method method;
    private final URI uri;
    private final InputStream body;

    public SignableRequest(URI uri, String method, byte[] body) {
        // A null array throws NullPointerException in the ByteArrayInputStream constructor.
        this(uri, method, new ByteArrayInputStream(body));
    }

    public SignableRequest(URI uri, String method, InputStream body) {
        if (uri == null) {
            throw new IllegalArgumentException("uri cannot be null");
        }

        if (method == null) {
            throw new IllegalArgumentException("method cannot be null");
        }

        this.uri = uri;
        // The name must match a Request.Method constant exactly, so "get" throws
        // IllegalArgumentException.
        this.method = Request.Method.valueOf(method);
        this.body = body;
    }

    @Override
    public Request.Method method() {
        return method;
    }

    @Override
    public String requestURI() {
        URI requestUri = uri;

        int port = requestUri.getPort();
        if (port == -1) {
            port = getDefaultPort(requestUri);
        }

        try {
            requestUri = new URIBuilder(requestUri).setPort(port).build();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Could not get Request URI: " + e.getMessage(), e);
        }

        return requestUri.toString();
    }

    @Override
    public String hostName() {
        return uri.getHost();
    }

    @Override
    public int port() {
        int port = uri.getPort();

        if (port == -1) {
            port = getDefaultPort(uri);
        }

        return port;
    }

    private int getDefaultPort(URI uri) {
        String scheme = uri.getScheme();
        int port;
        if ("https".equalsIgnoreCase(scheme)) {
            port = 443;
        } else {
            port = 80;
        }
        return port;
    }

    @Override
    public InputStream payload() {
        // Returns the same stream on every call, so a second reader starts where the first one
        // stopped.
        return body;
    }
}
