package com.vmware.vcac.platform.security.scope;

import java.util.concurrent.Callable;

/**
 * Entity Token Manager provides the functionality of saving the current authentication context (assumed a user context)
 * in a scope and then executing code according (tenancy and user details) to this context
 * The scope is defined using an entity.
 * @param <Entity>
 */
public interface EntityTokenManager<Entity> {

    /**
     * Save the authentication details of the currently logged in user. The user is identified using the Entity,
     * The Entity could be a web session  or and id corresponding to a user request
     * @param entity
     */
    void saveToken(Entity entity);

    /**
     * Run all the code within the Callback in the scope identified by the Entity.
     * @param entity
     * @param callback
     * @param <T>
     * @return the result of the callback
     */
    <T> T executeWithToken(Entity entity, Callable<T> callback) throws Exception;

    /**
     * Releases the token associated with an entity.
     * @param entity
     */
    void releaseToken(Entity entity);
}
