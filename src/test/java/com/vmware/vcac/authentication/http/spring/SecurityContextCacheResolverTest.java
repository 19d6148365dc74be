/*
 * Checks that SecurityContextCacheResolver hands out the cache of the SamlAuthenticationProvider
 * it is given, and that a CacheInvalidationEvent published in the context empties that cache. It
 * also checks that a resolver without a provider fails on afterPropertiesSet, while a provider
 * without a cache accepts the event without error.
 */
package com.vmware.vcac.authentication.http.spring;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vcac.authentication.context.Principal;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.platform.security.scope.CacheInvalidationEvent;
import com.vmware.vcac.platform.security.scope.SoftExpirableCache;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SecurityContextCacheResolverTest {

    @Test
    void resolverGivesTheProvidersCacheAndAnInvalidationEventClearsIt() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            SoftExpirableCache<RequestSecurityContext> cache = new SoftExpirableCache<>(10, 60_000, 60_000, 60_000);
            context.registerBean(SamlAuthenticationProvider.class, () -> {
                SamlAuthenticationProvider provider = new SamlAuthenticationProvider();
                provider.setRequestSecurityContextCache(cache);
                return provider;
            });
            // The resolver gets the provider bean from the same context, so resolver, provider and
            // the test all share the one cache instance.
            context.registerBean(SecurityContextCacheResolver.class, () -> {
                SecurityContextCacheResolver resolver = new SecurityContextCacheResolver();
                resolver.setAuthenticationProvider(context.getBean(SamlAuthenticationProvider.class));
                return resolver;
            });
            context.refresh();
            // The entry is added only after refresh, so the later null lookup can only come from
            // the invalidation event.
            cache.put("jane/acme", new RequestSecurityContext(new Tenant("acme"), new Principal("jane", "acme"),
                    null, false));

            // Even when called with null, the resolver returns a list holding only the provider's
            // cache.
            assertEquals(Collections.singletonList(cache),
                    context.getBean(SecurityContextCacheResolver.class).resolveCaches(null));
            // The provider receives the published event as an application listener, and afterwards
            // the entry is gone.
            context.publishEvent(new CacheInvalidationEvent(this));
            assertNull(cache.get("jane/acme"));
        }
    }

    @Test
    void resolverNeedsAProviderAndAProviderWithoutCacheIgnoresInvalidation() {
        assertThrows(IllegalArgumentException.class, new SecurityContextCacheResolver()::afterPropertiesSet);
        assertDoesNotThrow(() -> new SamlAuthenticationProvider().onApplicationEvent(new CacheInvalidationEvent(this)));
    }
}
