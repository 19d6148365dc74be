/* Stand-in for the vSphere SSO client SDK's SsoRuntimeException (com.vmware.vim.sso.client.exception): base of its unchecked exceptions. */
package com.vmware.vim.sso.client.exception;

/**
 * Base of the unchecked exceptions of the SSO client.
 */
public abstract class SsoRuntimeException extends RuntimeException {

   protected SsoRuntimeException(String message) {
      super(message);
   }

   protected SsoRuntimeException(String message, Throwable cause) {
      super(message, cause);
   }
}
