package com.vmware.vcac.platform.rest.client.authentication;

import com.vmware.vcac.authentication.context.RequestSecurityContextProvider;

/**
 * Gives the authentication for outgoing REST calls made on behalf of the current request.
 *
 * @param <A> authentication type
 * @param <T> token type of the current request
 */
public abstract class RestClientAuthenticationProvider<A extends Authentication, T> {

    private RequestSecurityContextProvider<T> securityContextProvider;

    /**
     * @return the authentication for a call on behalf of the current request
     */
    public abstract A getAuthentication();

    public void setSecurityContextProvider(RequestSecurityContextProvider<T> securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }

    protected RequestSecurityContextProvider<T> getSecurityContextProvider() {
        return securityContextProvider;
    }
}
