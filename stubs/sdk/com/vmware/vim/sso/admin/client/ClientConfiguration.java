/* Stand-in for the vSphere SSO admin client SDK's ClientConfiguration (com.vmware.vim.sso.admin.client): how an admin client authenticates. */
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

/**
 * Configuration of an authenticated {@link AdminClient}.
 */
public final class ClientConfiguration {

   private final AuthenticationData _authenticationData;

   public ClientConfiguration(AuthenticationData authenticationData) {
      _authenticationData = authenticationData;
   }

   public AuthenticationData getAuthenticationData() {
      return _authenticationData;
   }

   /**
    * The token the client presents, and for a holder-of-key token the key it signs with.
    */
   public static final class AuthenticationData {

      private final SamlToken _token;
      private final PrivateKey _privateKey;

      /**
       * @param token a bearer token
       */
      public AuthenticationData(SamlToken token) {
         this(token, null);
      }

      /**
       * @param token      a holder-of-key token
       * @param privateKey the key the token is confirmed with
       */
      public AuthenticationData(SamlToken token, PrivateKey privateKey) {
         _token = token;
         _privateKey = privateKey;
      }

      public SamlToken getToken() {
         return _token;
      }

      /**
       * @return the holder-of-key private key, {@code null} for a bearer token
       */
      public PrivateKey getPrivateKey() {
         return _privateKey;
      }
   }
}
