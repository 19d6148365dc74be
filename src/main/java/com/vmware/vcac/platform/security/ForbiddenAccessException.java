package com.vmware.vcac.platform.security;

/**
 * The current request has no security context, so what it asks for is forbidden.
 */
public class ForbiddenAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ForbiddenAccessException() {
        super("Access is forbidden: the request is not authenticated.");
    }
}
