/*
 * Adds an OAuth2 authorization header to outgoing requests, on both the Apache HttpRequest path
 * and the Spring HttpHeaders path, taking the header value from the subclass. Equality and hashing
 * follow the token returned by getOAuthToken, which is null unless a subclass overrides it.
 */
package com.vmware.vcac.platform.rest.client.authentication.oauth2;

import com.vmware.vcac.authentication.http.spring.oauth2.OAuthToken;
import com.vmware.vcac.platform.rest.client.authentication.Authentication;

import java.net.URI;
import java.util.Objects;

import org.apache.http.HttpRequest;
import org.springframework.http.HttpHeaders;

public abstract class BaseOAuth2Authentication extends Authentication {

    public void postProcessRequest(HttpRequest httpRequest, byte[] transformedData) {
        httpRequest.addHeader(this.getAuthorizationHeaderName(), this.getAuthorizationHeaderValue());
    }

    public void postProcessRequest(URI uri, String httpMethod, HttpHeaders httpHeader, byte[] transformedData) {
        httpHeader.add(this.getAuthorizationHeaderName(), this.getAuthorizationHeaderValue());
    }

    protected abstract String getAuthorizationHeaderValue();

    public boolean isValid() {
        return true;
    }

    protected OAuthToken getOAuthToken(){
        return null;
    }

    @Override
    public int hashCode() {
        // With no token, falls back to the hash inherited from Authentication.
        if (getOAuthToken() == null) {
            return super.hashCode();
        }

        return 7 * getOAuthToken().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // isInstance is false for null, so null and non-OAuth2 objects never compare equal.
        if (!BaseOAuth2Authentication.class.isInstance(obj)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        BaseOAuth2Authentication other = (BaseOAuth2Authentication) obj;
        return Objects.equals(getOAuthToken(), other.getOAuthToken());
    }

}
