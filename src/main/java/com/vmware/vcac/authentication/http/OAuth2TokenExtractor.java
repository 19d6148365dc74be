/*
 * Decodes an authorization header value as a SuiteToken and wraps it in an OAuthToken. A decoding
 * failure is rethrown as Spring Security's BadCredentialsException, so callers see a rejected
 * credential.
 */
package com.vmware.vcac.authentication.http;

import com.vmware.horizon.common.api.token.SuiteToken;
import com.vmware.horizon.common.api.token.SuiteTokenException;
import com.vmware.vcac.authentication.http.spring.oauth2.OAuthToken;

import org.springframework.security.authentication.BadCredentialsException;

/**
 * Extracts an OAuth access tokens from HTTP requests
 */
public class OAuth2TokenExtractor implements CafeTokenExtractor<OAuthToken> {

    @Override
    public OAuthToken extractToken(String authorizationHeader, String tenantName) {
        SuiteToken decodedToken = null;
        try {
            decodedToken = SuiteToken.decodeSuiteToken(authorizationHeader);
        } catch (SuiteTokenException e) {
            throw new BadCredentialsException("Unable to decode access token", e);
        }
        // The token keeps both the decoded form and the raw header string.
        return new OAuthToken(decodedToken, authorizationHeader);
    }
}
