/*
 * Wraps an OAuthToken together with a request security context and granted authorities through the
 * generic token base class. Authentication status is recomputed on each check from the validity of
 * the token's suite token, so the same instance can stop reporting authenticated over time.
 */
package com.vmware.vcac.authentication.http.spring.oauth2;

import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.http.spring.AbstractTokenAuthenticationToken;
import com.vmware.vcac.authentication.oauth.support.OAuthUtils;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * OAuth authentication token that contains a token as a principal.
 */
public class OAuthAuthorizedToken extends AbstractTokenAuthenticationToken<OAuthToken> {
   private static final long serialVersionUID = 1L;

   public OAuthAuthorizedToken(OAuthToken token, RequestSecurityContext requestSecurityContext,
   Collection<? extends GrantedAuthority> authorities) {
      super(token, requestSecurityContext, authorities);
   }

   @Override
   public final boolean isAuthenticated() {
      // Being final stops subclasses from skipping the validity check. The base flag alone does
      // not count once the suite token is no longer valid.
      return super.isAuthenticated() && isActive();
   }

   @Override
   public boolean isActive() {
      // Asks OAuthUtils.isValid about the suite token on every call and caches nothing.
      return OAuthUtils.isValid(getToken().getSuiteToken());
   }
}
