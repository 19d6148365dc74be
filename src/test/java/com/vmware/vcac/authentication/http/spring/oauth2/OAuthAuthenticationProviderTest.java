/*
 * Runs requests through ExceptionTranslationFilter wrapped around
 * OAuth2AuthenticationProcessingFilter. The filter's ProviderManager holds only an
 * OAuthAuthenticationProvider bean configured with the SSO endpoint. Bearer JWTs are built with
 * OAuthRoute.claims and signed with a chosen key. run sends a GET carrying the given Authorization
 * header and stores a fresh MockFilterChain in chain, so chain.getRequest() stays null when the
 * request was stopped. setUp builds the context for each test, and tearDown clears the thread's
 * security context and closes the application context.
 */
package com.vmware.vcac.authentication.http.spring.oauth2;

import static com.vmware.vcac.test.SsoFixture.CLIENT_ID;
import static com.vmware.vcac.test.SsoFixture.TENANT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.http.spring.SamlAuthenticationEntryPoint;
import com.vmware.vcac.stub.sso.OAuthRoute;
import com.vmware.vcac.stub.sso.SsoStubServer;
import com.vmware.vcac.test.SsoFixture;

import java.security.PrivateKey;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationProcessingFilter;
import org.springframework.security.web.access.ExceptionTranslationFilter;

class OAuthAuthenticationProviderTest {

   private static final SsoFixture sso = SsoFixture.get();
   private final SsoStubServer server = sso.server;
   private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
   private final OAuth2AuthenticationProcessingFilter filter = new OAuth2AuthenticationProcessingFilter();
   private final ExceptionTranslationFilter exceptionTranslation = new ExceptionTranslationFilter(
         new SamlAuthenticationEntryPoint());
   private MockFilterChain chain;

   @BeforeAll
   static void trustServer() {
      SsoFixture.trustServerByDefault();
   }

   @BeforeEach
   void setUp() throws Exception {
      // ssoEndpoint is set as a bean property. Without it, the withoutAnSsoAddress test shows the
      // provider refuses even a validly signed token.
      context.registerBean(OAuthAuthenticationProvider.class,
            bean -> bean.getPropertyValues().add("ssoEndpoint", sso.endpoint));
      context.refresh();
      filter.setTokenExtractor(new OAuthBearerTokenExtractor());
      filter.setAuthenticationManager(new ProviderManager(context.getBean(OAuthAuthenticationProvider.class)));
      // Called after both setters, because the filter validates its configured collaborators
      // there.
      filter.afterPropertiesSet();
   }

   @AfterEach
   void tearDown() {
      SecurityContextHolder.clearContext();
      context.close();
   }

   @Test
   void validTokenAuthenticatesItsUserInItsTenant() throws Exception {
      // A USER token for "user", valid for 600 s and signed with the server's key, yields a
      // non-solution context whose user, domain and tenant are all TENANT's.
      assertEquals(200, run(bearer(claims("user", "USER", 600), server.signingKeys().getPrivate())));
      Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
      assertTrue(authentication instanceof OAuthAuthorizedToken && authentication.isAuthenticated());
      RequestSecurityContext securityContext = ((OAuthAuthorizedToken) authentication).getRequestSecurityContext();
      assertEquals("user", securityContext.getCurrentUser().getName());
      assertEquals(TENANT, securityContext.getCurrentUser().getDomain());
      assertEquals(TENANT, securityContext.getCurrentTenant().getName());
      assertFalse(securityContext.isSolution());

      // The same route with CLIENT_ID and type SERVICE yields a solution context.
      run(bearer(claims(CLIENT_ID, "SERVICE", 600), server.signingKeys().getPrivate()));
      assertTrue(((OAuthAuthorizedToken) SecurityContextHolder.getContext().getAuthentication())
            .getRequestSecurityContext().isSolution());
   }

   @Test
   void expiredForgedAndForeignTokensAreRefused() throws Exception {
      PrivateKey key = server.signingKeys().getPrivate();
      // A lifetime of -60 s makes a token that expired a minute ago.
      assertEquals(401, run(bearer(claims("user", "USER", -60), key)));
      // This token is signed with the solution's key instead of the server's, so its signature
      // does not verify.
      assertEquals(401, run(bearer(claims("user", "USER", 600), sso.solutionKeys.getPrivate())));
      Map<String, Object> foreign = claims("user", "USER", 600);
      // Only the issuer claim changes, to a path under the same server, and that alone is enough
      // for refusal.
      foreign.put("iss", "https://localhost:" + server.port() + "/SAAS/t/" + TENANT + "/auth");
      assertEquals(401, run(bearer(foreign, key)));
      assertNull(chain.getRequest());
      assertNull(SecurityContextHolder.getContext().getAuthentication());
   }

   @Test
   void withoutAnSsoAddressNoTokenIsAccepted() throws Exception {
      // The setUp context is closed, and a provider with no ssoEndpoint replaces the original in
      // the filter's manager.
      context.close();
      AnnotationConfigApplicationContext noSso = new AnnotationConfigApplicationContext();
      noSso.registerBean(OAuthAuthenticationProvider.class);
      noSso.refresh();
      filter.setAuthenticationManager(new ProviderManager(noSso.getBean(OAuthAuthenticationProvider.class)));

      assertEquals(401, run(bearer(claims("user", "USER", 600), server.signingKeys().getPrivate())));
      assertNull(chain.getRequest());
      noSso.close();
   }

   @Test
   void bearerValueThatIsNotAJwtIsIgnored() throws Exception {
      // A bearer value that is not a JWT gets no 401 and no authentication. The request still
      // reaches the chain unauthenticated.
      assertEquals(200, run("Bearer opaque-token"));
      assertNotNull(chain.getRequest());
      assertNull(SecurityContextHolder.getContext().getAuthentication());
   }

   private int run(String authorization) throws Exception {
      MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/resource");
      request.addHeader("Authorization", authorization);
      MockHttpServletResponse response = new MockHttpServletResponse();
      chain = new MockFilterChain();
      // ExceptionTranslationFilter wraps the OAuth filter, so an authentication failure becomes a
      // 401 through SamlAuthenticationEntryPoint instead of an exception out of run.
      exceptionTranslation.doFilter(request, response, (req, res) -> filter.doFilter(req, res, chain));
      return response.getStatus();
   }

   private Map<String, Object> claims(String name, String type, long lifetimeSeconds) {
      // Only the subject name, principal type and lifetime vary. The tenant values and CLIENT_ID
      // stay fixed.
      return OAuthRoute.claims(server, TENANT, name, TENANT, CLIENT_ID, type, lifetimeSeconds);
   }

   private static String bearer(Map<String, Object> claims, PrivateKey key) {
      return "Bearer " + OAuthRoute.sign(claims, key);
   }
}
