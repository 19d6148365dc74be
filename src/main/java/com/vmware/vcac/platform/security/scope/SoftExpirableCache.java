package com.vmware.vcac.platform.security.scope;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.springframework.cache.Cache;
import org.springframework.util.Assert;

/**
 * Soft reference based data source. Stores cached data wrapped with ExpirableValueWrapper (<T> T)
 * SoftExpirableCache is Thread safe.
 *
 * For retrieval the decision which values are in the cache is depending upon two factors - the expiration time of the
 * value and the size of the cache. All the elements which are expired are assume to be not in the cache. Then each
 * soft references in the cache is followed and in case the soft reference is not cleared by the GC it is assumed to
 * be valid.
 *
 */
public class SoftExpirableCache<T> implements Cache {

    private static final long CLEANUP_INTERVAL_IN_MILIS = TimeUnit.MINUTES.toMillis(2);

    private volatile long lastCacheCleanupTimeInMilis;

    private final LruCacheRequestSecurityContext<T> cacheStore;
    private final CacheExpirationPolicy cacheExpirationPolicy;

    /**
     * Constructor for cache values which expiration policy is defined upon constructor call.
     *
     * @param maxSize           maximum number of values in the cache.
     * @param timeToLiveInMilis default expiration time (from creation) for cache values (for explicitly added values
     *                          in the cache)
     * @param timeToIdleInMilis default expiration time (from last access / retrieval) for cache values (for explicitly
     *                          added values in the cache)
     * @param refreshPeriodInMilis default period in which cache value has to requested before expiration (for explicitly
     *                          added values in the cache)
     */
    public SoftExpirableCache(int maxSize, long timeToLiveInMilis, long timeToIdleInMilis, long refreshPeriodInMilis) {
        this.cacheStore = new LruCacheRequestSecurityContext<>(maxSize);
        this.cacheExpirationPolicy = new CacheExpirationPolicy(timeToLiveInMilis, timeToIdleInMilis, refreshPeriodInMilis);
        this.lastCacheCleanupTimeInMilis = System.currentTimeMillis();
    }

    /**
     * Retrieves ValueWrapper! It is recommended way to read the values from the cache, because the expiration is
     * handled for us. Also the getting the value is done with succeessful ValueWrapper#isExpired() check and then
     * setting of ValueWrapper#updateLastAccessTime() for non expired values.
     *
     * @param key key of the searched element - if null null is returned, if there no value under the key null is
     * returned.
     * @returns the ValueWrapper or null
     */
    @Override
    public synchronized ExpirableValueWrapper<T> get(Object key) {
        if (key == null) {
            return null;
        }

        SoftReference<ExpirableValueWrapper<T>> reference = cacheStore.get(key);
        ExpirableValueWrapper<T> cacheitem;

        if (reference != null && (cacheitem = reference.get()) != null && !cacheitem.isExpired()) {
            cacheitem.updateLastAccessTime();
            return cacheitem;
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <R> R get(Object key, Class<R> type) {
        ExpirableValueWrapper<T> cacheitem = get(key);
        if (cacheitem == null) {
            return null;
        }

        T value = cacheitem.get();
        if (type != null && !type.isInstance(value)) {
            throw new IllegalStateException(
                    "Cached value is not of required type [" + type.getName() + "]: " + value);
        }
        return (R) value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <R> R get(Object key, Callable<R> valueLoader) {
        ExpirableValueWrapper<T> cacheitem = get(key);
        if (cacheitem != null) {
            return (R) cacheitem.get();
        }
        R value;
        try {
            value = valueLoader.call();
        } catch (Exception e) {
            throw new ValueRetrievalException(key, valueLoader, e);
        }
        put(key, value);
        return value;
    }

    @Override
    public synchronized void put(Object key, Object value) {
        if (key == null || value == null) {
            return;
        }

        SoftReference<ExpirableValueWrapper<T>> reference = new SoftReference<>(
                new ExpirableValueWrapper(value, cacheExpirationPolicy)
        );
        cacheStore.put(key, reference);
        return;
    }

    public synchronized ValueWrapper putIfAbsent(Object key, Object value) {
        if (key == null || value == null) {
            return null;
        }

        ExpirableValueWrapper<T> cached = get(key);
        if (cached == null) {
            SoftReference<ExpirableValueWrapper<T>> reference = new SoftReference<>(
                    new ExpirableValueWrapper( value, cacheExpirationPolicy)
            );
            cacheStore.put(key, reference);
            return null;
        }
        return cached;
    }

    @Override
    public synchronized void evict(Object key) {
        cacheStore.remove(key);
    }

    @Override
    public synchronized void clear() {
        cacheStore.clear();
    }

    public synchronized void cleanUpExpired() {
        long now = System.currentTimeMillis();
        if (lastCacheCleanupTimeInMilis + CLEANUP_INTERVAL_IN_MILIS < now) {
            this.lastCacheCleanupTimeInMilis = now;

            Iterator<Map.Entry<Object, SoftReference<ExpirableValueWrapper<T>>>> itr = cacheStore.entrySet().iterator();
            while (itr.hasNext()) {
                if (cacheStore.isEntryExpired(itr.next().getValue(), now)) {
                    itr.remove();
                }
            }
        }
    }

    protected synchronized int size() {
        return cacheStore.size();
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public Map<Object, SoftReference<ExpirableValueWrapper<T>>> getNativeCache() {
        throw new UnsupportedOperationException();
    }

    public static class ExpirableValueWrapper<T> implements ValueWrapper {
        private final T cacheValue;
        private final long createTime;
        private volatile long lastAccessTime;
        private volatile long lastRefreshedTime;

        private final CacheExpirationPolicy cacheExpirationPolicy;

        private ExpirableValueWrapper(T cacheValue, CacheExpirationPolicy cacheExpirationPolicy) {
            super();
            this.cacheValue = cacheValue;
            this.createTime = System.currentTimeMillis();
            this.lastAccessTime = this.lastRefreshedTime = createTime;
            this.cacheExpirationPolicy = cacheExpirationPolicy;
        }

        private void updateLastAccessTime() {
            this.lastAccessTime = System.currentTimeMillis();
        }

        public boolean isExpired() {
            return isExpired(System.currentTimeMillis());
        }

        private boolean isExpired(long now) {
            return this.cacheExpirationPolicy.isExpired(createTime, lastAccessTime, now);
        }

        public synchronized boolean updateLastRefreshedTimeIfForRefresh() {
            long now = System.currentTimeMillis();
            if (this.cacheExpirationPolicy.isForRefresh(lastRefreshedTime, now)) {
                this.lastRefreshedTime = now;
                return true;
            }
            return false;
        }

        @Override
        public T get() {
            return cacheValue;
        }
    }

    private static final class CacheExpirationPolicy {
        private final long timeToLive;
        private final long timeToIdle;
        private final long refreshPeriod;

        private CacheExpirationPolicy(long timeToLive, long timeToIdle, long refreshPeriod) {
            Assert.isTrue(timeToLive > 1, "'timeToLive' must be positive number.");
            Assert.isTrue(timeToIdle > 1, "'timeToIdle' must be positive number.");
            Assert.isTrue(refreshPeriod > 1, "'refreshPeriod' must be positive number.");

            this.timeToLive = timeToLive;
            this.timeToIdle = timeToIdle;
            this.refreshPeriod = refreshPeriod;
        }

        private boolean isExpired(long createdTime, long lastAccessTime, long now) {
            return lastAccessTime + timeToIdle <= now || createdTime + timeToLive <= now;
        }

        public boolean isForRefresh(long lastRefreshedTime, long now) {
            return lastRefreshedTime + refreshPeriod <= now;
        }
    }

    private static class LruCacheRequestSecurityContext<T>
            extends LinkedHashMap<Object, SoftReference<ExpirableValueWrapper<T>>> {
        private static final long serialVersionUID = 1L;

        private final int maxSize;

        public LruCacheRequestSecurityContext(int maxSize) {
            super(maxSize + 1, .75F, true);
            this.maxSize = maxSize;
        }

        @Override
        public boolean removeEldestEntry(Map.Entry<Object, SoftReference<ExpirableValueWrapper<T>>> eldest) {
            return size() > maxSize || isEntryExpired(eldest.getValue(), System.currentTimeMillis());
        }

        private boolean isEntryExpired(SoftReference<ExpirableValueWrapper<T>> value, long now) {
            ExpirableValueWrapper<T> next;
            return (value == null || (next = value.get()) == null || next.isExpired(now));
        }
    }
}
