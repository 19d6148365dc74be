/*
 * Supplies Spring's caching interceptor with the request security context cache held by a SAML
 * authentication provider. The provider has to be set before afterPropertiesSet runs; that method
 * fetches the cache once, and every later resolution returns that same instance.
 */
package com.vmware.vcac.authentication.http.spring;

import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.platform.security.scope.SoftExpirableCache;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.cache.Cache;
import org.springframework.cache.interceptor.CacheOperationInvocationContext;
import org.springframework.cache.interceptor.CacheResolver;
import org.springframework.util.Assert;

/**
 * Cache resolver backed with soft expirable cache which is stored in the corresponding
 * authentication provider instance.
 */
public class SecurityContextCacheResolver
        implements CacheResolver, InitializingBean {

    private BaseSamlAuthenticationProvider authenticationProvider;
    private SoftExpirableCache<RequestSecurityContext> requestSecurityContextCache;

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(authenticationProvider, "Authentication provider must not be null");
        // Fetched once at startup, so if the provider replaces its cache later, this resolver
        // keeps the old one.
        requestSecurityContextCache = authenticationProvider.getRequestSecurityContextCache();
    }

    public void setAuthenticationProvider(BaseSamlAuthenticationProvider authenticationProvider) {
        this.authenticationProvider = authenticationProvider;
    }

    @Override
    public Collection<? extends Cache> resolveCaches(CacheOperationInvocationContext<?> context) {
        // Ignores the invocation context: each cached operation resolves to this single cache,
        // inside a one-element list.
        return Arrays.asList(requestSecurityContextCache);
    }
}
