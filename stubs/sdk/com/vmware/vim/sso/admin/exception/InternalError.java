/* Stand-in for the vSphere SSO admin client SDK's InternalError (com.vmware.vim.sso.admin.exception; not java.lang.InternalError). */
package com.vmware.vim.sso.admin.exception;

/**
 * The admin server failed while handling a request.
 */
public class InternalError extends RuntimeException {

   public InternalError(String message) {
      super(message);
   }

   public InternalError(String message, Throwable cause) {
      super(message, cause);
   }
}
