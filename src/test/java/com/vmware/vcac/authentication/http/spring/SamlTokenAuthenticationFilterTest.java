/*
 * Each test first calls receive to start a receiving Spring context, then signs requests with an
 * Authentication from SamlTokenService or with hand-built assertions. It passes them through
 * handle and inspects the response together with the security context the filters left in
 * SecurityContextHolder. contextsBuilt counts calls to the registered CafeTenantProvider, and the
 * tests read it as the number of request security contexts built, with and without a
 * SoftExpirableCache. tearDown closes the receiver and clears the thread-bound security context,
 * so one test's authentication never leaks into the next.
 */
package com.vmware.vcac.authentication.http.spring;

import static com.vmware.vcac.test.SsoFixture.SOLUTION;
import static com.vmware.vcac.test.SsoFixture.TENANT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcac.authentication.context.Principal;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.authentication.http.context.CafeTenantProvider;
import com.vmware.vcac.authentication.http.context.SamlRequestSecurityContextProvider;
import com.vmware.vcac.authentication.http.tenancy.TenancyContextFilter;
import com.vmware.vcac.authentication.sso.client.SamlRestClientAuthenticationProvider;
import com.vmware.vcac.authentication.sso.client.SignableRequest;
import com.vmware.vcac.authentication.sts.SamlTokenService;
import com.vmware.vcac.example.ReceivingService;
import com.vmware.vcac.platform.rest.client.authentication.Authentication;
import com.vmware.vcac.platform.security.scope.SoftExpirableCache;
import com.vmware.vcac.stub.sso.SamlAssertion;
import com.vmware.vcac.stub.sso.StubCertificates;
import com.vmware.vcac.test.SsoFixture;
import com.vmware.vim.sso.http.SignatureAlgorithm;
import com.vmware.vim.sso.http.impl.AuthCalculatorImpl;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.HttpPost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * HoK-signed requests from SamlTokenService through a receiving service's filter chain (ReceivingService).
 */
class SamlTokenAuthenticationFilterTest {

    private static final URI ITEMS = URI.create("https://localhost:8443/catalog-service/api/items?page=1");
    private static final byte[] BODY = "{\"name\":\"item\"}".getBytes(StandardCharsets.UTF_8);
    /**
     * This is the body the receiving service answers for the act-as user. The REST client provider
     * test expects the same string, which shows the delegated call carries that user's context.
     */
    private static final String USER_CONTEXT = "user user@vsphere.local, tenant vsphere.local, authorities [CATALOG_USER]";

    private final SsoFixture sso = SsoFixture.get();
    /**
     * JUnit creates a new test instance per test by default, so settings applied to tokens, such
     * as the chunk size, do not carry over between tests.
     */
    private final SamlTokenService tokens = new SamlTokenService(new SamlRequestSecurityContextProvider());
    private final AtomicInteger contextsBuilt = new AtomicInteger();
    private AnnotationConfigApplicationContext receiver;

    /** Starts the receiving service, with a context cache of that refresh period (none for 0). */
    private void receive(long refreshMillis) {
        // The solution certificate handle is set here because every test calls receive before
        // asking tokens for any token.
        tokens.setSolutionUserCertificateHandle(sso.solutionHandle);
        receiver = ReceivingService.context(sso.endpoint);
        // The provider returns the tenant it is given unchanged, so it only counts builds and does
        // not alter the contexts that result.
        receiver.registerBean(CafeTenantProvider.class, () -> tenant -> {
            contextsBuilt.incrementAndGet();
            return tenant;
        });
        // With 0, no SoftExpirableCache bean exists and each request builds its own context. A
        // positive value registers a cache whose last argument is refreshMillis, while the other
        // three arguments stay fixed across tests.
        if (refreshMillis > 0) {
            receiver.registerBean(SoftExpirableCache.class,
                    () -> new SoftExpirableCache<RequestSecurityContext>(10, 60_000, 60_000, refreshMillis));
        }
        // Refresh runs last so the tenant provider and the optional cache are part of the context
        // when its filters are created.
        receiver.refresh();
    }

    @AfterEach
    void tearDown() {
        // Closing the receiver also stops its ThreadPoolTaskExecutor and any background refresh
        // tasks.
        receiver.close();
        SecurityContextHolder.clearContext();
    }

    @Test
    void requestsSignedForASolutionAndForAUserAreAuthenticated() throws Exception {
        receive(0);
        String tenant = "issuer-tenant";
        sso.server.addTenant(tenant);
        sso.server.addSolution(tenant, SOLUTION, sso.solutionCertificate);
        tokens.setTokenAuthHeaderChunkSize(500);

        // The issuing tenant is registered only for this test, so the tenant and principal domain
        // checked below can only come from the signed token.
        assertEquals(200, post(tokens.localSolutionAuthentication(new Tenant(tenant), sso.endpoint), BODY).getStatus());
        // The filter leaves a SamlAuthorizedToken in SecurityContextHolder, and its request
        // security context is the very instance that current() returns.
        SamlAuthorizedToken authorized = (SamlAuthorizedToken) SecurityContextHolder.getContext().getAuthentication();
        RequestSecurityContext solution = current();
        assertSame(authorized.getRequestSecurityContext(), solution);
        assertEquals(new Principal(SOLUTION, tenant), solution.getCurrentUser());
        assertEquals(tenant, solution.getCurrentTenant().getName());
        assertTrue(solution.isSolution());

        // This PUT uses the user's act-as token. The resulting context is not a solution, its
        // groups include "users" in TENANT, and its delegation chain holds exactly the solution in
        // TENANT.
        assertEquals(USER_CONTEXT, put(user()).getContentAsString());
        RequestSecurityContext user = current();
        assertFalse(user.isSolution());
        assertTrue(user.getGroups().contains(new Principal("users", TENANT)));
        assertEquals(Collections.singletonList(new Principal(SOLUTION, TENANT)), user.getDelegationChain());
    }

    @Test
    void refusedRequestsGet401AndDoNotReachTheService() throws Exception {
        receive(0);
        Authentication solution = tokens.localSolutionAuthentication(new Tenant(TENANT), sso.endpoint);
        // The signature covers BODY, but a different body is sent, so the check fails.
        assertRefused(post(solution, "{\"name\":\"other\"}".getBytes(StandardCharsets.UTF_8)));

        HttpPost post = new HttpPost(ITEMS);
        solution.postProcessRequest(post, BODY);
        // The identical signed request is handled twice. The first is accepted and the replay is
        // refused.
        assertEquals(200, handle(ReceivingService.request(post, BODY)).getStatus());
        assertRefused(handle(ReceivingService.request(post, BODY)));

        // There are three hand-signed assertions. The first is signed by a new unrelated key, and
        // the second has a window that ended an hour ago (two hours to one hour in the past). The
        // third is a user assertion built with false and no certificate, unlike the solution's.
        long now = System.currentTimeMillis();
        long hour = TimeUnit.HOURS.toMillis(1);
        PrivateKey sts = sso.server.signingKeys().getPrivate();
        SamlAssertion solutionAssertion = new SamlAssertion(SOLUTION + "@" + TENANT, Collections.<String>emptyList(),
                true, sso.solutionCertificate);
        assertRefused(signedWith(solutionAssertion, now - hour, now + hour, StubCertificates.newKeyPair().getPrivate()));
        assertRefused(signedWith(solutionAssertion, now - 2 * hour, now - hour, sts));
        assertRefused(signedWith(new SamlAssertion(SsoFixture.USER, Collections.singletonList(SsoFixture.USER_GROUP),
                false, null), now - hour, now + hour, sts));

        // A request with no Authorization values reaches the service as "anonymous" and leaves no
        // authentication on the thread.
        assertEquals("anonymous",
                handle(ReceivingService.request("POST", ITEMS, BODY, Collections.<String>emptyList())).getContentAsString());
        assertNull(SecurityContextHolder.getContext().getAuthentication());
    }

    @Test
    void aUsersContextIsCachedAndRenewedInTheBackground() throws Exception {
        receive(1000);
        Authentication user = user();
        put(user);
        RequestSecurityContext first = current();
        // The second request is served from the cache. The provider still runs only once, though
        // current() now yields a different RequestSecurityContext instance for the same user.
        put(user);
        assertNotSame(first, current());
        assertEquals(first.getCurrentUser(), current().getCurrentUser());
        assertEquals(1, contextsBuilt.get());

        // Solution requests do not reuse a cached context, so two posts raise the count from 1 to
        // 3.
        Authentication solution = tokens.localSolutionAuthentication(new Tenant(TENANT), sso.endpoint);
        post(solution, BODY);
        post(solution, BODY);
        assertEquals(3, contextsBuilt.get());

        // After 1100 ms, past the 1000 ms refresh period, the user's request is still answered
        // with the right context. Shutting the executor down and awaiting termination waits for
        // the background rebuild it started, after which the count is 4.
        Thread.sleep(1100);
        assertEquals(USER_CONTEXT, put(user).getContentAsString());
        ThreadPoolExecutor executor = receiver.getBean(ThreadPoolTaskExecutor.class).getThreadPoolExecutor();
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(4, contextsBuilt.get());
    }

    @Test
    void withoutACacheEachRequestBuildsItsContext() throws Exception {
        receive(0);
        Authentication user = user();
        put(user);
        put(user);
        // Without a cache, two identical user requests build two contexts, where the cached test
        // built one.
        assertEquals(2, contextsBuilt.get());
    }

    @Test
    void restClientAuthenticationSignsForTheCurrentUser() throws Exception {
        receive(0);
        put(user());
        // The provider signs for whatever user the previous PUT left on this thread, so the
        // response is that user's context and not the solution's.
        SamlRestClientAuthenticationProvider provider = new SamlRestClientAuthenticationProvider(sso.solutionHandle);
        provider.setSecurityContextProvider(new SamlRequestSecurityContextProvider());
        assertEquals(USER_CONTEXT, post(provider.getAuthentication(), BODY).getContentAsString());
    }

    /** The user's act-as token, through propagatingAuthenticationWithDelegationFor. */
    private Authentication user() {
        return tokens.propagatingAuthenticationWithDelegationFor(
                tokens.acquireUserToken(TENANT, SsoFixture.USER, SsoFixture.USER_PASSWORD, sso.endpoint), null, sso.endpoint);
    }

    /** A POST signed for {@link #BODY} (the HttpRequest overload) that carries {@code sent}. */
    private MockHttpServletResponse post(Authentication authentication, byte[] sent) throws Exception {
        HttpPost post = new HttpPost(ITEMS);
        authentication.postProcessRequest(post, BODY);
        return handle(ReceivingService.request(post, sent));
    }

    /** A PUT signed through the HttpHeaders overload. */
    private MockHttpServletResponse put(Authentication authentication) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        authentication.postProcessRequest(ITEMS, "PUT", headers, BODY);
        // Only the Authorization values written into headers are forwarded, with BODY as the body.
        return handle(ReceivingService.request("PUT", ITEMS, BODY, headers.get(HttpHeaders.AUTHORIZATION)));
    }

    /** A POST signed with the solution's key for an assertion signed by {@code signer}. */
    private MockHttpServletResponse signedWith(SamlAssertion assertion, long notBefore, long notOnOrAfter,
            PrivateKey signer) throws Exception {
        String xml = assertion.sign(sso.server.metadataUrl(TENANT), new Date(notBefore), new Date(notOnOrAfter), signer);
        // The request itself is signed with the solution's own private key, so only the
        // assertion's signer and validity window decide the outcome.
        String[] authorization = new AuthCalculatorImpl(SignatureAlgorithm.RSA_SHA512, 4096)
                .computeToken(new SignableRequest(ITEMS, "POST", BODY), sso.solutionKeys.getPrivate(), xml);
        return handle(ReceivingService.request("POST", ITEMS, BODY, Arrays.asList(authorization)));
    }

    private MockHttpServletResponse handle(MockHttpServletRequest request) throws Exception {
        // Every request goes through the receiver's configured chain, so receive must have been
        // called first.
        return ReceivingService.handle(receiver, request);
    }

    @Test
    void theServiceReadsTheSignedBodyAfterTheFilters() throws Exception {
        receive(0);
        HttpPost post = new HttpPost(ITEMS);
        tokens.localSolutionAuthentication(new Tenant(TENANT), sso.endpoint).postProcessRequest(post, BODY);
        MockHttpServletResponse response = new MockHttpServletResponse();
        HttpServlet readsBody = new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse answer) throws IOException {
                answer.getWriter().print(request.getReader().readLine());
            }
        };

        // MockFilterChain runs TenancyContextFilter, then SamlTokenAuthenticationFilter, then the
        // servlet. The body the filters read to check the signature must still be readable by the
        // servlet.
        new MockFilterChain(readsBody, receiver.getBean(TenancyContextFilter.class),
                receiver.getBean(SamlTokenAuthenticationFilter.class))
                .doFilter(ReceivingService.request(post, BODY), response);

        // BODY has no newline, so the single readLine returns the whole body.
        assertEquals(new String(BODY, StandardCharsets.UTF_8), response.getContentAsString());
    }

    private static RequestSecurityContext current() {
        // This reads the context the last handled request left on the current thread; the tests
        // compare instances obtained through it.
        return new SamlRequestSecurityContextProvider().currentSecurityContext();
    }

    /**
     * A refused request must get a 401 with an empty body, never reach the service, and leave no
     * authentication on the thread.
     */
    private static void assertRefused(MockHttpServletResponse response) throws Exception {
        assertEquals(401, response.getStatus());
        assertEquals("", response.getContentAsString());
        assertNull(SecurityContextHolder.getContext().getAuthentication());
    }
}
