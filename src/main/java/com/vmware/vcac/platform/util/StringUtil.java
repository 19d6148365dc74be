package com.vmware.vcac.platform.util;

/**
 * String checks.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return true if the string is {@code null}, empty or only white space
     */
    public static boolean isBlank(String value) {
        // trim drops only characters up to U+0020, so a non-breaking space still counts as
        // content.
        return value == null || value.trim().isEmpty();
    }

    /**
     * @return true if the string is {@code null} or empty
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
