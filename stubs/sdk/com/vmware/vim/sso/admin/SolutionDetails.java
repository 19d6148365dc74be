/* Stand-in for the vSphere SSO admin client SDK's SolutionDetails (com.vmware.vim.sso.admin): a solution user's certificate and description. */
package com.vmware.vim.sso.admin;

import java.security.cert.X509Certificate;

/**
 * The certificate a solution user authenticates with, and its description.
 */
public final class SolutionDetails {

   private final X509Certificate _certificate;
   private final String _description;

   public SolutionDetails(X509Certificate certificate, String description) {
      _certificate = certificate;
      _description = description;
   }

   public X509Certificate getCertificate() {
      return _certificate;
   }

   public String getDescription() {
      return _description;
   }
}
