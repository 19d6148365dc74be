/*
 * Keeps token holders per scope id in one Spring cache, which serves as the storage behind the
 * base manager's find, save and delete hooks. The cache is looked up by name on every call. A
 * cache manager set through setCacheManager must therefore offer a cache under that name.
 */
package com.vmware.vcac.platform.security.scope;

import java.util.ArrayList;
import java.util.List;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.cache.support.SimpleCacheManager;

/**
 * Scope aware cache in memory,
 */
public class InMemoryScopeAwareTokenManager extends AbstractScopeAwareTokenManager {

    private static final String TOKEN_CACHE = "ScopedTokenCache";

    /**
     * The default manager holds one in-memory concurrent map cache.
     */
    private CacheManager cacheManager = new LocalSimpleCacheManager();

    private Cache getTokenCache() {
        return cacheManager.getCache(TOKEN_CACHE);

    }


    /**
     * Replaces the default in-memory cache manager.
     * @param cacheManager
     */
    public final void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    protected TokenHolder findTokenHolder(String scopeId) {
        Cache.ValueWrapper valueWrapper = getTokenCache().get(scopeId);
        // A null wrapper means nothing is stored under the scope id, so null is returned.
        if (valueWrapper != null) {
            return (TokenHolder) valueWrapper.get();
        }
        return null;
    }

    @Override
    protected void saveTokenHolder(String scopeId, TokenHolder tokenHolder) {
        getTokenCache().put(scopeId, tokenHolder);
    }

    @Override
    protected void deleteTokenHolder(String scopeId) {
        getTokenCache().evict(scopeId);
    }

    private static class LocalSimpleCacheManager extends SimpleCacheManager {
        public LocalSimpleCacheManager() {

            List<Cache> caches = new ArrayList<>();
            caches.add(new ConcurrentMapCache(TOKEN_CACHE));
            setCaches(caches);
            // Called by hand because no container initializes this instance; it registers the
            // cache list so getCache can find it.
            afterPropertiesSet();
        }
    }

}
