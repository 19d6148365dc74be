/* Stand-in for the vSphere SSO client SDK's RequestExpiredException (com.vmware.vim.sso.client.exception). */
package com.vmware.vim.sso.client.exception;

/**
 * The STS refused a request that arrived after its validity.
 */
public class RequestExpiredException extends SsoRuntimeException {

   public RequestExpiredException(String message) {
      super(message);
   }

   public RequestExpiredException(String message, Throwable cause) {
      super(message, cause);
   }
}
