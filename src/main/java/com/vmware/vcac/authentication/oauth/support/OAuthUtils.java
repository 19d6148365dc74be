package com.vmware.vcac.authentication.oauth.support;

import com.vmware.horizon.common.api.token.SuiteToken;

/**
 * Checks of OAuth2 access tokens issued by the SSO server.
 */
public final class OAuthUtils {

    private OAuthUtils() {
    }

    /**
     * Sets the SSO server whose public key signs the access tokens.
     *
     * @param ssoUrl base URL of the SSO server
     */
    public static void setupConfiguration(String ssoUrl) {
        throw new UnsupportedOperationException("see the OAuth2 issue");
    }

    /**
     * @return whether the token has not expired yet
     */
    public static boolean isValid(SuiteToken suiteToken) {
        throw new UnsupportedOperationException("see the OAuth2 issue");
    }

    /**
     * Decodes an access token and checks its signature and expiry.
     */
    public static SuiteToken validateToken(String accessToken) {
        throw new UnsupportedOperationException("see the OAuth2 issue");
    }

    /**
     * Decodes an access token and checks only its expiry.
     */
    public static SuiteToken validateTokenExpiration(String accessToken) {
        throw new UnsupportedOperationException("see the OAuth2 issue");
    }
}
