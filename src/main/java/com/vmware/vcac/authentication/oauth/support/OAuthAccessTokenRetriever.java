/*
 * Posts OAuth2 grant requests to a tenant's token endpoint and maps the JSON answer to
 * OAuth2Token. Each public method builds a form holding grant_type plus that grant's own fields,
 * then calls requestToken. requestToken derives the endpoint from the RestClientFactory's base URI
 * and the tenant, sends the form with the client id and secret as HTTP Basic credentials, and
 * turns any 4xx answer into BadCredentialsException. No state is kept between calls apart from the
 * factory.
 */
package com.vmware.vcac.authentication.oauth.support;

import com.vmware.vcac.authentication.http.spring.oauth2.OAuth2Token;
import com.vmware.vcac.authentication.http.spring.oauth2.OAuthToken;
import com.vmware.vcac.platform.rest.client.RestClientFactory;
import com.vmware.vcac.platform.security.support.WebssoUrlConstants;

import java.net.URI;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Gets OAuth2 access tokens from the token endpoint of the SSO server. The client authenticates with HTTP Basic.
 */
public class OAuthAccessTokenRetriever {

    private static final Logger logger = LoggerFactory.getLogger(OAuthAccessTokenRetriever.class);

    /** The JWT bearer grant (RFC 7523): an access token is exchanged for one issued to the requesting client. */
    private static final String JWT_BEARER_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";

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
        // The client credentials grant needs only grant_type; the client is identified by the
        // Basic header alone.
        return requestToken(tenant, grant("client_credentials"), clientId, clientSecret);
    }

    /**
     * Password grant.
     */
    public OAuth2Token getAccessTokenByUserNameAndPassword(String tenant, String username, String password,
            String clientId, String clientSecret) {
        // The password grant adds the user's username and password to the form, while the client's
        // credentials still go in the Basic header.
        MultiValueMap<String, String> form = grant("password");
        form.add("username", username);
        form.add("password", password);
        return requestToken(tenant, form, clientId, clientSecret);
    }

    /**
     * Exchanges a token for a new one issued to the given client.
     */
    public OAuth2Token getRenewAccessToken(String tenant, OAuthToken token, String clientId, String clientSecret) {
        MultiValueMap<String, String> form = grant(JWT_BEARER_GRANT);
        // The raw access token string is sent as the assertion, not the decoded SuiteToken.
        form.add("assertion", token.getAccessToken());
        return requestToken(tenant, form, clientId, clientSecret);
    }

    private static MultiValueMap<String, String> grant(String grantType) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", grantType);
        return form;
    }

    /**
     * @throws BadCredentialsException if the token endpoint refuses the grant
     */
    private OAuth2Token requestToken(String tenant, MultiValueMap<String, String> form, String clientId,
            String clientSecret) {
        // The tenant-specific token endpoint path is appended after a leading slash to the
        // factory's base URI.
        URI uri = UriComponentsBuilder.fromUri(restClientFactory.getUri())
                .path("/" + WebssoUrlConstants.getHorizonTokenEndpoint(tenant)).build().toUri();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        // setBasicAuth encodes "clientId:clientSecret" in Base64 as the Authorization header.
        headers.setBasicAuth(clientId, clientSecret);
        logger.debug("Requesting an access token from {} by the {} grant.", uri, form.getFirst("grant_type"));
        try {
            // A null JSON body would come back as null, and fields the endpoint adds are ignored
            // by OAuth2Token.
            return restClientFactory.getRestTemplate().postForObject(uri, new HttpEntity<>(form, headers),
                    OAuth2Token.class);
        } catch (HttpClientErrorException e) {
            // Only HttpClientErrorException, which covers 4xx statuses, is converted here; 5xx
            // answers and I/O failures propagate unchanged. The message carries the grant type,
            // status and response body, for example "refused the password grant: 401 ...".
            throw new BadCredentialsException("The token endpoint refused the " + form.getFirst("grant_type")
                    + " grant: " + e.getStatusCode() + " " + e.getResponseBodyAsString(), e);
        }
    }
}
