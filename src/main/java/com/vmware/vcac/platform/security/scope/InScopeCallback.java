/*
 * Runs a callable with the given scope set in the thread-local holder, and clears it afterward
 * even when the callable throws.
 */
package com.vmware.vcac.platform.security.scope;

import java.util.concurrent.Callable;

public class InScopeCallback {
    public static <T> T executeInScope(String scope, Callable<T> callable) throws Exception {
        try {
            ThreadLocalScopeHolder.setScope(scope);
            return callable.call();
        } finally {
            ThreadLocalScopeHolder.clearScope();
        }
    }
}
