/* Stand-in for the vSphere SSO client SDK's ServerCommunicationException (com.vmware.vim.sso.client.exception). */
package com.vmware.vim.sso.client.exception;

/**
 * The STS could not be reached or answered something unreadable.
 */
public class ServerCommunicationException extends SsoRuntimeException {

   public ServerCommunicationException(String message) {
      super(message);
   }

   public ServerCommunicationException(String message, Throwable cause) {
      super(message, cause);
   }
}
