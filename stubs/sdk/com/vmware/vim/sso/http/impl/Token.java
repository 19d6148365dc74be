/* Stand-in for the vSphere SSO HTTP SDK's Token (com.vmware.vim.sso.http.impl): the content of a signed request's SIGN header. */
package com.vmware.vim.sso.http.impl;

import com.vmware.vim.sso.http.Request;

import java.io.IOException;
import java.security.PublicKey;

/**
 * A parsed {@code SIGN} authorization header: SAML token, nonce, body hash and signature.
 */
public final class Token {

   public String samlToken() {
      throw new UnsupportedOperationException("SIGN header parsing is not implemented yet");
   }

   public String nonce() {
      throw new UnsupportedOperationException("SIGN header parsing is not implemented yet");
   }

   /**
    * @throws com.vmware.vim.sso.http.AuthException if the body does not match the signed hash
    */
   public void checkBodyHash(Request request) throws IOException {
      throw new UnsupportedOperationException("SIGN header checks are not implemented yet");
   }

   /**
    * @throws com.vmware.vim.sso.http.AuthException if the signature does not match the request
    */
   public void checkSignature(Request request, PublicKey key) throws IOException {
      throw new UnsupportedOperationException("SIGN header checks are not implemented yet");
   }
}
