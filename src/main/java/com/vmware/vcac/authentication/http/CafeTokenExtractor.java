package com.vmware.vcac.authentication.http;

/**
 * Defines a contract for components that are responsible for parsing tokenized
 * identity acquired from the request.
 * 
 * @param <T> - the type of token that will be extracted from the request
 */
public interface CafeTokenExtractor<T> {

    /**
     * Parses the given token for the given tenant.
     *
     * @param authorizationHeader the token to parse.
     * @param tenantName the name of the tenant.
     * @return the tokenized identity which was extracted from the token.
     */
    T extractToken(String authorizationHeader, String tenantName);
}
