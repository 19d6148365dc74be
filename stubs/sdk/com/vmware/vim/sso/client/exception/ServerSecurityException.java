/* Stand-in for the vSphere SSO client SDK's ServerSecurityException (com.vmware.vim.sso.client.exception). */
package com.vmware.vim.sso.client.exception;

/**
 * The STS endpoint could not be trusted (SSL failure).
 */
public class ServerSecurityException extends SsoRuntimeException {

   public ServerSecurityException(String message) {
      super(message);
   }

   public ServerSecurityException(String message, Throwable cause) {
      super(message, cause);
   }
}
