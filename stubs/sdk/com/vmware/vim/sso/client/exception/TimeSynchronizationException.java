/* Stand-in for the vSphere SSO client SDK's TimeSynchronizationException (com.vmware.vim.sso.client.exception). */
package com.vmware.vim.sso.client.exception;

/**
 * The clocks of the client and the STS differ by more than the tolerance.
 */
public class TimeSynchronizationException extends SsoRuntimeException {

   public TimeSynchronizationException(String message) {
      super(message);
   }

   public TimeSynchronizationException(String message, Throwable cause) {
      super(message, cause);
   }
}
