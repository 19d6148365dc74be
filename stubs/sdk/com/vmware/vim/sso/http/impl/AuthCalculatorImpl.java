/* Stand-in for the vSphere SSO HTTP SDK's AuthCalculatorImpl (com.vmware.vim.sso.http.impl): signs requests with a holder-of-key token. */
package com.vmware.vim.sso.http.impl;

import com.vmware.vim.sso.http.Request;
import com.vmware.vim.sso.http.SignatureAlgorithm;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;

/**
 * Computes the {@code Authorization: SIGN ...} header chunks of a request: the request's method, URI,
 * host, port, a fresh nonce that carries the current time and the body hash, signed with the
 * holder-of-key private key.
 */
public final class AuthCalculatorImpl {

   private static final SecureRandom RANDOM = new SecureRandom();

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
      byte[] random = new byte[16];
      RANDOM.nextBytes(random);
      String nonce = System.currentTimeMillis() + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(random);
      String bodyHash = Token.bodyHash(request);
      try {
         Signature signer = Signature.getInstance(_algorithm.getJcaName());
         signer.initSign(key);
         signer.update(Token.signedData(request, nonce, bodyHash));
         Token token = new Token(samlToken, nonce, _algorithm, signer.sign(), bodyHash);
         return TokenFormatter.newInstance().format(token, _chunkSize);
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("Cannot sign the request with the given key", e);
      }
   }
}
