/* Stand-in for the vSphere SSO client SDK's SecurityTokenService (com.vmware.vim.sso.client): the STS client. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

/**
 * Client of the Security Token Service: issues, renews and exchanges SAML tokens.
 */
public interface SecurityTokenService {

   SamlToken acquireToken(String subject, String password, TokenSpec tokenSpec)
      throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException;

   /**
    * Acquires a holder-of-key token for the configured
    * {@link SecurityTokenServiceConfig.HolderOfKeyConfig} certificate.
    */
   SamlToken acquireTokenByCertificate(TokenSpec tokenSpec)
      throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException;

   SamlToken acquireTokenByToken(SamlToken token, TokenSpec tokenSpec)
      throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException;

   SamlToken renewToken(SamlToken token, long lifetimeSec)
      throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException;
}
