/* Stand-in for the vSphere SSO client SDK's CertificateValidationException (com.vmware.vim.sso.client.exception). */
package com.vmware.vim.sso.client.exception;

/**
 * A certificate presented by the STS or used for a request is not trusted or not valid.
 */
public class CertificateValidationException extends SsoException {

   public CertificateValidationException(String message) {
      super(message);
   }

   public CertificateValidationException(String message, Throwable cause) {
      super(message, cause);
   }
}
