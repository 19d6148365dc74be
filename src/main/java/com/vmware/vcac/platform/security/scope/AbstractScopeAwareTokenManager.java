/*
 * Stores the current user's token and tenant per scope id, leaving storage to subclasses through
 * the find, save and delete hooks. A scope keeps the first token saved for it until clearScope
 * deletes it, so later saves return the same id without replacing the token. Capturing the token
 * reads the request security context provider, which must be set by autowiring or the setter
 * before any save.
 */
package com.vmware.vcac.platform.security.scope;

import com.vmware.vcac.authentication.context.RequestSecurityContextProvider;
import com.vmware.vcac.authentication.context.Tenant;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractScopeAwareTokenManager implements ScopeAwareTokenManager {

    @Autowired(required = false)
    private RequestSecurityContextProvider<?> requestSecurityContextProvider;

    @Override
    public String saveCurrentUserTokenInScope(String scopeId) {
        // A caller passing null gets back the generated UUID and must keep it to load or clear the
        // token later.
        if (scopeId == null) {
            // If the new scopeId is not set, a new one is generated
            scopeId = UUID.randomUUID().toString();
        }
        TokenHolder oldToken = findTokenHolder(scopeId);
        if (oldToken == null) {
            // only the first token saved for a scope is kept
            saveTokenHolder(scopeId, currentUserToken());
        }
        return scopeId;
    }

    public void setRequestSecurityContextProvider(RequestSecurityContextProvider<?> requestSecurityContextProvider) {
        this.requestSecurityContextProvider = requestSecurityContextProvider;
    }

    @Override
    public TokenHolder loadTokenForScope(String scopeId) {
        return findTokenHolder(scopeId);
    }

    @Override
    public void clearScope(String scopeId) {
        deleteTokenHolder(scopeId);
    }


    protected abstract TokenHolder findTokenHolder(String scopeId);

    protected abstract void saveTokenHolder(String scopeId, TokenHolder tokenHolder);

    protected abstract void deleteTokenHolder(String scopeId);


    /**
     * Pairs the credentials object with the security context's current tenant.
     */
    protected TokenHolder currentUserToken() {
        Object token = requestSecurityContextProvider.getCredentials();
        Tenant tenant = requestSecurityContextProvider.currentSecurityContext().getCurrentTenant();
        return new TokenHolder(tenant, token);
    }
}
