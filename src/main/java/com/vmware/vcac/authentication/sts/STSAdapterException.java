package com.vmware.vcac.authentication.sts;

/**
 * Generic exception for unexpected STS errors. Servers as layer indicator
 * (between STS client and this STS adapter layer). e.g. {@link InternalError}
 * coming from sso client api, leads to  {@link STSAdapterException},
 * client api exceptions MUST NOT leak further up the call stack
 */
public class STSAdapterException extends RuntimeException {

    private static final long serialVersionUID = -1496735937333094255L;

    /**
     * @param message the detail message (which is saved for later retrieval
     *      by the {@link #getMessage()} method).
     */
    public STSAdapterException(String message) {
        super(message);
    }

    /**
     * @param cause the cause (which is saved for later retrieval by the
     *      {@link #getCause()} method).  (A <tt>null</tt> value is
     *      permitted, and indicates that the cause is nonexistent or
     *      unknown.)
     */
    public STSAdapterException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message the detail message (which is saved for later retrieval
     *      by the {@link #getMessage()} method).
     * @param cause the cause (which is saved for later retrieval by the
     *      {@link #getCause()} method).  (A <tt>null</tt> value is
     *      permitted, and indicates that the cause is nonexistent or
     *      unknown.)
     */
    public STSAdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
