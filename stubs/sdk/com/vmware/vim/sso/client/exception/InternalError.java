/* Stand-in for the vSphere SSO client SDK's InternalError (com.vmware.vim.sso.client.exception; not java.lang.InternalError). */
package com.vmware.vim.sso.client.exception;

/**
 * The STS failed while handling a request.
 */
public class InternalError extends SsoRuntimeException {

   public InternalError(String message) {
      super(message);
   }

   public InternalError(String message, Throwable cause) {
      super(message, cause);
   }
}
