/* Stand-in for the vSphere SSO admin client SDK's InvalidPrincipalException (com.vmware.vim.sso.admin.exception). */
package com.vmware.vim.sso.admin.exception;

/**
 * A principal name is not valid or the principal does not exist.
 */
public class InvalidPrincipalException extends RuntimeException {

   public InvalidPrincipalException(String message) {
      super(message);
   }

   public InvalidPrincipalException(String message, Throwable cause) {
      super(message, cause);
   }
}
