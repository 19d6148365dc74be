/*
 * Keeps one scope id per thread for code running inside InScopeCallback.
 */
package com.vmware.vcac.platform.security.scope;

import org.springframework.util.Assert;

/**
 * A thread-local scope/token id holder
 */
public class ThreadLocalScopeHolder {
    private static final ThreadLocal<String> scopeHolder = new ThreadLocal<String>();

    public static void clearScope() {
        scopeHolder.remove();
    }

    public static String getScope() {
        return scopeHolder.get();
    }

    public static void setScope(String scope) {
        // Null is rejected with an IllegalArgumentException; clearScope is the way to unset the
        // scope.
        Assert.notNull(scope, "Only non-null SecurityContext instances are permitted");
        scopeHolder.set(scope);
    }
}
