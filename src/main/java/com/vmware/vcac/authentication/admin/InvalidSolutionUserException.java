package com.vmware.vcac.authentication.admin;

/**
 * A solution user cannot be registered as asked: invalid principal, or its certificate belongs to another solution.
 */
public class InvalidSolutionUserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidSolutionUserException(String message) {
        super(message);
    }

    public InvalidSolutionUserException(Throwable cause) {
        super(cause);
    }
}
