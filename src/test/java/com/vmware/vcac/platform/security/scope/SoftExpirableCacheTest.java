/*
 * Checks SoftExpirableCache's limits one at a time, passing LONG for the limits a test does not
 * exercise. The constructor takes, in order, the maximum size, the time to live, the time to idle
 * and the refresh period, all in milliseconds except the size. The timing tests use Thread.sleep
 * with margins of at least 50 ms around each limit. They also cover removal of the least recently
 * used entry, putIfAbsent, typed reads and loading reads.
 */
package com.vmware.vcac.platform.security.scope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.cache.Cache;
import org.springframework.test.util.ReflectionTestUtils;

class SoftExpirableCacheTest {

    /**
     * 60,000 ms, long enough that an unused limit never triggers during a test.
     */
    private static final long LONG = 60_000;

    @Test
    void valueExpiresAfterItsTimeToLiveEvenWhenRead() throws Exception {
        SoftExpirableCache<String> cache = new SoftExpirableCache<>(10, 500, LONG, LONG);
        cache.put("k", "v");
        Thread.sleep(200);
        assertEquals("v", cache.get("k").get());
        Thread.sleep(400);
        // The read at about 200 ms does not extend the 500 ms time to live, so by about 600 ms the
        // value is gone.
        assertNull(cache.get("k"));
    }

    @Test
    void readingAValueKeepsItPastItsTimeToIdleUntilItIsLeftIdle() throws Exception {
        SoftExpirableCache<String> cache = new SoftExpirableCache<>(10, LONG, 500, LONG);
        cache.put("k", "v");
        Thread.sleep(300);
        assertNotNull(cache.get("k"));
        Thread.sleep(300);
        assertNotNull(cache.get("k"));
        Thread.sleep(600);
        // Reads at about 300 ms and 600 ms each come within 500 ms of the previous access; the
        // next 600 ms gap exceeds the idle time.
        assertNull(cache.get("k"));
    }

    @Test
    void leastRecentlyUsedValueIsDroppedBeyondTheSize() {
        SoftExpirableCache<String> cache = new SoftExpirableCache<>(2, LONG, LONG, LONG);
        cache.put("a", "1");
        cache.put("b", "2");
        // Reading "a" makes "b" the least recently used, so putting "c" into a cache of size 2
        // drops "b".
        cache.get("a");
        cache.put("c", "3");
        assertNotNull(cache.get("a"));
        assertNull(cache.get("b"));
        assertNotNull(cache.get("c"));
    }

    @Test
    void valueIsForRefreshOncePerRefreshPeriod() throws Exception {
        SoftExpirableCache<String> cache = new SoftExpirableCache<>(10, LONG, LONG, 200);
        cache.put("k", "v");
        SoftExpirableCache.ExpirableValueWrapper<String> value = cache.get("k");
        // Immediately after the put the 200 ms refresh period has not passed; after 250 ms the
        // first check returns true and resets the time, so the next check returns false again.
        assertFalse(value.updateLastRefreshedTimeIfForRefresh());
        Thread.sleep(250);
        assertTrue(value.updateLastRefreshedTimeIfForRefresh());
        assertFalse(value.updateLastRefreshedTimeIfForRefresh());
    }

    @Test
    void cleanUpRemovesExpiredValuesAtMostEveryCleanupInterval() throws Exception {
        SoftExpirableCache<String> cache = new SoftExpirableCache<>(10, 100, LONG, LONG);
        cache.put("a", "1");
        cache.put("b", "2");
        Thread.sleep(150);
        // Both values are past their 100 ms time to live, but this pass is skipped because the
        // cleanup interval since the last cleanup has not yet elapsed.
        cache.cleanUpExpired();
        assertEquals(2, cache.size());
        // Setting the last cleanup time to 0 makes the interval appear long past, so the next call
        // really removes the expired entries.
        ReflectionTestUtils.setField(cache, "lastCacheCleanupTimeInMilis", 0L);
        cache.cleanUpExpired();
        assertEquals(0, cache.size());
    }

    @Test
    void putIfAbsentKeepsThePresentValue() {
        SoftExpirableCache<String> cache = new SoftExpirableCache<>(10, LONG, LONG, LONG);
        assertNull(cache.putIfAbsent("k", "first"));
        // When a value is already present, putIfAbsent returns that value in its wrapper and
        // leaves it unchanged.
        assertEquals("first", cache.putIfAbsent("k", "second").get());
        assertEquals("first", cache.get("k").get());
    }

    @Test
    void typedAndLoadingReads() {
        SoftExpirableCache<Object> cache = new SoftExpirableCache<>(10, LONG, LONG, LONG);
        cache.put("k", "v");
        assertEquals("v", cache.get("k", String.class));
        assertNull(cache.get("missing", String.class));
        // A value stored as a String, read as Integer, throws IllegalStateException, while a
        // missing key reads as null.
        assertThrows(IllegalStateException.class, () -> cache.get("k", Integer.class));

        // The loader runs only for a missing key and its result is stored; a loader that throws is
        // reported as Cache.ValueRetrievalException.
        assertEquals("v", cache.get("k", () -> "loaded"));
        assertEquals("loaded", cache.get("l", () -> "loaded"));
        assertEquals("loaded", cache.get("l").get());
        assertThrows(Cache.ValueRetrievalException.class, () -> cache.get("m", () -> {
            throw new IllegalStateException("cannot load");
        }));
    }
}
