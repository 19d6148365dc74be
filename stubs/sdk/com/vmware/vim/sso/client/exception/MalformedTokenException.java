/* Stand-in for the vSphere SSO client SDK's MalformedTokenException (com.vmware.vim.sso.client.exception). */
package com.vmware.vim.sso.client.exception;

/**
 * A token could not be read: not a well-formed SAML assertion.
 */
public class MalformedTokenException extends InvalidTokenException {

   public MalformedTokenException(String message) {
      super(message);
   }

   public MalformedTokenException(String message, Throwable cause) {
      super(message, cause);
   }
}
