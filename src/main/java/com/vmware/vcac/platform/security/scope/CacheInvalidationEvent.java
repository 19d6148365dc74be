package com.vmware.vcac.platform.security.scope;

import org.springframework.context.ApplicationEvent;

/**
 * Published when cached security contexts are stale (e.g. memberships or authorities changed); listeners clear
 * their caches.
 */
public class CacheInvalidationEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    /**
     * @param source the object that saw the change
     */
    public CacheInvalidationEvent(Object source) {
        super(source);
    }
}
