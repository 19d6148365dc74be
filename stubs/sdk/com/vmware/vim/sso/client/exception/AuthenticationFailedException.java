/* Stand-in for the vSphere SSO client SDK's AuthenticationFailedException (com.vmware.vim.sso.client.exception). */
package com.vmware.vim.sso.client.exception;

/**
 * The STS did not accept the requester's credentials.
 */
public class AuthenticationFailedException extends TokenRequestRejectedException {

   public AuthenticationFailedException(String message) {
      super(message);
   }

   public AuthenticationFailedException(String message, Throwable cause) {
      super(message, cause);
   }
}
