package com.vmware.vcac.authentication.oauth.support;

import com.vmware.vcac.authentication.http.spring.oauth2.OAuth2Token;
import com.vmware.vcac.authentication.http.spring.oauth2.OAuthToken;
import com.vmware.vcac.platform.rest.client.RestClientFactory;

/**
 * Gets OAuth2 access tokens from the token endpoint of the SSO server.
 */
public class OAuthAccessTokenRetriever {

    private final RestClientFactory restClientFactory;

    /**
     * @param restClientFactory gives the SSO server URI and the means to call it
     */
    public OAuthAccessTokenRetriever(RestClientFactory restClientFactory) {
        this.restClientFactory = restClientFactory;
    }

    /**
     * Client credentials grant.
     */
    public OAuth2Token getAccessTokenByClientIdAndSecret(String tenant, String clientId, String clientSecret) {
        throw new UnsupportedOperationException("see the OAuth2 issue");
    }

    /**
     * Password grant.
     */
    public OAuth2Token getAccessTokenByUserNameAndPassword(String tenant, String username, String password,
            String clientId, String clientSecret) {
        throw new UnsupportedOperationException("see the OAuth2 issue");
    }

    /**
     * Exchanges a token for a new one issued to the given client.
     */
    public OAuth2Token getRenewAccessToken(String tenant, OAuthToken token, String clientId, String clientSecret) {
        throw new UnsupportedOperationException("see the OAuth2 issue");
    }
}
