package com.vmware.vcac.platform.security.scope;

/**
 * Stores the token of the current user under a scope id, so that later actions can be executed
 * in the context (security authentication principal) from which the action originated,
 * not in the current authentication context.
 */
public interface ScopeAwareTokenManager {
    public String saveCurrentUserTokenInScope(String scopeId);

    public TokenHolder loadTokenForScope(String scopeId);

    public void clearScope(String scopeId);
}
