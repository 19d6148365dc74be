package com.vmware.vcac.platform.util;

/**
 * Array helpers.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * @return the given elements as an array
     */
    public static <T> T[] asArray(T... elements) {
        // Returns the varargs array itself: either the one Java built, or the caller's own array.
        return elements;
    }

    /**
     * @return true if the array is {@code null} or has no element
     */
    public static <T> boolean isNullOrEmpty(T[] array) {
        return array == null || array.length == 0;
    }
}
