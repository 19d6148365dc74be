/*
 * Checks the generic and the SAML request security context providers against the Authentication in
 * Spring's SecurityContextHolder. With a matching authorized token, each hands back that token's
 * security context, credentials, principal id and tenant id. With no authentication, or one of an
 * unrelated kind, both return null for context and credentials and throw ForbiddenAccessException
 * for principal and tenant. The holder is thread-bound, so clear() empties it after each test.
 */
package com.vmware.vcac.authentication.http.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vcac.authentication.context.Principal;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.authentication.http.spring.SamlAuthorizedToken;
import com.vmware.vcac.authentication.http.spring.token.InternalTokenAuthorizedToken;
import com.vmware.vcac.platform.security.ForbiddenAccessException;
import com.vmware.vim.sso.client.SamlToken;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

class RequestSecurityContextProviderTest {

  /**
   * One shared context for tenant acme and principal jane in domain acme.example. Tests compare it
   * by identity, so the providers must return this very instance.
   */
  private static final RequestSecurityContext CONTEXT = new RequestSecurityContext(new Tenant("acme"),
    new Principal("jane", "acme.example"), null, false);

  /** A token the providers only hand back. */
  private static final SamlToken SAML_TOKEN = (SamlToken) Proxy.newProxyInstance(
    SamlToken.class.getClassLoader(), new Class<?>[] {SamlToken.class}, (proxy, method, args) -> {
      // Every call on the proxy throws, so the tests would fail if a provider did anything with
      // the token besides returning it.
      throw new UnsupportedOperationException(method.getName());
    });

  @AfterEach
  void clear() {
    SecurityContextHolder.clearContext();
  }

  /**
   * Replaces whatever authentication the current thread's context holds. The first test relies on
   * this to switch from the internal token to the SAML token.
   */
  private static void authenticate(Authentication authentication) {
    SecurityContextHolder.getContext().setAuthentication(authentication);
  }

  @Test
  void providersGiveTheContextCredentialsPrincipalAndTenantOfTheCurrentAuthentication() {
    GenericRequestSecurityContextProvider<String> generic = new GenericRequestSecurityContextProvider<>();
    // The generic provider returns the internal token string as credentials. The principal id is
    // the bare name jane, without the domain, and the tenant id is acme.
    authenticate(new InternalTokenAuthorizedToken("internal-token", CONTEXT, -1, Collections.emptyList()));
    assertSame(CONTEXT, generic.currentSecurityContext());
    assertEquals("internal-token", generic.getCredentials());
    assertEquals("jane", generic.getPrincipalId());
    assertEquals("acme", generic.getTenantId());

    // The SAML provider returns the SamlToken instance itself as credentials, checked by identity.
    SamlRequestSecurityContextProvider saml = new SamlRequestSecurityContextProvider();
    authenticate(new SamlAuthorizedToken(SAML_TOKEN, CONTEXT, Collections.emptyList()));
    assertSame(CONTEXT, saml.currentSecurityContext());
    assertSame(SAML_TOKEN, saml.getCredentials());
    assertEquals("jane", saml.getPrincipalId());
    assertEquals("acme", saml.getTenantId());
  }

  /**
   * With "none" the holder stays empty, because it was cleared after the previous test. With
   * "other kind" it holds a username and password token, which neither provider accepts.
   */
  @ParameterizedTest
  @ValueSource(strings = {"none", "other kind"})
  void noOrAnotherKindOfAuthenticationGivesNullAndForbidsPrincipalAndTenant(String authentication) {
    if (authentication.equals("other kind")) {
      authenticate(new UsernamePasswordAuthenticationToken("jane", "secret", Collections.emptyList()));
    }
    GenericRequestSecurityContextProvider<String> generic = new GenericRequestSecurityContextProvider<>();
    SamlRequestSecurityContextProvider saml = new SamlRequestSecurityContextProvider();
    // A missing context gives null for context and credentials, but the principal and tenant ids
    // are refused with an exception instead of null.
    assertNull(generic.currentSecurityContext());
    assertNull(generic.getCredentials());
    assertThrows(ForbiddenAccessException.class, generic::getPrincipalId);
    assertThrows(ForbiddenAccessException.class, generic::getTenantId);
    assertNull(saml.currentSecurityContext());
    assertNull(saml.getCredentials());
    assertThrows(ForbiddenAccessException.class, saml::getPrincipalId);
    assertThrows(ForbiddenAccessException.class, saml::getTenantId);
  }
}
