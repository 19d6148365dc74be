/* Stand-in for the vSphere SSO HTTP SDK's AuthException (com.vmware.vim.sso.http): a signed request failed verification. */
package com.vmware.vim.sso.http;

/**
 * A request signed with a holder-of-key token could not be verified.
 */
public class AuthException extends RuntimeException {

   public AuthException(String message) {
      super(message);
   }

   public AuthException(String message, Throwable cause) {
      super(message, cause);
   }
}
