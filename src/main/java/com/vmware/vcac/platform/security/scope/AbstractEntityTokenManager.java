/*
 * Maps each entity to a scope id through getScopeId and forwards token work to an optional
 * ScopeAwareTokenManager. Saving stores the current user's token under the entity's scope, and
 * releasing clears that scope. Both are skipped when no token manager is injected.
 * executeWithToken only sets the thread-local scope for the callable, so it runs either way.
 */
package com.vmware.vcac.platform.security.scope;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base functionality for EntityTokenManager<Entity> using a ScopeAwareTokenManager target ScopeId based
 * on Entity using abstract getScopeId(Entity)  method
 */
public abstract class AbstractEntityTokenManager<Entity> implements EntityTokenManager<Entity> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractEntityTokenManager.class);

    @Autowired(required = false)
    private ScopeAwareTokenManager tokenManager;

    @Override
    public void saveToken(Entity entity) {
        if (tokenManager != null) {
            String scopeId = getScopeId(entity);
            logger.debug("Saving token for scope {}", scopeId);
            tokenManager.saveCurrentUserTokenInScope(scopeId);
        }
    }

    @Override
    public <T> T executeWithToken(Entity entity, Callable<T> executable) throws Exception {
        String scopeId = getScopeId(entity);
        logger.debug("Executing statement within scope {}", scopeId);
        // The scope is cleared once the callable returns or throws, and any exception propagates
        // unchanged.
        return InScopeCallback.executeInScope(scopeId, executable);
    }

    @Override
    public void releaseToken(Entity entity) {
        if (tokenManager != null) {
            String scopeId = getScopeId(entity);
            logger.debug("Releasing token for scope {}", scopeId);
            tokenManager.clearScope(scopeId);
        }
    }

    protected abstract String getScopeId(Entity entity);

}
