/* Stand-in for the vSphere SSO HTTP SDK's Token (com.vmware.vim.sso.http.impl): the content of a signed request's SIGN header. */
package com.vmware.vim.sso.http.impl;

import com.vmware.vim.sso.http.AuthException;
import com.vmware.vim.sso.http.Request;
import com.vmware.vim.sso.http.SignatureAlgorithm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

/**
 * A parsed {@code SIGN} authorization header: SAML token, nonce, body hash and signature.
 * The signature covers the request's method, URI, host and port, the nonce and the body hash.
 */
public final class Token {

   private static final String BODY_HASH_ALGORITHM = "SHA-256";

   private final String _samlToken;
   private final String _nonce;
   private final SignatureAlgorithm _algorithm;
   private final byte[] _signature;
   private final String _bodyHash;

   Token(String samlToken, String nonce, SignatureAlgorithm algorithm, byte[] signature, String bodyHash) {
      _samlToken = samlToken;
      _nonce = nonce;
      _algorithm = algorithm;
      _signature = signature;
      _bodyHash = bodyHash;
   }

   public String samlToken() {
      return _samlToken;
   }

   public String nonce() {
      return _nonce;
   }

   SignatureAlgorithm algorithm() {
      return _algorithm;
   }

   byte[] signature() {
      return _signature;
   }

   String bodyHash() {
      return _bodyHash;
   }

   /**
    * @throws com.vmware.vim.sso.http.AuthException if the body does not match the signed hash
    */
   public void checkBodyHash(Request request) throws IOException {
      if (!MessageDigest.isEqual(bodyHash(request).getBytes(StandardCharsets.US_ASCII),
         _bodyHash.getBytes(StandardCharsets.US_ASCII))) {
         throw new AuthException("The request body does not match the signed body hash");
      }
   }

   /**
    * @throws com.vmware.vim.sso.http.AuthException if the signature does not match the request
    */
   public void checkSignature(Request request, PublicKey key) {
      try {
         Signature verifier = Signature.getInstance(_algorithm.getJcaName());
         verifier.initVerify(key);
         verifier.update(signedData(request, _nonce, _bodyHash));
         if (!verifier.verify(_signature)) {
            throw new AuthException("The request signature does not match the request");
         }
      } catch (GeneralSecurityException e) {
         throw new AuthException("The request signature cannot be verified", e);
      }
   }

   /** The base64 hash of the request body (an absent body hashes as an empty one). */
   static String bodyHash(Request request) throws IOException {
      try {
         MessageDigest digest = MessageDigest.getInstance(BODY_HASH_ALGORITHM);
         InputStream body = request.payload();
         if (body != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = body.read(buffer)) > 0;) {
               digest.update(buffer, 0, n);
            }
         }
         return Base64.getEncoder().encodeToString(digest.digest());
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   /** The bytes the request signature covers. */
   static byte[] signedData(Request request, String nonce, String bodyHash) {
      String data = request.method() + "\n" + request.requestURI() + "\n" + request.hostName() + "\n"
         + request.port() + "\n" + nonce + "\n" + bodyHash + "\n";
      return data.getBytes(StandardCharsets.UTF_8);
   }
}
