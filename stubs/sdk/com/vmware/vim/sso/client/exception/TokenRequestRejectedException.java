/* Stand-in for the vSphere SSO client SDK's TokenRequestRejectedException (com.vmware.vim.sso.client.exception). */
package com.vmware.vim.sso.client.exception;

/**
 * The STS understood a token request but refused to issue the token.
 */
public class TokenRequestRejectedException extends SsoException {

   public TokenRequestRejectedException(String message) {
      super(message);
   }

   public TokenRequestRejectedException(String message, Throwable cause) {
      super(message, cause);
   }
}
