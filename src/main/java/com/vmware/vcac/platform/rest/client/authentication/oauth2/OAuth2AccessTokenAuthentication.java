package com.vmware.vcac.platform.rest.client.authentication.oauth2;

/**
 * Authentication of an outgoing REST call with an OAuth2 access token sent as a bearer token.
 */
public class OAuth2AccessTokenAuthentication extends BaseOAuth2Authentication {

    private final String accessToken;

    /**
     * @param accessToken the access token; subclasses that obtain it later pass {@code null} and override
     *                    {@link #getAccessToken()}
     */
    public OAuth2AccessTokenAuthentication(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    protected String getAuthorizationHeaderValue() {
        return "Bearer " + getAccessToken();
    }
}
