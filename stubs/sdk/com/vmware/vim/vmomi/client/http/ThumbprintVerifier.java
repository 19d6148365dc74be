/* Stand-in for the vSphere VMOMI client's ThumbprintVerifier (com.vmware.vim.vmomi.client.http): trusts SSL servers by certificate thumbprint. */
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * Decides whether an SSL server certificate is trusted, by its thumbprint.
 */
public interface ThumbprintVerifier {

   /**
    * Outcome of a thumbprint check.
    */
   enum Result {
      MATCH, MISMATCH
   }

   /**
    * @param thumbprint the SHA-1 thumbprint of the server's certificate
    */
   Result verify(String thumbprint);

   /**
    * Called once the server certificate has been accepted.
    *
    * @throws SSLException to refuse the connection after all
    */
   void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult, boolean trustedChain,
      boolean verifiedAssertions) throws SSLException;
}
