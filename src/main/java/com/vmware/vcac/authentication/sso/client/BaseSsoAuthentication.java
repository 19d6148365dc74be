/*
 * Signs outgoing HTTP requests with a holder-of-key SAML token and the token owner's private key.
 * Each postProcessRequest overload wraps the URI, method and body in a SignableRequest.
 * AuthCalculatorImpl then computes RSA-SHA512 header values from that request, the key and the
 * token XML, and every value is appended under the name from getAuthorizationHeaderName.
 * Subclasses supply the token through getHoKToken, which is called again for every request. The
 * token XML is cached by token id and rebuilt under a lock only when the id changes, and equality
 * and hash code depend on the HoK token alone.
 */
package com.vmware.vcac.authentication.sso.client;

import com.vmware.vcac.authentication.saml.support.SsoUtils;
import com.vmware.vcac.platform.rest.client.authentication.Authentication;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.Request;
import com.vmware.vim.sso.http.SignatureAlgorithm;
import com.vmware.vim.sso.http.impl.AuthCalculatorImpl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.RequestWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

/**
 * Authentication bearing a HoK token.
 */
public abstract class BaseSsoAuthentication extends Authentication {

    protected Logger log = LoggerFactory.getLogger(getClass());

    private final PrivateKey key;
    /**
     * Handed to AuthCalculatorImpl on every signing; it is 4096 when the one-argument constructor
     * is used.
     */
    private final int tokenAuthHeaderChunkSize;
    /**
     * Volatile so a thread reading without the lock sees a fully built cache entry that another
     * thread wrote under the lock.
     */
    private volatile CachedSerializedToken serializedToken;

    public BaseSsoAuthentication(PrivateKey tokenOwnerKey) {
        this(tokenOwnerKey, 4096);
    }

    public BaseSsoAuthentication(PrivateKey tokenOwnerKey,
                                 int tokenAuthHeaderChunkSize) {
        this.key = tokenOwnerKey;
        this.tokenAuthHeaderChunkSize = tokenAuthHeaderChunkSize;
    }

    public void postProcessRequest(HttpRequest request, byte[] payload) {
        try {
            String method = extractMethod(request);
            Request ssoRequest = new SignableRequest(extractRequestUri(request), method, payload);
            String[] hok = computeHeaders(getHoKToken(), ssoRequest);
            appendHeader(request, getAuthorizationHeaderName(), hok);
        } catch (IOException e) {
            // A signing failure is only logged: no header is added and the method returns
            // normally.
            log.warn("Error appending Authorization header to request.", e);
        }
    }

    public void postProcessRequest(URI requestUri, String method, HttpHeaders headers, byte[] payload) {
        try {
            Request ssoRequest = new SignableRequest(requestUri, method, payload);
            String[] hok = computeHeaders(getHoKToken(), ssoRequest);
            appendHeader(headers, getAuthorizationHeaderName(), hok);
        } catch (IOException e) {
            log.warn("Error appending Authorization header to request.", e);
        }
    }

    private String extractMethod(HttpRequest request) {
        if (request instanceof HttpUriRequest) {
            return ((HttpUriRequest) request).getMethod();
        } else {
            return request.getRequestLine().getMethod();
        }
    }

    public PrivateKey getPrivateKey() {
        return key;
    }

    private URI extractRequestUri(HttpRequest request) {
        try {
            // For both wrapper types the URI comes from the wrapped original request, not from the
            // wrapper's own request line.
            if (request instanceof HttpRequestWrapper) {
                HttpRequestWrapper req = (HttpRequestWrapper) request;
                return new URI(req.getOriginal().getRequestLine().getUri());
            } else if (request instanceof RequestWrapper) {
                RequestWrapper req = (RequestWrapper) request;
                return new URI(req.getOriginal().getRequestLine().getUri());
            } else {
                return new URI(request.getRequestLine().getUri());
            }
        } catch (URISyntaxException e) {
            // A malformed URI surfaces as an unchecked exception, which the IOException handlers
            // in the callers do not catch.
            throw new RuntimeException(e);
        }
    }

    private void appendHeader(HttpRequest request, String headerName, String[] headerValues) {
        // A null result adds nothing; each array element becomes a separate header with the same
        // name.
        if (headerValues != null) {
            for (String header : headerValues) {
                request.addHeader(headerName, header);
            }
        }
    }

    private void appendHeader(HttpHeaders headers, String headerName, String[] headerValues) {
        if (headerValues != null) {
            for (String header : headerValues) {
                headers.add(headerName, header);
            }
        }
    }

    private String[] computeHeaders(SamlToken token, Request req)
            throws IOException {
        AuthCalculatorImpl calc = new AuthCalculatorImpl(
                SignatureAlgorithm.RSA_SHA512,
                getTokenAuthHeaderChunkSize());

        // authCalculator.computeToken requires XML.
        // Need to go from object representation to XML representation.
        String tokenXml = convertToXml(token);
        return calc.computeToken(req, key, tokenXml);
    }

    public abstract SamlToken getHoKToken();

    public abstract SamlToken getDelegateToken();

    @Override
    public int hashCode() {
        // Falls back to the superclass hash when there is no token; equals then matches only the
        // same instance.
        if (getHoKToken() == null) {
            return super.hashCode();
        }
        return 7 * getHoKToken().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BaseSsoAuthentication)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        BaseSsoAuthentication auth = (BaseSsoAuthentication) obj;
        // The private key and the subclass are not compared, so two instances holding equal tokens
        // are equal.
        return getHoKToken() != null && getHoKToken().equals(auth.getHoKToken());
    }

    public boolean isValid() {
        // Uses the one-minute margin, so a token expiring within 60 s is already invalid.
        return SsoUtils.isValid(getHoKToken());
    }

    protected int getTokenAuthHeaderChunkSize() {
        return tokenAuthHeaderChunkSize;
    }

    private String convertToXml(SamlToken token) {
        // Double-checked: the unlocked test skips the lock while the cached id matches, and the
        // locked test stops two threads from serializing the same new token twice.
        if (isCacheExpired(token)) {
            synchronized (this) {
                if (isCacheExpired(token)) {
                    serializedToken = new CachedSerializedToken(token.getId(), token.toXml());
                }
            }
        }
        return serializedToken.xmlToken;
    }

    /**
     * Stale when nothing is cached yet or when the cached id differs from the given token's id; a
     * token with the same id reuses the old XML.
     */
    boolean isCacheExpired(SamlToken token) {
        return serializedToken == null
                || !serializedToken.tokenId.equals(token.getId());
    }

    /**
     * Keeps the id and the XML together so both are swapped in one volatile write.
     */
    private static class CachedSerializedToken {
        final String tokenId;
        final String xmlToken;

        CachedSerializedToken(String tokenId, String xmlToken) {
            this.tokenId = tokenId;
            this.xmlToken = xmlToken;
        }
    }
}
