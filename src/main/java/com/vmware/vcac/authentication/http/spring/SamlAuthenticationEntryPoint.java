/*
 * Answers every request that reaches the Spring Security entry point without usable credentials by
 * sending an HTTP 401 error with a fixed message. Before sending it, the message of the exception
 * that triggered it is logged at debug level.
 */
package com.vmware.vcac.authentication.http.spring;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * Saml based {@link AuthenticationEntryPoint} which returns a HTTP 401
 * response when authentication is required.
 */
public class SamlAuthenticationEntryPoint implements AuthenticationEntryPoint {
    private static final Logger logger =
            LoggerFactory.getLogger(SamlAuthenticationEntryPoint.class);

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
            throws IOException, ServletException {
        // A null exception is logged as the text null, so getMessage is never called on null.
        logger.debug("AuthenticationException: {}", (authException != null ? authException.getMessage() : "null"));
        // sendError commits the response, so nothing may be written to it after this call.
        response.sendError(
                HttpServletResponse.SC_UNAUTHORIZED, "Authentication required");
    }
}
