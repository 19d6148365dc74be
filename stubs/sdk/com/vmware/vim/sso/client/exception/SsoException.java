/* Stand-in for the vSphere SSO client SDK's SsoException (com.vmware.vim.sso.client.exception): base of its checked exceptions. */
package com.vmware.vim.sso.client.exception;

/**
 * Base of the checked exceptions of the SSO client.
 */
public abstract class SsoException extends Exception {

   protected SsoException(String message) {
      super(message);
   }

   protected SsoException(String message, Throwable cause) {
      super(message, cause);
   }
}
