/*
 * Wraps a raw token string as a pre-authenticated Spring Security authentication that stays
 * unauthenticated until a provider returns an authorized token.
 */
package com.vmware.vcac.authentication.http.spring.token;

import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.util.Assert;

/**
 * An {@link org.springframework.security.core.Authentication} that uses a CAFE token
 */
public class TokenPreAuthenticatedAuthentication extends PreAuthenticatedAuthenticationToken {
    private static final long serialVersionUID = 1L;

    /**
     * The token is both principal and credentials, which the provider reads back as its cache key.
     */
    public TokenPreAuthenticatedAuthentication(String token) {
        super(token, token);
        Assert.notNull(token);
    }

    @Override
    public void setAuthenticated(boolean authenticated) {
        // Only false is accepted; marking it authenticated throws.
        if (authenticated) {
            throw new UnsupportedOperationException();
        }
        super.setAuthenticated(authenticated);
    }
}
