/* Stand-in for the vSphere SSO client SDK's InvalidTokenException (com.vmware.vim.sso.client.exception). */
package com.vmware.vim.sso.client.exception;

/**
 * A token is not valid: bad signature, untrusted signer or outside its validity window.
 */
public class InvalidTokenException extends SsoException {

   public InvalidTokenException(String message) {
      super(message);
   }

   public InvalidTokenException(String message, Throwable cause) {
      super(message, cause);
   }
}
