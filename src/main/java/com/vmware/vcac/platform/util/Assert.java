package com.vmware.vcac.platform.util;

/**
 * Argument checks.
 */
public final class Assert {

    private Assert() {
    }

    /**
     * @throws IllegalArgumentException with the given message if the object is {@code null}
     */
    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
