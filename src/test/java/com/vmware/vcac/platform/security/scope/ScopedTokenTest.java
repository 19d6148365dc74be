/*
 * Checks that a token saved under a scope can be loaded again, that work runs inside that scope,
 * and that the token can be released. The calling user is taken from the Spring
 * SecurityContextHolder, which signIn fills and the @AfterEach hook clears. The first test wires
 * the real managers in a Spring context: EntityManager maps an entity to a scope id, saves the
 * signed-in user's token under it, runs a callable with ThreadLocalScopeHolder set to that scope
 * and then clears it. The other tests check how scope ids are chosen when none is given and that
 * the scope is cleared even when the callable throws.
 */
package com.vmware.vcac.platform.security.scope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vcac.authentication.context.Principal;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.authentication.http.context.GenericRequestSecurityContextProvider;
import com.vmware.vcac.authentication.http.spring.token.InternalTokenAuthorizedToken;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

class ScopedTokenTest {

    /** The caller's entity token manager: the scope of an entity is named after it. */
    static class EntityManager extends AbstractEntityTokenManager<String> {
        @Override
        protected String getScopeId(String entity) {
            // For example, the entity "order-7" maps to the scope "scope-order-7", which the tests
            // then look up directly.
            return "scope-" + entity;
        }
    }

    @AfterEach
    void clear() {
        // The security context is per thread, so without this a signed-in user would carry over
        // into the next test run on the same thread.
        SecurityContextHolder.clearContext();
    }

    private static void signIn(String tenant, String token) {
        // The principal's name is fixed; only the tenant and token string vary, and those two are
        // what the token managers store.
        RequestSecurityContext context = new RequestSecurityContext(new Tenant(tenant), new Principal("jane", tenant),
                null, false);
        SecurityContextHolder.getContext().setAuthentication(
                new InternalTokenAuthorizedToken(token, context, -1, Collections.emptyList()));
    }

    @Test
    void entityManagerSavesRunsInScopeAndReleasesTheCurrentUsersToken() throws Exception {
        // Registering the three classes lets Spring inject the context provider and the in-memory
        // token manager into EntityManager.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                GenericRequestSecurityContextProvider.class, InMemoryScopeAwareTokenManager.class,
                EntityManager.class)) {
            EntityManager entities = context.getBean(EntityManager.class);
            ScopeAwareTokenManager tokens = context.getBean(ScopeAwareTokenManager.class);
            signIn("acme", "token-1");

            entities.saveToken("order-7");
            TokenHolder saved = tokens.loadTokenForScope("scope-order-7");
            assertEquals(new Tenant("acme"), saved.getTenant());
            assertEquals("token-1", saved.getToken());
            // executeWithToken returns whatever the callable returns, here the scope that was
            // current while it ran.
            assertEquals("scope-order-7", entities.executeWithToken("order-7", ThreadLocalScopeHolder::getScope));
            assertNull(ThreadLocalScopeHolder.getScope());

            entities.releaseToken("order-7");
            assertNull(tokens.loadTokenForScope("scope-order-7"));
        }
    }

    @Test
    void scopeIdIsNewWhenNoneIsGivenAndTheFirstTokenOfAScopeIsKept() {
        InMemoryScopeAwareTokenManager tokens = new InMemoryScopeAwareTokenManager();
        tokens.setRequestSecurityContextProvider(new GenericRequestSecurityContextProvider<String>());
        signIn("acme", "token-1");
        // With a null scope id a new id is generated on every call, so two saves give two
        // different scopes.
        String first = tokens.saveCurrentUserTokenInScope(null);
        assertNotEquals(first, tokens.saveCurrentUserTokenInScope(null));

        signIn("other", "token-2");
        // Saving into a scope that already holds a token returns the same id but keeps the first
        // user's token and tenant, not the current user's.
        assertEquals(first, tokens.saveCurrentUserTokenInScope(first));
        assertEquals("token-1", tokens.loadTokenForScope(first).getToken());
        assertEquals(new Tenant("acme"), tokens.loadTokenForScope(first).getTenant());
    }

    @Test
    void scopeIsClearedWhenTheCallThrows() {
        // The callable sees its scope while it runs; after it throws, the scope must already be
        // cleared, otherwise later work on this thread would run in the wrong scope.
        assertThrows(IllegalStateException.class, () -> new EntityManager().executeWithToken("order-7", () -> {
            assertEquals("scope-order-7", ThreadLocalScopeHolder.getScope());
            throw new IllegalStateException("failed in scope");
        }));
        assertNull(ThreadLocalScopeHolder.getScope());
    }
}
