package com.vmware.vcac.authentication.admin;

/**
 * The SSO admin server could not be reached or refused an administration request.
 */
public class SsoAdminClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SsoAdminClientException(String message) {
        super(message);
    }

    public SsoAdminClientException(Throwable cause) {
        super(cause);
    }

    public SsoAdminClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
