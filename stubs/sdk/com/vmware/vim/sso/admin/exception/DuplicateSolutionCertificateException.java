/* Stand-in for the vSphere SSO admin client SDK's DuplicateSolutionCertificateException (com.vmware.vim.sso.admin.exception). */
package com.vmware.vim.sso.admin.exception;

/**
 * Another solution user is already registered with the same certificate.
 */
public class DuplicateSolutionCertificateException extends RuntimeException {

   public DuplicateSolutionCertificateException(String message) {
      super(message);
   }

   public DuplicateSolutionCertificateException(String message, Throwable cause) {
      super(message, cause);
   }
}
