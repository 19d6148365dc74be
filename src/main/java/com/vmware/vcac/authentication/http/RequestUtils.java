package com.vmware.vcac.authentication.http;

import com.vmware.vcac.platform.security.support.WebssoUrlConstants;
import com.vmware.vcac.platform.service.config.ConfigurationData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;
import org.opensaml.xml.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.util.Assert;

/**
 * Provides a central point for handling HTTP requests
 */
public class RequestUtils {

    private static Logger log = LoggerFactory.getLogger(RequestUtils.class);

    private static final String DEFAULT_CHARSET = "utf-8"; //$NON-NLS-1$

    /**
     * Builds the base tenant URL from the request's scheme, server name, non-default port,
     * context path and the tenant path fragment.
     *
     * @param request the servlet request. Must nto be null.
     * @param tenantName the name of the tenant, injected typically by the URL rewrite filter.
     * @return the tenant's base URL for the current request
     */
    public static String getBaseUrl(HttpServletRequest request, String tenantName) {
        String scheme = request.getScheme();
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();
        String tenantPathFragment = WebssoUrlConstants.getCurrentTenantPathFragment(tenantName);

        String portFragment = isDefaultPort(request) ? "" : ":" + serverPort;
        String baseUrl = String.format("%s://%s%s%s%s", scheme, serverName, portFragment, contextPath,
                tenantPathFragment);
        return baseUrl;
    }

    /**
     * The scheme comparison is case-sensitive, so only these exact scheme and port pairs count as
     * default.
     */
    private static boolean isDefaultPort(HttpServletRequest request) {
        String scheme = request.getScheme();
        int serverPort = request.getServerPort();
        if (scheme.equals("http") && serverPort == 80) { //$NON-NLS-1$
            return true;
        }
        if (scheme.equals("https") && serverPort == 443) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    /**
     * Returns the full URL of the request, including the query string.
     *
     * @param request the servlet request against which the call is being made
     * @return the full URL of the request as a {@link String}
     */
    public static String buildRedirectUrl(HttpServletRequest request) {
        return UrlUtils.buildFullRequestUrl(request);
    }

    /**
     * Saves a redirect URL to be restored later.
     *
     * @param redirectUrl the redirect URL to save. Must not be null.
     * @param request the servlet request to operate on. Must not be null.
     */
    public static void saveRedirectUrl(String redirectUrl, HttpServletRequest request) {
        request.setAttribute(RequestConstants.SAVED_REDIRECT_URL_ATTRIBUTE, redirectUrl);
    }

    /**
     * Retrieves a redirect URL previously saved.
     *
     * @param acceptedHostName the name to check the redirect URL against to assure suite is not
     *            compromised
     * @param request the servlet request against to operate on. Must not be null.
     * @return the saved redirect URL if its host and port match the accepted ones; otherwise the
     *         saved path and query rebuilt on the accepted host and port over https. Null if the
     *         saved URL cannot be parsed.
     */
    public static String restoreRedirectUrl(String acceptedHostName, HttpServletRequest request) {

        // This check sits outside the try block, so a null, empty or blank host name throws
        // IllegalArgumentException to the caller instead of returning null.
        Assert.hasText(acceptedHostName);

        String acceptedHost = ConfigurationData.extractHost(acceptedHostName);
        // The same fallback port 443 is passed for both the accepted name and the saved URL, so
        // the two ports are compared on equal terms.
        int acceptedPort = ConfigurationData.extractPort(acceptedHostName, 443);

        String savedRequest = (String) request.getAttribute(RequestConstants.SAVED_REDIRECT_URL_ATTRIBUTE);
        String targetUrl = savedRequest;

        try {
            String host = ConfigurationData.extractHost(targetUrl);
            int port = ConfigurationData.extractPort(targetUrl, 443);

            // Host names compare case-insensitively and ports must match exactly. On a mismatch
            // the saved path and query are kept but rebuilt on the accepted host and port over
            // https, so a URL returned from here always carries the accepted host and port.
            if (!StringUtils.equalsIgnoreCase(acceptedHost, host) || acceptedPort != port) {
                log.warn("Invalid redirect URL detected: {}. " +
                        "Either there is a system misconfiguration or " +
                        "the redirect URL was tampered.", targetUrl);
                String path = ConfigurationData.extractPath(targetUrl, StringUtils.EMPTY);
                String query = ConfigurationData.extractQuery(targetUrl);
                targetUrl = UrlUtils
                        .buildFullRequestUrl("https", acceptedHost, acceptedPort, path, query);
            }
        } catch (IllegalArgumentException e) {
            log.warn("Invalid redirect URL detected: {}. Parent exception: {}.", savedRequest, e);
            targetUrl = null;
        }

        return targetUrl;
    }

    /**
     * Recurses through {@link javax.servlet.http.HttpServletRequestWrapper} instances until the
     * most-wrapped {@link javax.servlet.http.HttpServletRequest} is found.
     *
     * @param request the servlet request to operate on. Must not be null.
     * @return the innermost request that is not a {@link HttpServletRequestWrapper}.
     */
    public static HttpServletRequest getOriginalRequest(HttpServletRequest request) {
        // Unwraps one layer per call and stops at the first request that is not a wrapper.
        if (request instanceof HttpServletRequestWrapper) {
            return getOriginalRequest((HttpServletRequest) ((HttpServletRequestWrapper) request).getRequest());
        }
        return request;
    }

    /**
     * Encodes a redirect URL in Base64 textual string format.
     *
     * @param redirectUrl the redirect URL to encode. Not null.
     * @return the redirect URL encoded in Base 64.
     */
    public static String encodeRedirectUrl(String redirectUrl) {
        try {
            // Encoding and decoding must use the same charset for the round trip to restore the
            // URL. UTF-8 is always available in the JVM, so the catch branch is not expected to
            // run.
            return Base64.encodeBytes(redirectUrl.getBytes(DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(String.format("Cannot find default charset %s", DEFAULT_CHARSET)); //$NON-NLS-1$
        }
    }

    /**
     * Decodes a relay state from Base64 to text
     *
     * @param relayState the relay state to decode. Must not be null.
     * @return the decoded text.
     */
    public static String decodeRedirectUrl(String relayState) {
        try {
            return new String(Base64.decode(relayState), DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(String.format("Cannot find default charset %s", DEFAULT_CHARSET)); //$NON-NLS-1$
        }
    }

    /**
     * Extracts all authorization headers, aka SAML tokens, from the request, possibly encoded in
     * multiple headers.
     *
     * @param servletRequest the {@link HttpServletRequest}. Must not be null.
     * @return all Authorization headers. Could be null.
     */
    public static String[] getAuthorizationHeaders(HttpServletRequest servletRequest) {
        final String AUTHORIZATION = "Authorization";
        @SuppressWarnings("unchecked")
        Enumeration<String> values = servletRequest.getHeaders(AUTHORIZATION);
        // Returns null rather than an empty array when there are no Authorization values, so
        // callers must check for both. The servlet API also allows getHeaders itself to return
        // null.
        if (values != null && values.hasMoreElements()) {
            ArrayList<String> list = new ArrayList<String>();
            while (values.hasMoreElements()) {
                list.add(values.nextElement());
            }
            return list.toArray(new String[list.size()]);
        }
        return null;
    }
}
