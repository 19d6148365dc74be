/*
 * Unchecked exception for SAML authentication failures, so callers need not declare it. Its
 * constructors pass the message, the cause or both to RuntimeException.
 */
package com.vmware.vcac.authentication.http;

public class SamlAuthenticationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SamlAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SamlAuthenticationException(String message) {
        super(message);
    }

    public SamlAuthenticationException(Throwable cause) {
        super(cause);
    }

}
