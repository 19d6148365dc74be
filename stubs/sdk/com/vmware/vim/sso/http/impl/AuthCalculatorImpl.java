/* Stand-in for the vSphere SSO HTTP SDK's AuthCalculatorImpl (com.vmware.vim.sso.http.impl): signs requests with a holder-of-key token. */
package com.vmware.vim.sso.http.impl;

import com.vmware.vim.sso.http.Request;
import com.vmware.vim.sso.http.SignatureAlgorithm;

import java.io.IOException;
import java.security.PrivateKey;

/**
 * Computes the {@code Authorization: SIGN ...} header chunks of a request.
 */
public final class AuthCalculatorImpl {

   private final SignatureAlgorithm _algorithm;
   private final int _chunkSize;

   /**
    * @param algorithm the signature algorithm
    * @param chunkSize the maximum length of one header chunk
    */
   public AuthCalculatorImpl(SignatureAlgorithm algorithm, int chunkSize) {
      _algorithm = algorithm;
      _chunkSize = chunkSize;
   }

   /**
    * @param request   the request to sign
    * @param key       the private key the holder-of-key token is confirmed with
    * @param samlToken the token's XML
    * @return the header chunks, in order
    * @throws IOException if the request body cannot be read
    */
   public String[] computeToken(Request request, PrivateKey key, String samlToken) throws IOException {
      throw new UnsupportedOperationException("Request signing is not implemented yet");
   }
}
