/*
 * Authenticates an HTTP request from its token header. verifyToken parses the header into a Token
 * and validates the embedded SAML token against the fixed certificates, with the clock tolerance.
 * It then passes the subject and nonce to a Requests tracker built with the tolerance and the
 * maximum request age. Last, it checks the request body hash and the signature against the token's
 * confirmation certificate key. Any failed step ends the call with an exception.
 */
package com.vmware.vim.sso.http.impl;

import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SamlTokenFactory;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.http.AuthException;
import com.vmware.vim.sso.http.AuthVerifier;
import com.vmware.vim.sso.http.Request;

import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 * HTTP authentication verifier implementation for decoupled signature
 * which follows the fixed approach for establishing trust:
 * Only SAML tokens, which are signed by a certificates from a fixed set
 * of trusted STS certificates is acceptable.
 */
public final class FixedAuthVerifierImpl implements AuthVerifier {

   private final X509Certificate[]      _trustedRootCertificates;
   private final Requests               _requests;
   private final int                    _clockToleranceSec;
   private SamlTokenFactory             _tokenFactory;

   public FixedAuthVerifierImpl(X509Certificate[] trustedRootCertificates,
                                    int clockToleranceSec,
                                    int maxRequestAgeSec,
                                    SamlTokenFactory samlTokenFactory) {
      // These checks run only when the JVM has assertions enabled.
      assert (trustedRootCertificates != null && trustedRootCertificates.length > 0) : "No trusted STS certificates provided!";
      assert (clockToleranceSec >= 0) : "Must be a not negative integer!";
      assert (maxRequestAgeSec >= 0) : "Must be a not negative integer!";

      _trustedRootCertificates = trustedRootCertificates;
      // Requests keeps both limits, while the tolerance is also stored for SAML token parsing.
      _requests = new Requests(clockToleranceSec, maxRequestAgeSec);
      _clockToleranceSec = clockToleranceSec;

      // A null factory argument falls back to a DefaultTokenFactory.
      if (null != samlTokenFactory) {
         _tokenFactory = samlTokenFactory;
      } else {
         _tokenFactory = new DefaultTokenFactory();
      }
   }

   @Override
   public SamlToken verifyToken(Request req, String[] tokenTxt) throws IOException {
      assert (req != null) : "HTTP request is a mandatory argument!";
      assert (tokenTxt != null && tokenTxt.length > 0) : "HTTP token is a mandatory argument!";
      final Token token = TokenFormatter.newInstance().parse(tokenTxt);
      assert token != null;
      // The SAML token is validated before the request is recorded, so an untrusted token fails
      // without touching Requests.
      final SamlToken samlToken = validateSamlToken(token.samlToken());
      _requests.onNewRequest(samlToken.getSubject(), token.nonce());
      token.checkBodyHash(req);
      // The holder-of-key check in validateSamlToken makes this confirmation certificate the key
      // that must have signed the request.
      token.checkSignature(req, samlToken.getConfirmationCertificate()
         .getPublicKey());
      return samlToken;
   }

   private SamlToken validateSamlToken(String tokenTxt) {
      SamlToken samlToken;
      try {
         // Only InvalidTokenException is turned into AuthException; other exceptions from the
         // factory propagate unchanged.
         samlToken = _tokenFactory.parseToken(tokenTxt, _trustedRootCertificates, _clockToleranceSec);
      } catch (InvalidTokenException e) {
         throw new AuthException("The SAML token is invalid!", e);
      }

      // Bearer-style tokens are refused because verifyToken needs a confirmation certificate.
      if (samlToken.getConfirmationType() != ConfirmationType.HOLDER_OF_KEY) {
         throw new AuthException("The SAML token is of unsupported confirmation type!");
      }
      return samlToken;
   }

}
