/* Stand-in for the vSphere SSO HTTP SDK's SignatureAlgorithm (com.vmware.vim.sso.http): algorithms for signing requests. */
package com.vmware.vim.sso.http;

/**
 * Signature algorithms for holder-of-key signed requests.
 */
public enum SignatureAlgorithm {
   RSA_SHA512("SHA512withRSA");

   private final String _jcaName;

   SignatureAlgorithm(String jcaName) {
      _jcaName = jcaName;
   }

   /**
    * @return the algorithm's name for {@link java.security.Signature#getInstance(String)}
    */
   public String getJcaName() {
      return _jcaName;
   }
}
