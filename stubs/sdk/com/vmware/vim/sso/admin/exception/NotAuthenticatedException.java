/* Stand-in for the vSphere SSO admin client SDK's NotAuthenticatedException (com.vmware.vim.sso.admin.exception). */
package com.vmware.vim.sso.admin.exception;

/**
 * The admin server did not accept the client's token.
 */
public class NotAuthenticatedException extends RuntimeException {

   public NotAuthenticatedException(String message) {
      super(message);
   }

   public NotAuthenticatedException(String message, Throwable cause) {
      super(message, cause);
   }
}
