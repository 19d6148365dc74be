/*
 * Carries an unverified OAuth access token and a tenant name from a request into Spring Security's
 * pre-authenticated flow. The token serves as both principal and credentials. The tenant is fixed
 * at construction and read back through getTenant.
 */
package com.vmware.vcac.authentication.http.spring.oauth2;

import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.util.Assert;

/**
 * Request authentication token that contains OAuth bearer tokens.
 */
public class OAuth2RequestAuthenticationToken extends PreAuthenticatedAuthenticationToken {
   private static final long serialVersionUID = 1L;
   private final String tenant;

   public OAuth2RequestAuthenticationToken(String accessToken, String tenant) {
      // The two-argument constructor leaves the authenticated flag false, and the access token can
      // be read through either getter.
      super(accessToken, accessToken);
      // The checks follow super because the super call must come first. A null access token or
      // tenant throws IllegalArgumentException.
      Assert.notNull(accessToken);
      Assert.notNull(tenant);
      this.tenant = tenant;
   }

   @Override
   public void setAuthenticated(boolean authenticated) {
      // Rejecting true keeps every instance unauthenticated, while callers may still set the flag
      // to false.
      if (authenticated) {
         throw new UnsupportedOperationException();
      } else {
         super.setAuthenticated(authenticated);
      }
   }

   public String getTenant() {
      return this.tenant;
   }

}
