package com.vmware.vcac.authentication.http.spring.token;

import static com.vmware.vcac.test.SsoFixture.TENANT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcac.authentication.context.AuthoritiesContext;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.Subtenant;
import com.vmware.vcac.authentication.context.SubtenantRole;
import com.vmware.vcac.authentication.http.CafeTokenExtractor;
import com.vmware.vcac.authentication.http.OAuth2TokenExtractor;
import com.vmware.vcac.authentication.http.context.CafeMembershipProvider;
import com.vmware.vcac.authentication.http.context.GenericRequestSecurityContextProvider;
import com.vmware.vcac.authentication.http.context.PrincipalSecurityContext;
import com.vmware.vcac.authentication.http.spring.AbstractTokenAuthenticationToken;
import com.vmware.vcac.authentication.http.spring.BearerTokenAuthenticationFilter;
import com.vmware.vcac.authentication.http.spring.SamlAuthenticationEntryPoint;
import com.vmware.vcac.authentication.http.spring.SamlAuthorizedToken;
import com.vmware.vcac.authentication.http.spring.oauth2.OAuthAuthorizedToken;
import com.vmware.vcac.authentication.sts.SamlTokenService;
import com.vmware.vcac.example.ReceivingService;
import com.vmware.vcac.platform.rest.data.PrincipalId;
import com.vmware.vcac.platform.rest.data.tenant.MembershipContext;
import com.vmware.vcac.platform.security.scope.SoftExpirableCache;
import com.vmware.vcac.platform.service.config.ConfigurationData;
import com.vmware.vcac.stub.sso.OAuthRoute;
import com.vmware.vcac.test.SsoFixture;
import com.vmware.vim.sso.client.SamlToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.scheduling.SchedulingTaskExecutor;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.client.HttpClientErrorException;

class TokenAuthenticationProviderTest {

    /**
     * JUnit makes a new test instance per test, so the call counter starts at zero in each test
     * and survives the context swaps inside one.
     */
    private final Membership membership = new Membership();
    private GenericApplicationContext context;
    private MockFilterChain chain;

    @AfterEach
    void tearDown() {
        SecurityContextHolder.clearContext();
        // Only the last context that filter() created is closed here, so tests that build a second
        // one close the first themselves.
        context.close();
    }

    @Test
    void suiteTokenAuthenticatesAsInternalToken() throws Exception {
        // The text after "##" is an expiry in epoch milliseconds, here 60 s ahead, so the token is
        // still active when checked.
        membership.suite("suite", "internal##" + (System.currentTimeMillis() + 60000), "ROLE_A");
        InternalTokenAuthorizedToken token = (InternalTokenAuthorizedToken) authenticate(filter(null, null, null),
                "Bearer suite");
        assertTrue(token.isActive() && token.isAuthenticated());
        // "svc" is the user that Membership.suite writes into the context.
        assertEquals("svc", token.getSubject());
        RequestSecurityContext ctx = token.getRequestSecurityContext();
        assertEquals(TENANT, ctx.getCurrentTenant().getName());
        assertTrue(ctx.isSuite());
        // Index 1 because the membership lists the user first and then "group".
        assertEquals("group", ctx.getGroups().get(1).getName());
        Subtenant subtenant = ctx.getSubtenants().iterator().next();
        assertEquals("bg-1", subtenant.getId());
        assertEquals(Collections.singleton(new SubtenantRole("r-1", "Manager")), subtenant.getRoles());
        // The global authority ROLE_A and the authority SCOPED granted in bg-1 end up in one set.
        assertEquals(new HashSet<>(Arrays.asList("ROLE_A", "SCOPED")),
                AuthorityUtils.authorityListToSet(token.getAuthorities()));
        // Comes from the system property that filter() sets only while the context refreshes.
        assertEquals(Collections.singleton("feature-x"), ctx.getEnabledFeatures());
    }

    @Test
    void holderOfKeySamlAndOAuthTokens() throws Exception {
        SsoFixture sso = SsoFixture.get();
        SamlTokenService service = new SamlTokenService(new GenericRequestSecurityContextProvider<SamlToken>());
        service.setSolutionUserCertificateHandle(sso.solutionHandle);
        SamlToken saml = service.acquireActAsToken(TENANT, SsoFixture.USER, SsoFixture.USER_PASSWORD, sso.endpoint);
        // The membership answer carries the SAML XML gzipped and then Base64-encoded.
        membership.known.put("saml", Membership.context("user", null, gzipBase64(saml.toXml()), false));
        // Replacing the user name in the element text changes the signed content, so the signature
        // no longer matches and the token must be refused.
        membership.known.put("forged", Membership.context("user", null,
                gzipBase64(saml.toXml().replace(SsoFixture.USER + "<", SsoFixture.ADMIN + "<")), false));
        BearerTokenAuthenticationFilter filter = filter(new ReceivingService().samlTokenExtractor(sso.endpoint),
                null, null);
        SamlAuthorizedToken token = (SamlAuthorizedToken) authenticate(filter, "Bearer saml");
        assertEquals(saml.getId(), token.getToken().getId());
        assertTrue(token.isAuthenticated());
        assertFalse(token.getRequestSecurityContext().isSuite());
        assertEquals(401, run(filter, "Bearer forged").getStatus());
        // Closed here because the next filter() call replaces the field that tearDown closes.
        context.close();

        String jwt = OAuthRoute.sign(OAuthRoute.claims(sso.server, TENANT, "user", TENANT, SsoFixture.CLIENT_ID,
                "USER", 600), sso.server.signingKeys().getPrivate());
        membership.known.put("oauth", Membership.context("user", null, gzipBase64(jwt), false));
        OAuthAuthorizedToken oauth = (OAuthAuthorizedToken) authenticate(filter(new OAuth2TokenExtractor(), null,
                null), "Bearer oauth");
        assertEquals(jwt, oauth.getToken().getAccessToken());
        assertTrue(oauth.isAuthenticated());
    }

    @Test
    void unknownOrFailingMembershipAndOtherSchemes() throws Exception {
        // A membership answer with no current user must be refused.
        membership.known.put("no-user", new PrincipalSecurityContext(new MembershipContext(), null));
        BearerTokenAuthenticationFilter filter = filter(null, null, null);
        assertEquals(401, run(filter, "Bearer no-user").getStatus());
        assertEquals(401, run(filter, "Bearer expired").getStatus());
        assertNull(chain.getRequest());
        // The Basic scheme is not handled: the request passes through with no authentication.
        assertEquals(200, run(filter, "Basic dXNlcjpwYXNz").getStatus());
        assertNotNull(chain.getRequest());
        assertNull(current());

        ProviderManager manager = new ProviderManager(context.getBean(TokenAuthenticationProvider.class));
        // Going through the manager directly exposes the exception types: 404 from membership
        // gives CredentialsExpiredException and 400 gives AuthenticationServiceException.
        assertThrows(CredentialsExpiredException.class,
                () -> manager.authenticate(new TokenPreAuthenticatedAuthentication("expired")));
        assertThrows(AuthenticationServiceException.class,
                () -> manager.authenticate(new TokenPreAuthenticatedAuthentication("broken")));
    }

    @Test
    void cachedTokensAreReusedRebuiltAndRefreshed() throws Exception {
        // This internal token expires 300 ms after it is created.
        membership.suite("short", "internal##" + (System.currentTimeMillis() + 300), "ROLE_A");
        BearerTokenAuthenticationFilter filter = filter(null, new SoftExpirableCache<>(9, 60000, 60000, 60000), null);
        Authentication first = authenticate(filter, "Bearer short");
        // The second request is served from the cache: the same object is returned and membership
        // is asked only once.
        assertSame(first, authenticate(filter, "Bearer short"));
        assertEquals(1, membership.calls.get());

        // After 400 ms the 300 ms expiry has passed, so the cached token is inactive and the next
        // request rebuilds it with a second membership call.
        Thread.sleep(400);
        assertFalse(((InternalTokenAuthorizedToken) first).isActive());
        membership.suite("short", "internal", "ROLE_A");
        assertTrue(((InternalTokenAuthorizedToken) authenticate(filter, "Bearer short")).isActive());
        assertEquals(2, membership.calls.get());
        context.close();

        // Only the last cache argument changes, 5 instead of 60000, so the 20 ms sleep below is
        // enough to trigger a refresh. The executor runs that refresh on the calling thread, so it
        // has finished when authenticate returns.
        filter = filter(null, new SoftExpirableCache<>(9, 60000, 60000, 5), new ConcurrentTaskExecutor(Runnable::run));
        first = authenticate(filter, "Bearer short");
        membership.suite("short", "internal", "ROLE_B");
        Thread.sleep(20);
        // The stale entry is still served. Calls are 4: the two earlier ones, one for the new
        // first build and one for the refresh this request started.
        assertSame(first, authenticate(filter, "Bearer short"));
        assertEquals(4, membership.calls.get());
        // The next request gets the rebuilt entry carrying the new ROLE_B authority.
        Authentication refreshed = authenticate(filter, "Bearer short");
        assertNotSame(first, refreshed);
        assertTrue(AuthorityUtils.authorityListToSet(refreshed.getAuthorities()).contains("ROLE_B"));
    }

    @Test
    void afterPropertiesSetNeedsExtractorAndMembership() {
        TokenAuthenticationProvider noExtractor = new TokenAuthenticationProvider();
        noExtractor.setGroupsProvider(membership);
        // The extractor is checked by afterPropertiesSet. A provider with an extractor but no
        // membership fails at context refresh with the message below.
        assertThrows(IllegalArgumentException.class, noExtractor::afterPropertiesSet);

        context = new GenericApplicationContext();
        context.registerBean(TokenAuthenticationProvider.class, () -> {
            TokenAuthenticationProvider provider = new TokenAuthenticationProvider();
            provider.setCafeTokenExtractor(new OAuth2TokenExtractor());
            return provider;
        });
        BeanCreationException e = assertThrows(BeanCreationException.class, context::refresh);
        assertEquals("CafeMembershipProvider is mandatory", e.getMostSpecificCause().getMessage());
    }

    /** The filter, its provider a bean of a new Spring context (with the enabled feature "feature-x"). */
    private BearerTokenAuthenticationFilter filter(CafeTokenExtractor<?> extractor,
            SoftExpirableCache<AbstractTokenAuthenticationToken<?>> cache, SchedulingTaskExecutor executor)
            throws Exception {
        context = new GenericApplicationContext();
        // A null extractor falls back to OAuth2TokenExtractor.
        context.registerBean(CafeTokenExtractor.class, () -> extractor != null ? extractor : new OAuth2TokenExtractor());
        context.registerBean(TokenAuthenticationProvider.class, () -> {
            TokenAuthenticationProvider provider = new TokenAuthenticationProvider();
            provider.setGroupsProvider(membership);
            // The provider's supplier reads the extractor bean, so the extractor is registered
            // first.
            provider.setCafeTokenExtractor(context.getBean(CafeTokenExtractor.class));
            // A null cache or executor is passed on as is, and tests that pass null still
            // authenticate.
            provider.setSamlAuthorizedTokenCache(cache);
            provider.setTaskExecutor(executor);
            return provider;
        });
        // The property is read during refresh and removed in finally, so it cannot leak into other
        // tests while the features stay in the context.
        System.setProperty(ConfigurationData.ENABLED_FEATURES_PROPERTY, "feature-x");
        try {
            context.refresh();
        } finally {
            System.clearProperty(ConfigurationData.ENABLED_FEATURES_PROPERTY);
        }
        BearerTokenAuthenticationFilter filter = new BearerTokenAuthenticationFilter();
        filter.setAuthenticationManager(new ProviderManager(context.getBean(TokenAuthenticationProvider.class)));
        filter.setAuthenticationEntryPoint(new SamlAuthenticationEntryPoint());
        filter.afterPropertiesSet();
        return filter;
    }

    private MockHttpServletResponse run(BearerTokenAuthenticationFilter filter, String authorization)
            throws Exception {
        // Cleared so that current() shows only what this request authenticated.
        SecurityContextHolder.clearContext();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/resource");
        request.addHeader("Authorization", authorization);
        MockHttpServletResponse response = new MockHttpServletResponse();
        chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        return response;
    }

    private Authentication authenticate(BearerTokenAuthenticationFilter filter, String authorization)
            throws Exception {
        // Fails fast on a refused request before reading the holder.
        assertEquals(200, run(filter, authorization).getStatus());
        return current();
    }

    private static Authentication current() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    private static String gzipBase64(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are complete only after this
        // block.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The caller's membership service: answers for the tokens it knows, 404 for "expired", 400 for "broken". */
    static class Membership implements CafeMembershipProvider {
        final Map<String, PrincipalSecurityContext> known = new ConcurrentHashMap<>();
        /**
         * Counts every token lookup, including the ones that throw.
         */
        final AtomicInteger calls = new AtomicInteger();

        /**
         * Builds a suite context for user svc: the given global authority plus SCOPED in bg-1,
         * with the internal token gzipped and Base64-encoded.
         */
        void suite(String token, String internal, String authority) throws IOException {
            known.put(token, context("svc", new AuthoritiesContext(Arrays.asList(authority),
                    Collections.singletonMap("bg-1", Arrays.asList("SCOPED"))), gzipBase64(internal), true));
        }

        static PrincipalSecurityContext context(String user, AuthoritiesContext authorities, String token,
                boolean suite) {
            MembershipContext membership = new MembershipContext();
            membership.setTenant(TENANT);
            membership.setCurrentUserPrincipal(new PrincipalId(user, TENANT));
            // The user comes first and "group" second, which the index used in the tests relies
            // on.
            membership.setPrincipals(Arrays.asList(new PrincipalId(user, TENANT), new PrincipalId("group", TENANT)));
            membership.setSubtenants(Collections.singletonList(new com.vmware.vcac.platform.rest.data.tenant.Subtenant(
                    "bg-1", "Business group", Collections.singletonList(
                            new com.vmware.vcac.platform.rest.data.tenant.SubtenantRole("r-1", "Manager")))));
            return new PrincipalSecurityContext(membership, authorities, token, false, suite);
        }

        @Override
        public PrincipalSecurityContext findPrincipalSecurityContext(String token) {
            calls.incrementAndGet();
            if (token.equals("expired") || token.equals("broken")) {
                // "expired" answers 404 and "broken" answers 400, each with no headers or body.
                throw HttpClientErrorException.create(token.equals("expired") ? HttpStatus.NOT_FOUND
                        : HttpStatus.BAD_REQUEST, token, null, null, null);
            }
            // An unknown token yields null.
            return known.get(token);
        }

        @Override
        public MembershipContext findPrincipalsMembership(String tenant, Collection<PrincipalId> sec,
                PrincipalId user) {
            // The lookups below are never used by these tests and answer null.
            return null;
        }

        @Override
        public PrincipalSecurityContext findPrincipalSecurityContext(String tenant, Collection<PrincipalId> sec,
                PrincipalId user) {
            return null;
        }

        @Override
        public Collection<PrincipalId> findCustomGroups(String tenant, Collection<PrincipalId> sec) {
            return null;
        }

        @Override
        public Collection<Subtenant> findSubtenants(String tenant, Collection<PrincipalId> sec) {
            return null;
        }
    }
}
