package com.vmware.vcac.authentication.sts;

/**
 * The STS refused the credentials (password, certificate or token) a token was requested with.
 */
public class AuthenticationFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(Throwable cause) {
        super(cause);
    }
}
