package com.vmware.vcac.authentication.context;

/**
 * Gives the security context of the current request and the credentials (token) it was authenticated with.
 *
 * @param <T> token type
 */
public interface RequestSecurityContextProvider<T> {

    /**
     * @return the security context of the current request, {@code null} if the request is not authenticated
     */
    RequestSecurityContext currentSecurityContext();

    /**
     * @return the token of the current request, {@code null} if the request is not authenticated
     */
    T getCredentials();
}
