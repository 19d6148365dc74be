/* Stand-in for the vSphere SSO admin client SDK's server configuration service (com.vmware.vim.sso.admin), returned by AdminClient.getServerConfigurator(). */
package com.vmware.vim.sso.admin;

import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * Reads the certificates the SSO server signs and trusts tokens with.
 */
public interface ServerConfigurator {

   /**
    * @return the certificates that sign the tokens the STS issues
    */
   Set<X509Certificate> getIssuersCertificates();

   /**
    * @return the certificates the STS trusts
    */
   Set<X509Certificate> getTrustedCertificates();
}
