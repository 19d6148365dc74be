/* Stand-in for the vSphere SSO admin client SDK's NoPermissionException (com.vmware.vim.sso.admin.exception). */
package com.vmware.vim.sso.admin.exception;

/**
 * The authenticated principal may not perform the administrative operation.
 */
public class NoPermissionException extends RuntimeException {

   public NoPermissionException(String message) {
      super(message);
   }

   public NoPermissionException(String message, Throwable cause) {
      super(message, cause);
   }
}
